/*
 * Turns a numeric amount into a comparison phrase and a calorie count into a string resource id.
 * getFact first asks the MoveConfigCache singleton for a configured phrase. It falls back to the
 * built-in thresholds and facts arrays only when that yields null or empty text, and it always
 * returns a non-null string. getCaloriesStringRes is independent of both and maps calories onto
 * fixed bands through chained range tests.
 */
package com.dalmetia.ricedonate.config;

import android.text.TextUtils;

import com.dalmetia.ricedonate.R;

public class FunFacts {
	/**
	 * Lower bounds paired by index with facts, read in ascending order: thresholds[i] selects
	 * facts[i]. findThresholdIndex scans from the last element, so the order of this array decides
	 * which fact wins.
	 */
	public static final int[] thresholds = {
	};
	/**
	 * An empty entry behaves like having no fact, because getFact turns empty text into the empty
	 * string.
	 */
	public static final String[] facts = {
		 "一条小肠的长度", "一条成年霸王龙的体长", "一节火车车厢的长度", "一卷卫生纸的长度", "",
		 "世界最长指甲纪录的指甲长度", "飞人博尔特9.58秒能跑的距离", "高速公路上车与车的安全距离", "", "",
		 "绕标准足球场走了一圈", "喷气式飞机每秒飞行的距离", "绕标准田径场跑两圈的长度",
		 "绕奥运鸟巢走了一圈", "陪五壮士从山脚走到狼牙山顶", "漫步巡视三峡大坝一周",
		 "一般出租车起步公里数", "绕故宫走一圈的长度", "十里长街送总理的距离",
		 "走了一趟八达岭长城", "绕清华走一圈的长度", "从水面潜入地球最深处的距离",
		 "绕钓鱼岛转了一圈", "绕天池走一圈的长度", "做两万个蛙跳的距离", "跑了一趟马拉松",
		 "沿着北京四环走了一圈", "一般轿车最省油的时速", "特斯拉用3.9秒即可到达的时速",
		 "从北京走到上海的距离", "同皇上共赴避暑山庄度假的路程", "超跑布加迪威龙的极限时速",
		 "北京地铁的总长度", "沿着北京五环走了一圈", "从京杭大运河这头到那头",
		 "沿着雪线穿越整条天山山脉", "从北京走到拉萨的距离", "被芭蕉扇扇一发飞出的距离",
		 "从中国的最西端走到最东端", "沿着亚马逊河顺流而下的长度", "从西伯利亚最西端走到最东端",
		 "北京市自来水管道总长度", "中国目前的高铁总长度", "跟着红军走完了长征的路",
		 "中国岛屿海岸线的总长度", "中国大陆海岸线的总长度"
	};
	/**
	 * TextUtils.isEmpty treats both null and empty text as missing. Null comes from the cache when
	 * it was never loaded or has no threshold at or below amount. So the result is the configured
	 * phrase, else the built-in phrase, else the empty string, and never null.
	 */
	public static String getFact(int amount) {
		String configedFact = MoveConfigCache.getInstance().findAmount(amount);
		if (TextUtils.isEmpty(configedFact)) {
			configedFact = getFactAt(amount);
		}
		if (TextUtils.isEmpty(configedFact)) {
			return "";
		} else {
			return "" + configedFact;
		}
	}

	/**
	 * Returns the resource id of the band whose lower bound is the largest one not above calories.
	 * Each band's upper bound equals the next band's lower bound, so the bands neither overlap nor
	 * leave gaps. Values below 10, negatives included, keep calories_0. Example: 100 satisfies 95
	 * <= 100 < 105 and yields calories_95, while 149 falls in 145..149 and yields calories_145.
	 */
	public static int getCaloriesStringRes(int calories) {
		int caloriesId = R.string.calories_0;
		if (calories >= 10 && calories < 20) {
			caloriesId = R.string.calories_10;
		} else if (calories >= 20 && calories < 30) {
			caloriesId = R.string.calories_20;
		} else if (calories >= 30 && calories < 40) {
			caloriesId = R.string.calories_30;
		} else if (calories >= 40 && calories < 50) {
			caloriesId = R.string.calories_40;
		} else if (calories >= 50 && calories < 60) {
			caloriesId = R.string.calories_50;
		} else if (calories >= 60 && calories < 70) {
			caloriesId = R.string.calories_60;
		} else if (calories >= 70 && calories < 80) {
			caloriesId = R.string.calories_70;
		} else if (calories >= 80 && calories < 95) {
			caloriesId = R.string.calories_80;
		} else if (calories >= 95 && calories < 105) {
			caloriesId = R.string.calories_95;
		} else if (calories >= 105 && calories < 110) {
			caloriesId = R.string.calories_105;
		} else if (calories >= 110 && calories < 120) {
			caloriesId = R.string.calories_110;
		} else if (calories >= 120 && calories < 130) {
			caloriesId = R.string.calories_120;
		} else if (calories >= 130 && calories < 145) {
			caloriesId = R.string.calories_130;
		} else if (calories >= 145 && calories < 150) {
			caloriesId = R.string.calories_145;
		} else if (calories >= 150 && calories < 165) {
			caloriesId = R.string.calories_150;
		} else if (calories >= 165 && calories < 170) {
			caloriesId = R.string.calories_165;
		} else if (calories >= 170 && calories < 180) {
			caloriesId = R.string.calories_170;
		} else if (calories >= 180 && calories < 190) {
			caloriesId = R.string.calories_180;
		} else if (calories >= 190 && calories < 200) {
			caloriesId = R.string.calories_190;
		} else if (calories >= 200 && calories < 215) {
			caloriesId = R.string.calories_200;
		} else if (calories >= 215 && calories < 225) {
			caloriesId = R.string.calories_215;
		} else if (calories >= 225 && calories < 230) {
			caloriesId = R.string.calories_225;
		} else if (calories >= 230 && calories < 240) {
			caloriesId = R.string.calories_230;
		} else if (calories >= 240 && calories < 250) {
			caloriesId = R.string.calories_240;
		} else if (calories >= 250 && calories < 260) {
			caloriesId = R.string.calories_250;
		} else if (calories >= 260 && calories < 265) {
			caloriesId = R.string.calories_260;
		} else if (calories >= 265 && calories < 275) {
			caloriesId = R.string.calories_265;
		} else if (calories >= 275 && calories < 280) {
			caloriesId = R.string.calories_275;
		} else if (calories >= 280 && calories < 290) {
			caloriesId = R.string.calories_280;
		} else if (calories >= 290 && calories < 300) {
			caloriesId = R.string.calories_290;
		} else if (calories >= 300 && calories < 310) {
			caloriesId = R.string.calories_300;
		} else if (calories >= 310 && calories < 320) {
			caloriesId = R.string.calories_310;
		} else if (calories >= 320 && calories < 330) {
			caloriesId = R.string.calories_320;
		} else if (calories >= 330 && calories < 345) {
			caloriesId = R.string.calories_330;
		} else if (calories >= 345 && calories < 355) {
			caloriesId = R.string.calories_345;
		} else if (calories >= 355 && calories < 365) {
			caloriesId = R.string.calories_355;
		} else if (calories >= 365 && calories < 375) {
			caloriesId = R.string.calories_365;
		} else if (calories >= 375 && calories < 390) {
			caloriesId = R.string.calories_375;
		} else if (calories >= 390 && calories < 405) {
			caloriesId = R.string.calories_390;
		} else if (calories >= 405 && calories < 420) {
			caloriesId = R.string.calories_405;
		} else if (calories >= 420 && calories < 440) {
			caloriesId = R.string.calories_420;
		} else if (calories >= 440 && calories < 450) {
			caloriesId = R.string.calories_440;
		} else if (calories >= 450 && calories < 460) {
			caloriesId = R.string.calories_450;
		} else if (calories >= 460 && calories < 470) {
			caloriesId = R.string.calories_460;
		} else if (calories >= 470 && calories < 485) {
			caloriesId = R.string.calories_470;
		} else if (calories >= 485 && calories < 500) {
			caloriesId = R.string.calories_485;
		} else if (calories >= 500 && calories < 515) {
			caloriesId = R.string.calories_500;
		} else if (calories >= 515 && calories < 525) {
			caloriesId = R.string.calories_515;
		} else if (calories >= 525 && calories < 540) {
			caloriesId = R.string.calories_525;
		} else if (calories >= 540 && calories < 550) {
			caloriesId = R.string.calories_540;
		} else if (calories >= 550 && calories < 560) {
			caloriesId = R.string.calories_550;
		} else if (calories >= 560 && calories < 570) {
			caloriesId = R.string.calories_560;
		} else if (calories >= 570 && calories < 580) {
			caloriesId = R.string.calories_570;
		} else if (calories >= 580 && calories < 590) {
			caloriesId = R.string.calories_580;
		} else if (calories >= 590 && calories < 605) {
			caloriesId = R.string.calories_590;
		} else if (calories >= 605 && calories < 615) {
			caloriesId = R.string.calories_605;
		} else if (calories >= 615 && calories < 620) {
			caloriesId = R.string.calories_615;
		} else if (calories >= 620 && calories < 650) {
			caloriesId = R.string.calories_620;
		} else if (calories >= 650 && calories < 690) {
			caloriesId = R.string.calories_650;
		} else if (calories >= 690 && calories < 765) {
			caloriesId = R.string.calories_690;
		} else if (calories >= 765 && calories < 800) {
			caloriesId = R.string.calories_765;
		} else if (calories >= 800 && calories < 815) {
			caloriesId = R.string.calories_800;
		} else if (calories >= 815 && calories < 920) {
			caloriesId = R.string.calories_815;
		} else if (calories >= 920 && calories < 1100) {
			caloriesId = R.string.calories_920;
		} else if (calories >= 1100 && calories < 1200) {
			caloriesId = R.string.calories_1100;
		} else if (calories >= 1200 && calories < 1400) {
			caloriesId = R.string.calories_1200;
		} else if (calories >= 1400 && calories < 1500) {
			caloriesId = R.string.calories_1400;
		} else if (calories >= 1500 && calories < 1870) {
			caloriesId = R.string.calories_1500;
		} else if (calories >= 1870 && calories < 2400) {
			caloriesId = R.string.calories_1870;
		} else if (calories >= 2400) {
			caloriesId = R.string.calories_2400;
		}
		return caloriesId;
	}

	/**
	 * The bounds check covers the -1 "no match" result and any index past the end of facts; both
	 * give the empty string.
	 */
	private static String getFactAt(int amount) {
		String fact = "";
		int index = findThresholdIndex(amount);
		if (index >= 0 && index < facts.length) {
			fact = facts[index];
		}
		return fact;
	}

	// index of the highest threshold not above amount, or -1
	private static int findThresholdIndex(int amount) {
		int index = -1;
		// Scanning from the end returns the first match, which for ascending bounds is the largest
		// one at or below amount. Example: with bounds {0, 100, 500} and amount 250, index 2 fails
		// and index 1 matches, so 1 is returned. An amount below the first bound leaves -1.
		for (int i = thresholds.length -1; i >=0; --i) {
			int threshold = thresholds[i];
			if (amount >= threshold) {
				index = i;
				break;
			}
		}
		return index;
	}
}
