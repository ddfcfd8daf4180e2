/*
 * Turns the morning check-in response into display data. Counters and links are read directly.
 * applyAttendTimes summarises the week of check-in times into bar ratios and
 * earliest/latest/average labels. The device clock then picks the hour and minute shown and a
 * time-of-day slot. The day-of-week lookup reads the same attendTimes array that applyAttendTimes
 * has already processed.
 */
package com.dalmetia.ricedonate.fetchrice.ricecard2;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RiceCardData {

	public int consecutiveDays;
	public int getupToday;
	public int total;
	public long serverTime;
	public String attendTip;
	public String protectUrl;

	/**
	 * 0 for 5:00–9:59, 1 for 10:00–17:59 and 2 otherwise, judged by the device's current hour.
	 */
	public int timeSlot;
	
	//历史数据
	public JSONArray attendTimes; //一周晨起打卡时间，以秒为单位
	public float[] progressRatios; //一周晨起打卡时间，相对5点~10点比例
	public String earliestText;
	public String latestText;
	public String averageText;
	public int dayOfWeek;
	public long currentTime;
	public String hourText;
	public String minuteText;
	
	public MorningCardInfo morningCard;
	public String illus01;
	public String illus02;
	public String illus03;
	
	public RiceCardData() {
		this.earliestText = "";
		this.latestText = "";
		this.averageText = "";
		this.hourText = "";
		this.minuteText = "";
		this.timeSlot = 0;
		this.morningCard = null;
		this.illus01 = "";
		this.illus02 = "";
		this.illus03 = "";
		this.attendTimes = new JSONArray();
		this.progressRatios = new float[7];
	}
	
	public static RiceCardData fromJson(JSONObject json) throws JSONException {
		RiceCardData data = new RiceCardData();
		data.consecutiveDays = json.getInt("cons_day");
		data.getupToday = json.getInt("getup_today");
		data.total = json.getInt("total");
		data.attendTip = json.getString("getup_attend_tip");
		data.protectUrl = json.getString("getup_attend_protect_url");
		// optLong gives 0 when server_time is absent, so serverTime is then 0; present values are
		// converted from seconds to milliseconds.
		data.serverTime = json.optLong("server_time")*1000;
		
		if(json.has("illus"))
		{
			data.illus01 = json.getJSONObject("illus").optString("01");
			data.illus02 = json.getJSONObject("illus").optString("02");
			data.illus03 = json.getJSONObject("illus").optString("03");
		}
		
		if(json.has("bless_card"))
		{
			data.morningCard = new MorningCardInfo();
			data.morningCard = MorningCardInfo.fromJson(json.optJSONObject("bless_card"));
		}
	
		// getup_attend_time is required. It is indexed by Calendar.DAY_OF_WEEK - 1, so index 0 is
		// Sunday and index 6 is Saturday.
		data.attendTimes = json.getJSONArray("getup_attend_time");
		applyAttendTimes(data.attendTimes, data);
		
		data.currentTime = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(data.currentTime);			
		data.dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		data.hourText = "" + (cal.get(Calendar.HOUR_OF_DAY));
 		data.minuteText = "" + (cal.get(Calendar.MINUTE));
 		// When today's check-in exists, the device-clock time is replaced by today's recorded
 		// seconds; for example, 27300 gives hour 7 and minute 35.
 		if(data.getupToday == 1)
		{
			int time = data.attendTimes.getInt(data.dayOfWeek - 1);
			data.hourText = (time / 3600) + "";
			data.minuteText = ((time / 60) % 60) + "";
		}
		// Only the minute is zero-padded; the hour stays unpadded, for example "7".
		if(data.minuteText.length() == 1)
			data.minuteText = "0" + data.minuteText;
		if(cal.get(Calendar.HOUR_OF_DAY) >= 5 && cal.get(Calendar.HOUR_OF_DAY) < 10)
		{
			data.timeSlot = 0;
		}
		else if(cal.get(Calendar.HOUR_OF_DAY) >= 10 && cal.get(Calendar.HOUR_OF_DAY) < 18)
		{
			data.timeSlot = 1;
		}
		else
		{
			data.timeSlot = 2;
		}
			
		
		return data;
	}
	
	public static RiceCardData applyAttendTimes(JSONArray attendTimes, RiceCardData data) throws JSONException
	{
		// earliest starts far above a day's seconds and lastest starts below zero, so each changes
		// only when some day has a non-negative record.
		int earliest = 9999999, lastest = -1, sum = 0, recordDays = 0;
		
		if(attendTimes.length() != 0)
		{
			// A non-empty array must hold at least seven entries or getInt throws. An empty one
			// leaves every ratio at 0 and all three texts at their placeholders.
			for (int i = 0; i < 7; i++) 
			{
				int attendSeconds = attendTimes.getInt(i);
				if (attendSeconds < 0) 
				{
					data.progressRatios[i] = -1;
				} 
				else 
				{
					int hour = (attendSeconds / 3600);
					int minute = (attendSeconds / 60) % 60;
					if (hour >= 10) 
					{
						data.progressRatios[i] = 1;
					} 
					else if (hour < 5) 
					{
						data.progressRatios[i] = 0;
					} 
					else 
					{
						// Maps 5:00–10:00 onto 0–1 at minute precision, so 7:30 gives ((7 - 5) +
						// 30/60) / 5 = 0.5; the seconds are dropped.
						data.progressRatios[i] = ((hour - 5) + minute / 60f)
								/ 5f;
					}

					if (earliest > attendSeconds) 
					{
						earliest = attendSeconds;
					}
					if (lastest < attendSeconds) 
					{
						lastest = attendSeconds;
					}
					sum += attendSeconds;
					recordDays++;
				}
			}
		}
		
		
		// The untouched 9999999 sentinel exceeds 24 * 3600, so with no record the placeholder is
		// shown.
		if (earliest <= 24 * 3600) 
		{
			data.earliestText = "最早 "
					+ formatTime("" + earliest / 3600, "" + (earliest / 60) % 60);
		}
		else
		{
			data.earliestText = "最早 "
					+ "--:--";
		}

		if (lastest >= 0) 
		{
			data.latestText = "最晚 "
					+ formatTime("" + lastest / 3600, "" + (lastest / 60) % 60);
		} 
		else 
		{
			data.latestText = "最晚 "
					+ "--:--";
		}
		
		if (recordDays != 0) 
		{
			// Integer average over recorded days only, since negative days are skipped; for
			// example, 25200 and 28800 give 27000, shown as 7:30.
			int average = sum / recordDays;
			data.averageText = "本周平均 "
					+ formatTime("" + average / 3600, "" + (average / 60) % 60) + " 早起";
		} 
		else 
		{
			data.averageText = "本周未打卡";
		}

		return data;
	}
	
	/**
	 * Pads only a one-digit minute, so hour "7" and minute "5" become "7:05".
	 */
	private static String formatTime(String hour, String minute) 
	{
		String s = hour + ":";
		if (minute.length() == 1) 
		{
			s += "0" + minute;
		} 
		else 
		{
			s += minute;
		}
		return s;
	}
}
