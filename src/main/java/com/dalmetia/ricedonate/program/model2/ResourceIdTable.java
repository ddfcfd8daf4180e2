/*
 * Holds seven parallel arrays of view ids for ten repeated slots in a layout. Each array has ten
 * entries, and index k in every array belongs to slot k + 1. So a caller filling slot k can look
 * up its image, title, age, progress bar, two number fields and recommendation text with the same
 * k in all seven arrays. Entry order matters: moving one id breaks the match with the other arrays
 * at that index.
 */
package com.dalmetia.ricedonate.program.model2;

import com.dalmetia.ricedonate.R;

public class ResourceIdTable {

	/**
	 * Image view ids for slots 1 to 10.
	 */
	public static int[] firstIds  = new int[]{R.id.iv_recommedation_1, 
												R.id.iv_recommedation_2,
												R.id.iv_recommedation_3,
												R.id.iv_recommedation_4,
												R.id.iv_recommedation_5,
												R.id.iv_recommedation_6,
												R.id.iv_recommedation_7,
												R.id.iv_recommedation_8,
												R.id.iv_recommedation_9,
												R.id.iv_recommedation_10}; 
	
	/**
	 * Title text ids, at the same index as the image for each slot.
	 */
	public static int[] secondIds = new int[]{R.id.tv_title_1, 
												R.id.tv_title_2, 
												R.id.tv_title_3,
												R.id.tv_title_4,
												R.id.tv_title_5,
												R.id.tv_title_6,
												R.id.tv_title_7,
												R.id.tv_title_8,
												R.id.tv_title_9,
												R.id.tv_title_10};
	
	/**
	 * Age text ids for each slot.
	 */
	public static int[] thirdIds = new int[]{R.id.tv_age_1, 
												R.id.tv_age_2,
												R.id.tv_age_3,
												R.id.tv_age_4,
												R.id.tv_age_5,
												R.id.tv_age_6,
												R.id.tv_age_7,
												R.id.tv_age_8,
												R.id.tv_age_9,
												R.id.tv_age_10};

	/**
	 * Progress bar ids for each slot, named pb_effect_achieve.
	 */
	public static int[] fourthIds = new int[]{R.id.pb_effect_achieve_1, 
												R.id.pb_effect_achieve_2,
												R.id.pb_effect_achieve_3,
												R.id.pb_effect_achieve_4,
												R.id.pb_effect_achieve_5,
												R.id.pb_effect_achieve_6,
												R.id.pb_effect_achieve_7,
												R.id.pb_effect_achieve_8,
												R.id.pb_effect_achieve_9,
												R.id.pb_effect_achieve_10};
	
	/**
	 * Text ids for the households-need number of each slot.
	 */
	public static int[] fifthIds = new int[]{R.id.tv_households_need_number_1, 
												R.id.tv_households_need_number_2,
												R.id.tv_households_need_number_3,
												R.id.tv_households_need_number_4,
												R.id.tv_households_need_number_5,
												R.id.tv_households_need_number_6,
												R.id.tv_households_need_number_7,
												R.id.tv_households_need_number_8,
												R.id.tv_households_need_number_9,
												R.id.tv_households_need_number_10};

	/**
	 * Text ids for the households-raised number of each slot.
	 */
	public static int[] sixthIds = new int[]{R.id.tv_households_raised_number_1, 
												R.id.tv_households_raised_number_2,
												R.id.tv_households_raised_number_3,
												R.id.tv_households_raised_number_4,
												R.id.tv_households_raised_number_5,
												R.id.tv_households_raised_number_6,
												R.id.tv_households_raised_number_7,
												R.id.tv_households_raised_number_8,
												R.id.tv_households_raised_number_9,
												R.id.tv_households_raised_number_10};

	/**
	 * Recommendation text ids, the last of the seven arrays that share one index per slot.
	 */
	public static int[] seventhIds = new int[]{R.id.tv_project_recommendation_1, 
												R.id.tv_project_recommendation_2,
												R.id.tv_project_recommendation_3,
												R.id.tv_project_recommendation_4,
												R.id.tv_project_recommendation_5,
												R.id.tv_project_recommendation_6,
												R.id.tv_project_recommendation_7,
												R.id.tv_project_recommendation_8,
												R.id.tv_project_recommendation_9,
												R.id.tv_project_recommendation_10};

}
