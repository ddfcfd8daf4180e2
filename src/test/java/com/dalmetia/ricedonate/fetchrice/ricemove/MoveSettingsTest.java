/*
 * Tests the walk settings reached from tab 2's walk screen: the daily step goal wheel, the body
 * data behind the calorie count, the pedometer options with their shake filter, and the walk
 * reminder alarm. settings opens the screen, and row measures one wheel item so each scroll moves
 * by whole items. Steps come from two step-counter readings, and the day's count is their
 * difference. Saved values are checked both on screen and in MoveInfoStore.
 */
package com.dalmetia.ricedonate.fetchrice.ricemove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalmetia.ricedonate.SignedIn;
import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.fetchrice.model.UserBodyInfo;
import com.dalmetia.ricedonate.fetchrice.step.MoveInfoStore;
import com.dalmetia.ricedonate.fetchrice.step.StepCounter2;
import com.dalmetia.ricedonate.framework.widgets.pickerview.WheelHorizontalView;
import com.dalmetia.ricedonate.framework.widgets.pickerview.WheelView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MoveSettingsTest {

	/** The seed walker 100001 starts the app and opens the walk screen's settings. */
	private static Phone settings(ApiServer server) throws Exception {
		Phone phone = SignedIn.start(server, "100001");
		phone.clickText("领米").waitQuiet();
		phone.click("rl_move").waitQuiet();
		// Answers the dialog on the walk screen, and btn_right then opens the settings.
		phone.clickText("好的，去点点看").click("btn_right");
		assertEquals(MoveSettingActivity.class, phone.current().getClass());
		return phone;
	}

	/** Height of one row (or width of one column) of a picker wheel. */
	private static int row(Phone phone, String wheel, boolean across) {
		// Takes the first item view inside the wheel's first child, which assumes the wheel nests
		// its items this way.
		View item = ((ViewGroup) ((ViewGroup) phone.find(wheel)).getChildAt(0)).getChildAt(0);
		// Horizontal wheels step by item width, vertical ones by item height.
		return across ? item.getWidth() : item.getHeight();
	}

	@Test
	public void theDailyGoalIsKept() throws Exception {
		Phone phone = settings(Phone.server());
		phone.click("rl_goal").waitQuiet();
		assertEquals("10000", ((WheelView) phone.find("wheel")).getSeletedItem());
		// One row of scroll moves the wheel from 10000 to its next entry, which the save below
		// records as 6000.
		phone.scroll("wheel", 0, row(phone, "wheel", false)).waitQuiet();
		// The first goal saved leads on to the goal's own walk page.
		phone.click("btn_save_bottom").waitQuiet();
		assertEquals(MoveEntryActivity.class, phone.current().getClass());
		assertEquals("6000", ((TextView) phone.find("tv_goal")).getText().toString());
		// The goal is also written to MoveInfoStore, which reopening the goal page reads.
		assertEquals(6000, MoveInfoStore.loadMoveInfo(phone.app()).getStepGoal());

		phone.back().waitQuiet();
		phone.click("rl_goal").waitQuiet();
		// The reopened wheel starts at the saved goal and not at the default of 10000.
		assertEquals("6000", ((WheelView) phone.find("wheel")).getSeletedItem());
	}

	@Test
	public void theTopGoalShowsItsHint() throws Exception {
		Phone phone = settings(Phone.server());
		phone.click("rl_goal").waitQuiet();
		assertEquals("10000", ((WheelView) phone.find("wheel")).getSeletedItem());
		// At the top goal the rl_evil hint shows and rl_pig stays hidden.
		assertEquals(View.VISIBLE, phone.current().findViewById(R.id.rl_evil).getVisibility());
		assertEquals(View.GONE, phone.current().findViewById(R.id.rl_pig).getVisibility());
	}

	@Test
	public void theWalkPageCountsCaloriesByHeight() throws Exception {
		Phone phone = settings(Phone.server());
		// The first reading sets the baseline, and the second is 2000 steps higher, so the day
		// counts 2000.
		phone.sense(Sensor.TYPE_STEP_COUNTER, 1000f).sense(Sensor.TYPE_STEP_COUNTER, 1000f + 2000);
		// Saving the default goal opens the walk page; the formula below gives 65.6, which shows
		// as 65, so the value is cut rather than rounded.
		phone.click("rl_goal").click("btn_save_bottom").waitQuiet();
		assertEquals(MoveEntryActivity.class, phone.current().getClass());
		// 160 cm, 50 kg: 1.6 * 2000 * 50 * 0.41 / 1000 = 65.6.
		assertEquals("65", ((TextView) phone.find("tv_calories")).getText().toString());
	}

	@Test
	public void aGoalReachedWithoutGoalTiersInTheConfigKeepsTheWalkPageOpen() throws Exception {
		ApiServer server = Phone.server();
		// Removing the tiers from the server config before launch makes the goal page fall back to
		// its own list.
		server.state().object("config").remove("walk_goal_rice");
		Phone phone = settings(server);
		// Without tiers the goal page offers its own list, topped by 20000.
		phone.sense(Sensor.TYPE_STEP_COUNTER, 1000f).sense(Sensor.TYPE_STEP_COUNTER, 1000f + 21000);
		// The 21000 steps set above are more than the list's top goal of 20000, and the walk page
		// must still open and show them.
		phone.click("rl_goal").waitQuiet();
		phone.click("btn_save_bottom").waitQuiet();
		assertEquals(MoveEntryActivity.class, phone.current().getClass());
		assertEquals("今日 21000 步", ((TextView) phone.find("tv_todaystep")).getText().toString());
	}

	@Test
	public void bodyDataIsKept() throws Exception {
		Phone phone = settings(Phone.server());
		// The second click, on rl_calories, opens the body data wheels from the step config page.
		phone.click("rl_step_config").click("rl_calories").waitQuiet();
		// The seed walker is a woman: 20 years, 160 cm, 50 kg until she sets them.
		phone.scroll("wheel_age", 5 * row(phone, "wheel_age", true), 0)
				.scroll("wheel_height", 15 * row(phone, "wheel_height", true), 0)
				.scroll("wheel_weight", 20 * row(phone, "wheel_weight", true), 0).waitQuiet();
		// Scrolling 5, 15 and 20 columns from the defaults of 20, 160 and 50 gives 25, 175 and 70,
		// so each column is one unit.
		phone.click("btn_save").waitQuiet();
		// Saving returns to the step config page.
		assertEquals(RiceMoveCountConfigActivity.class, phone.current().getClass());
		UserBodyInfo kept = MoveInfoStore.loadMoveInfo(phone.app()).getUserInfo();
		assertEquals(25, kept.getAge());
		assertEquals(175, kept.getHeight());
		assertEquals(70, kept.getWeight());

		phone.click("rl_calories").waitQuiet();
		// The reopened wheels start at the stored values.
		assertEquals("25", ((WheelHorizontalView) phone.find("wheel_age")).getSeletedItem());
		assertEquals("175", ((WheelHorizontalView) phone.find("wheel_height")).getSeletedItem());
		assertEquals("70", ((WheelHorizontalView) phone.find("wheel_weight")).getSeletedItem());
	}

	@Test
	public void pedometerOptionsAreKeptAndTheShakeFilterHoldsBackAShortShake() throws Exception {
		Phone phone = settings(Phone.server());
		phone.click("rl_step_config");
		// Each click flips a box; the checks below show the count switch and switch3 end up on and
		// switch2 off, so they started off, off and on.
		phone.click("cb_count_switch").click("cb_switch3").click("cb_switch2");
		// Confirms the dialog raised by the toggles, leaves the page, and reopens it so the checks
		// read stored state.
		phone.clickText("确定").back();
		phone.click("rl_step_config");
		assertTrue(((CheckBox) phone.find("cb_count_switch")).isChecked());
		assertFalse(((CheckBox) phone.find("cb_switch2")).isChecked());
		assertTrue(((CheckBox) phone.find("cb_switch3")).isChecked());

		// With the filter on, the first 9 strides of a walk count as 7, then each counts.
		phone.walk(12);
		// Twelve strides count as 7 for the first 9 plus 3 for the rest, which makes 10.
		assertEquals(10, StepCounter2.getInstance().getRecord().getTodaySteps());
	}

	@Test
	public void theWalkReminderIsArmedForTheTimeSetAndReminds() throws Exception {
		Phone phone = settings(Phone.server());
		// The click turns the reminder on and its dialog is dismissed; the default time is 21:00.
		phone.click("rl_clock").clickText("知道了");
		assertTrue(((CheckBox) phone.find("cb_switch4")).isChecked());
		assertEquals("21:00", ((TextView) phone.find("tv_clock")).getText().toString());

		phone.click("rl_clock").waitQuiet();
		// The hour moves back one row from 21 to 20, and three rows move the minute from 00 to 30,
		// so each minute row is 10 minutes.
		phone.scroll("wheel_hour", 0, -row(phone, "wheel_hour", false))
				.scroll("wheel_min", 0, 3 * row(phone, "wheel_min", false)).waitQuiet();
		phone.click("iv_clock_ok").waitQuiet();
		assertEquals("20:30", ((TextView) phone.find("tv_clock")).getText().toString());
		// Leaving and reopening shows the new time was stored, not just displayed.
		phone.back().click("rl_clock");
		assertEquals("20:30", ((TextView) phone.find("tv_clock")).getText().toString());

		Calendar at = Calendar.getInstance();
		// fireAlarm fires the reminder and returns its trigger time in milliseconds, compared
		// below as minutes of the day: 20 × 60 + 30 = 1230.
		at.setTimeInMillis(phone.fireAlarm("dalmetia.intent.action.PULL_MOVE"));
		assertEquals(20 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
		// The notification is looked up by the id it is posted under, which is the notify_move
		// drawable's resource id.
		Notification reminder = shadowOf((NotificationManager) phone.app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.drawable.notify_move);
		assertEquals("记得进来米有氧领取大米", reminder.extras.getString(Notification.EXTRA_TEXT));
	}
}
