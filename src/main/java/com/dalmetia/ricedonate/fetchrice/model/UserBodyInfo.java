/*
 * Holds a user's age, height and weight. Its getters replace missing or implausible values with
 * defaults, using the account's sex for height and weight. loadFromJson and toJson move the three
 * raw fields under the keys user_age, user_height and user_weight, as part of StepRecord's JSON.
 */
package com.dalmetia.ricedonate.fetchrice.model;

import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.util.DebugLog;

import org.json.JSONObject;

public class UserBodyInfo {
	private int age;
	private int height;
	private int weight;
	
	/**
	 * 获取保存的年龄，如果没有保存，默认20岁
	 * 
	 * @return
	 */
	public int getAge() {
		// The default is stored back into the field, so toJson writes 20 after this getter has
		// run. getHeight and getWeight likewise store their defaults.
		if (age < 12) {
			age = 20;
		}

		return age;
	}

	/**
	 * 保存年龄
	 * 
	 * @param age
	 */
	public void setAge(int age) {
		this.age = age;
	}
	
	/**
	 * Missing keys read as 0, which the getters later replace with defaults. A null uInfo throws
	 * inside the try, and the method returns false.
	 */
	public boolean loadFromJson(JSONObject uInfo) {
		boolean suc = false;
		try {
			age = uInfo.optInt("user_age");
			height = uInfo.optInt("user_height");
			weight = uInfo.optInt("user_weight");
			suc = true;
		} catch (Exception e) {
		}
		return suc;
	}

	/**
	 * 获取用户身高，如果没有，男（170），女（160）
	 * 
	 * @return
	 */
	public int getHeight() {
		if (height < 150) {
			int sex = AccountManager.getInstance().getSex();
			if (sex == 2) { // female
				height = 160;
			} else { // male
				height = 170;
			}
		}
		return height;
	}

	/**
	 * 设置用户身高
	 * 
	 * @param height
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * 获取用户体重，如果没有，男（60），女（50）
	 * 
	 * @return
	 */
	public int getWeight() {
		if (weight < 40) {
			int sex = AccountManager.getInstance().getSex();
			if (sex == 2) { // female
				weight = 50;
			} else { // male
				weight = 60;
			}
		}
		return weight;
	}

	/**
	 * 设置用户体重
	 * 
	 * @param weight
	 */
	public void setWeight(int weight) {
		this.weight = weight;
	}

	/**
	 * The raw fields are written, so values still below the thresholds are saved unchanged unless
	 * a getter has already replaced them.
	 */
	public JSONObject toJson() {
		JSONObject uobj = new JSONObject();
		try {
			uobj.put("user_age", age);
			uobj.put("user_height", height);
			uobj.put("user_weight", weight);
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
		}
		return uobj;
	}
	
}
