/*
 * Parses ledger entries like RiceEntry but without year and month: type 1 records carry a
 * description and a signed amount, and type 2 monthly rows carry inc, dec and a date.
 * RiceRecordAdapter shows description and signedRice, which only type-1 records fill in.
 */
package com.dalmetia.ricedonate.self.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RiceRecord {
	 public static int TYPE_RECORD = 1;
	 public static int TYPE_MONTHLY = 2;
	 
	 public int type = 0;
	 public long time;
	 public String description;
     public String dateText;
     public String signedRice;
     public int riceNum;

     public int inc = 0;
     public int dec = 0;
     
	 public static RiceRecord parse(JSONObject jan) throws JSONException {
			RiceRecord temp = new RiceRecord();
			
			temp.type = jan.getInt("type");

			if(temp.type == TYPE_RECORD) {
				temp.time = jan.optLong("time");
				temp.description = jan.optString("description");
				temp.riceNum = jan.optInt("rice_num");
				
				// inc_or_dec is read strictly, so a type-1 object without it throws JSONException;
				// any value but 1 makes the amount negative, so 3 becomes "-3" and riceNum -3.
				if (jan.getInt("inc_or_dec") == 1) {
					temp.signedRice = "+" + temp.riceNum;
				} else {
					temp.signedRice = "-" + temp.riceNum;
					temp.riceNum = -temp.riceNum;
				}
			} else if (temp.type == TYPE_MONTHLY) {
				temp.dec = jan.optInt("dec");
				temp.inc = jan.optInt("inc");
				// Monthly rows take their time from the date key, still in seconds.
				temp.time = jan.optLong("date");
			}
			
			SimpleDateFormat sdf =new SimpleDateFormat("yyyy.MM.dd");
			// time is a long, so the multiply happens in long arithmetic and large second values
			// do not overflow.
			temp.dateText = sdf.format(new Date(temp.time * 1000));
			
			return temp;
		}

		/**
		 * One element that fails to parse aborts the whole list.
		 */
		public static List<RiceRecord> parseList(JSONArray janArray) throws JSONException{
			List<RiceRecord> list = new ArrayList<RiceRecord>();
			for (int i=0; i<janArray.length(); i++) {
				list.add(RiceRecord.parse(janArray.getJSONObject(i)));
			}
			
			return list;
		}
}
