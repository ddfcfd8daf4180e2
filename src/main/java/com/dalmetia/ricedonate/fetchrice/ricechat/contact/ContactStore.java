/*
 * Persists the contact list as one JSON string under the preference key contact_save and
 * recomputes states from the calendar while loading. load parses the string, lets refreshStates
 * move contacts back to DOING when their last call falls in another week, and writes the list back
 * when refreshStates reports a change. A string that cannot be parsed is replaced by a list
 * holding one empty contact. countFinished and countContacted each build a new store and call
 * load, so they can also rewrite storage.
 */
package com.dalmetia.ricedonate.fetchrice.ricechat.contact;

import android.content.Context;

import com.dalmetia.ricedonate.fetchrice.ricechat.contact.Contact.ContactState;
import com.dalmetia.ricedonate.framework.storage.PrefsStore;
import com.dalmetia.ricedonate.util.DebugLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

public class ContactStore {
	private PrefsStore storage;

	public ContactStore(Context c) {
		storage = new PrefsStore(c);
	}

	// Approximate number of calendar weeks between two times, assuming 52 weeks per year
	public static int weeksBetween(long curMillis, long mainMillis) {
		// Example: a later time in week 2 and an earlier one in week 50 of the previous year give
		// 2 + 52 - 1 - 50 = 3. Within one year the result is w1 - w2, and a negative result gets
		// 51 added.
		long later, earlier;
		if (curMillis >= mainMillis) {
			later = curMillis;
			earlier = mainMillis;
		} else {
			later = mainMillis;
			earlier = curMillis;
		}

		int year1, year2, w1, w2;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(later);
		w1 = calendar.get(Calendar.WEEK_OF_YEAR);
		year1 = calendar.get(Calendar.YEAR);

		calendar.clear();
		calendar.setTimeInMillis(earlier);
		w2 = calendar.get(Calendar.WEEK_OF_YEAR);
		year2 = calendar.get(Calendar.YEAR);

		int result = w1;
		if (year1 > year2) {
			result += 52 * (year1 - year2) - 1;
		}
		result -= w2;
		if (result < 0)
			result += 51;
		return result;
	}

	/**
	 * FINISH and GAINED both count as finished.
	 */
	public static int countFinished(Context c) {
		ContactStore store = new ContactStore(c);
		List<Contact> list = store.load();
		int count = 0;
		for (Contact contact : list) {
			if (contact.state == ContactState.FINISH || contact.state == ContactState.GAINED)
				count++;
		}
		return count;
	}

	/**
	 * Counts only DOING contacts; NO_DATA slots are skipped.
	 */
	public static int countDoing(List<Contact> list) {
		int count = 0;
		for (int i = 0; i < list.size(); ++i) {
			Contact contact = list.get(i);
			if (contact.state == ContactState.NO_DATA)
				continue;
			if (contact.state == ContactState.DOING)
				count++;
		}
		return count;
	}

	/**
	 * True when the day-of-week field is 7 and the local time is 15:30 or later: 16:05 gives 16 *
	 * 60 + 5 = 965, which is at least 930.
	 */
	private boolean isSundayEvening(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);

		int HOUR_OF_DAY = cal.get(Calendar.HOUR_OF_DAY);
		int MINUTE = cal.get(Calendar.MINUTE);
		int pointInTime = HOUR_OF_DAY * 60 + MINUTE;

		int DAY_OF_WEEK = cal.get(Calendar.DAY_OF_WEEK);
		if (DAY_OF_WEEK == 7 && pointInTime >= 15 * 60 + 30)
			return true;

		return false;
	}
	
	/**
	 * Every contact not in NO_DATA counts; four stored contacts with one empty slot give 3.
	 */
	public static int countContacted(Context c) {
		ContactStore store = new ContactStore(c);
		List<Contact> list = store.load();
		int count = list.size();
		for (Contact contact : list) {
			if (contact.state == ContactState.NO_DATA)
				count--;
		}
		return count;
	}

	/**
	 * Same day-of-week test as isSundayEvening, without the time of day.
	 */
	public static boolean isSunday(){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());

		int DAY_OF_WEEK = cal.get(Calendar.DAY_OF_WEEK);
		if (DAY_OF_WEEK == 7) return true;
		return false;
	}
	
	/**
	 * After release, any call that reaches storage throws a NullPointerException.
	 */
	public void release() {
		storage = null;
	}

	public List<Contact> load() {
		String str = storage.getString("contact_save");
		List<Contact> list = null;
		try {
			list = Contact.listFromJson(new JSONArray(str));
			if (refreshStates(list)) {
				save(list);
			}
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
			// Any failure, including an out-of-range ordinal from fromJson, resets storage to a
			// single empty contact.
			list = new ArrayList<Contact>();
			list.add(new Contact());
			save(list);
		}
		return list;
	}
	
	public void save(List<Contact> list){
		String str = Contact.listToJson(list);
		storage.putString("contact_save", str);
	}
	
	/**
	 * Appends an empty NO_DATA slot and saves the whole list.
	 */
	public void addContact(List<Contact> mContacts) {
		mContacts.add(new Contact());
		save(mContacts);
	}
	
	/**
	 * Returns whether load should save. A FINISH or GAINED contact whose last call lies in another
	 * week goes back to DOING. A DOING contact during the late window also sets the flag, though
	 * its fields stay the same, so the list is saved again.
	 */
	public boolean refreshStates(List<Contact> list) {
		long curTime = System.currentTimeMillis();
		boolean refresh = false;
		
		for (Contact contact : list) {
			int diff = weeksBetween(curTime, contact.lastCallTime);
			
			if ((contact.state == ContactState.GAINED || contact.state == ContactState.FINISH) && diff != 0) {
				contact.state = ContactState.DOING;
				refresh = true;
			}
			
			if (contact.state == ContactState.DOING				
					&& isSundayEvening(System.currentTimeMillis())) {
				refresh = true;
			}
		}
		
		return refresh;
	}
	
}
