/*
 * Turns a JSON wake-up record into plain fields plus nine chart ratios, one for each entry of
 * "getup_attend_time". Each ratio maps a clock time onto 0..1 across the 5:00 to 10:00 window, and
 * -1 marks a day with no time. Entries 7 and 8 also yield "H:MM" strings for the last two days.
 */
package com.dalmetia.ricedonate.fetchrice.ricecard;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RiceCardWakeInfo {

	public int consDay;
	public String avgGetupTime;
	public int serverTime;
	
	public String getupAttendTip;
	public int getupAttendProtect;
	public String getupAttendProtectUrl;
	public float[] getupRatios;
	public String getupTimeLast; //最后一天起床时间
	public String getupTimeSecondLast; //倒数第二天起床时间
	
	public RiceCardWakeInfo() {
		getupAttendTip = "";
		getupAttendProtect = 0;
		getupAttendProtectUrl = "http://www.charity-portal.example";
		getupRatios = new float[9];
	}
	
	public static RiceCardWakeInfo parse(JSONObject jsonObject) throws JSONException {
		RiceCardWakeInfo data = new RiceCardWakeInfo();
		
		// Every ratio starts at -1, so an empty time array leaves all nine as "no data" and both
		// time strings null.
		for(int i = 0; i < data.getupRatios.length; ++i){
			data.getupRatios[i] = -1;
		}
		
		data.consDay = jsonObject.getInt("cons_day");
		data.avgGetupTime = jsonObject.getString("avg_getup_time");
		data.serverTime = jsonObject.getInt("server_time");
		data.getupAttendTip = jsonObject.optString("getup_attend_tip");
		data.getupAttendProtect = jsonObject.optInt("getup_attend_protect", 0);
		data.getupAttendProtectUrl = jsonObject.optString("getup_attend_protect_url");
		
		JSONArray array = jsonObject.getJSONArray("getup_attend_time");
		if(array.length() == 0) {
			// none.
		}
		else {
			// A non-empty array is read at exactly nine indexes, so an array with fewer than nine
			// entries makes getInt throw JSONException, and extra entries are ignored.
			for(int i = 0; i < 9; ++i) {
				int time = array.getInt(i); // 秒
				if(time < 0){
					data.getupRatios[i] = -1;
				}
				else {
					int hour = time / 3600;
					int min = (time / 60) % 60;
					if(hour >= 10) {
						data.getupRatios[i] = 1;
					}
					else if(hour < 5) {
						data.getupRatios[i] = 0;
					}
					else {
						// Example: 27000 s gives hour 7 and min 30, so the ratio is (2 + 0.5) / 5
						// = 0.5.
						data.getupRatios[i] = (hour - 5.0f + min / 60.0f) / 5.0f;
					}
					
					String minStr = "" + min;
					if(minStr.length() == 1) {
						minStr = "0" + minStr;
					}
					if(i == 7){
						data.getupTimeSecondLast = hour + ":" + minStr;
					}
					if(i == 8){
						data.getupTimeLast = hour + ":" + minStr;
					}
				}
			}
		}
		
		return data;
	}
}
