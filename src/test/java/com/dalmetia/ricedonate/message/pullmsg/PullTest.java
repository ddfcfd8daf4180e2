/*
 * Drives the app's scheduled pull alarms on a simulated phone against a fake API server and checks
 * what each alarm schedules, fetches and shows. Each test builds a fresh server, signs user 100001
 * in through FeedTest.startAs, fires an alarm by its intent action and reads the returned value as
 * the next trigger time in epoch millis. It then checks the server's recorded calls and the
 * phone's event log. Tapping the resulting notification and checking the foreground activity
 * follows each path from alarm to screen.
 */
package com.dalmetia.ricedonate.message.pullmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalmetia.ricedonate.fetchrice.ricecard2.RiceCardActivity2;
import com.dalmetia.ricedonate.fetchrice.riceknow.RiceKnowActivity;
import com.dalmetia.ricedonate.main.page.ProgramMainActivity;
import com.dalmetia.ricedonate.util.PrefsUtil;
import com.dalmetia.ricedonate.main.page.FeedTest;
import com.dalmetia.ricedonate.welcome.WelcomeActivity;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import server.ApiServer;

/** Pull alarms: the daily-question alarm has PullService fetch the timed notices (907) and show them; the morning card reminder; the long-away reminder. */
@RunWith(RobolectricTestRunner.class)
public class PullTest {

	/**
	 * Turns epoch millis, such as the value fireAlarm returns, into a Calendar in the default time
	 * zone, so the hour, minute and weekday asserted below are local-time fields.
	 */
	static Calendar at(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return c;
	}

	/**
	 * Matches only event lines prefixed "notification: " that contain the text anywhere, so either
	 * a title fragment or a body fragment counts, while a toast or dialog with the same text does
	 * not.
	 */
	static boolean hasNotification(List<String> events, String text) {
		for (String e : events) if (e.startsWith("notification: ") && e.contains(text)) return true;
		return false;
	}

	@Test
	public void theQuestionAlarmFetchesTodaysQuestionAndItsNotificationOpensIt() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = FeedTest.startAs(server, "100001");

		Calendar set = at(phone.fireAlarm("dalmetia.intent.action.PULL_KNOWN"));
		assertEquals(11, set.get(Calendar.HOUR_OF_DAY));
		assertEquals(58, set.get(Calendar.MINUTE));
		phone.waitQuiet();
		// The expected notice is read from the reply to the last timing request rather than
		// hard-coded, and only the first notice in its array is checked.
		ApiServer.Call timing = server.last("message.php/timing");
		assertEquals("ricedaily", timing.param("require_type"));
		JSONObject notice = timing.reply().getJSONObject("data").getJSONArray("notice").getJSONObject(0);
		// The logged notification joins a fixed app title and the notice title with " / ".
		assertTrue(hasNotification(phone.events(), "米公益 / " + notice.getString("title")));

		phone.tapNotification(notice.getString("title")).waitQuiet();
		assertEquals(RiceKnowActivity.class, phone.current().getClass());
		// Opening the notice passes its forward_id on as the daily_id of the question request.
		assertEquals(notice.getString("forward_id"), server.last("daily.php/main").param("daily_id"));
		// Firing the same alarm again must return a later time than the first, showing it was set
		// anew rather than left at the old moment.
		assertTrue(phone.fireAlarm("dalmetia.intent.action.PULL_KNOWN") > set.getTimeInMillis());
	}

	@Test
	public void theMorningAlarmRemindsAUserWhoMissedYesterdaysCardAndOpensTheCard() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = FeedTest.startAs(server, "100001");
		// Backdating last_card_time by 48 hours makes yesterday's card look missed, which is the
		// case this test covers.
		PrefsUtil.putLong2("rice_card", "last_card_time", System.currentTimeMillis() - 48 * 3600 * 1000L);

		Calendar set = at(phone.fireAlarm("dalmetia.intent.action.PULL_CARD"));
		assertEquals(9, set.get(Calendar.HOUR_OF_DAY));
		assertTrue(hasNotification(phone.events(), "米公益 / "));
		phone.tapNotification("米公益").waitQuiet();
		assertEquals(RiceCardActivity2.class, phone.current().getClass());
	}

	@Test
	public void noQuestionNoticeOnceAnsweredOrWithItsSwitchOffAndTheChatAlarmIsSetForSaturday() throws Exception {
		ApiServer server = Phone.server();
		// Seeding an answer by this user, timestamped now in seconds, marks today's question as
		// answered before the app starts.
		server.state().object("know").getJSONArray("answers").put(new JSONObject().put("uid", "100001").put("daily_id", 0)
				.put("answer", "A").put("right", 1).put("time", System.currentTimeMillis() / 1000));
		Phone phone = FeedTest.startAs(server, "100001");

		Calendar chat = at(phone.fireAlarm("dalmetia.intent.action.PULL_CHAT"));
		// The chat alarm is expected on Saturday at 15:30 local time.
		assertEquals(Calendar.SATURDAY, chat.get(Calendar.DAY_OF_WEEK));
		assertEquals(15, chat.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, chat.get(Calendar.MINUTE));

		phone.fireAlarm("dalmetia.intent.action.PULL_KNOWN");
		phone.waitQuiet();
		// The timing request is still made, but its reply carries an empty notice array, so no
		// question notification appears.
		assertEquals(0, server.last("message.php/timing").reply().getJSONObject("data").getJSONArray("notice").length());
		assertFalse(hasNotification(phone.events(), "今日米知"));

		// Walks from tab 4 through the more list to the push settings and turns the question
		// switch off.
		phone.click("rl_btn_4").waitQuiet();
		phone.click("rl_list_more").waitQuiet();
		phone.click("rl_pushmsg").waitQuiet();
		phone.click("rl_pushknown");
		// Counting timing calls before and after the alarm shows that, with the switch off, no
		// timing request is made at all.
		int fetched = server.count("message.php/timing");
		phone.fireAlarm("dalmetia.intent.action.PULL_KNOWN");
		phone.waitQuiet();
		assertEquals(fetched, server.count("message.php/timing"));
		// A return of -1 is read as the alarm no longer being set.
		assertEquals(-1, phone.fireAlarm("dalmetia.intent.action.PULL_KNOWN"));
	}

	@Test
	public void theLongAwayReminderOpensTheAppFromItsStart() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = FeedTest.startAs(server, "100001");
		// A last-back time twelve days ago makes the user look long away, and home() puts the app
		// in the background before the alarm fires.
		PrefsUtil.putLong2("wake_up_silence", "back_long_time", System.currentTimeMillis() - 12 * 24 * 3600 * 1000L);
		phone.home();

		phone.fireAlarm("dalmetia.intent.action.BACK_LONG");
		assertTrue(hasNotification(phone.events(), "好久不见"));
		// Taking the size of phone.opened before the tap lets the test check the first activity
		// the tap launched: the welcome screen, which then leads on to the main activity.
		int opened = phone.opened.size();
		phone.tapNotification("好久不见").waitQuiet();
		assertEquals(WelcomeActivity.class, phone.opened.get(opened));
		assertEquals(ProgramMainActivity.class, phone.current().getClass());
	}
}
