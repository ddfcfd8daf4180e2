/*
 * Parses ledger entries in which the type key picks the layout: type 1 is a single record with a
 * description and a signed amount, and type 2 is a monthly total with inc and dec, from whose date
 * the year and month are derived. Every entry gets a yyyy.MM.dd dateText from its second-based
 * time. parseList stops at the first element that fails.
 */
package com.dalmetia.ricedonate.self.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RiceEntry {
	 /**
	  * These statics are not final, so parse compares against whatever values they hold at call
	  * time.
	  */
	 public static int TYPE_RECORD = 1;
	 public static int TYPE_MONTHLY = 2;
	 
	 public int type = 0;
	 public long time;
	 public String description;
     public String dateText;
     public String signedRice;
     public int riceNum;

     /**
      * These defaults stay for type-1 entries, since only the monthly branch sets year and month.
      */
     public int year = 2017;
     public int month = 1;
     public int inc = 0;
     public int dec = 0;
     
	 public static RiceEntry parse(JSONObject jan) throws JSONException {
			RiceEntry temp = new RiceEntry();
			
			temp.type = jan.getInt("type");

			if(temp.type == TYPE_RECORD) {				
				temp.time = jan.optLong("time");
				temp.description = jan.optString("description");
				temp.riceNum = jan.optInt("rice_num");
				
				// Any inc_or_dec other than 1 counts as a decrease: rice_num 5 gives "-5" and
				// riceNum -5, so riceNum carries the sign that signedRice shows.
				if (jan.getInt("inc_or_dec") == 1) {
					temp.signedRice = "+" + temp.riceNum;
				} else {
					temp.signedRice = "-" + temp.riceNum;
					temp.riceNum = -temp.riceNum;
				}
			} else if (temp.type == TYPE_MONTHLY) {
				temp.dec = jan.optInt("dec");
				temp.inc = jan.optInt("inc");
				temp.time = jan.optLong("date");
				
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(temp.time * 1000);
				temp.year = cal.get(Calendar.YEAR);
				// Calendar.MONTH counts from 0, so adding 1 gives 1 for January.
				temp.month = cal.get(Calendar.MONTH)+1;
			}
			
			// For types other than 1 and 2, time stays 0, giving the epoch date in the default
			// time zone.
			SimpleDateFormat sdf =new SimpleDateFormat("yyyy.MM.dd");
			temp.dateText = sdf.format(new Date(temp.time * 1000));
			
			return temp;
		}

		public static List<RiceEntry> parseList(JSONArray janArray) throws JSONException{
			List<RiceEntry> list = new ArrayList<RiceEntry>();
			for (int i=0; i<janArray.length(); i++) {
				list.add(RiceEntry.parse(janArray.getJSONObject(i)));
			}
			
			return list;
		}
}
