/*
 * Drives the walk-for-rice screen on a simulated phone against a fake API server, then checks
 * three things: the requests the server recorded, the server's stored state and the text on
 * screen. Each test builds a fresh server with Phone.server(). A test that edits seeded state (a
 * walker, a user or the config) does so before walkScreen, so the app reads the changed data when
 * it opens. walkScreen feeds the step counter and navigates, and most tests then act on the screen
 * it leaves open.
 */
package com.dalmetia.ricedonate.fetchrice.ricemove2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.view.View;
import android.widget.TextView;

import com.dalmetia.ricedonate.SignedIn;
import com.dalmetia.ricedonate.fetchrice.ricemove.RiceMoveMiActivity;
import com.dalmetia.ricedonate.framework.widgets.imageview.SelfPhotoImageView;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import device.Phone;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MoveActivity2Test {

	/**
	 * The seed walker 100001 (streak of 4 days up to yesterday) starts the app, the phone's step
	 * counter then reports that many steps, and the walk screen of tab 2 opens.
	 */
	private static Phone walkScreen(ApiServer server, int steps) throws Exception {
		Phone phone = SignedIn.start(server, "100001");
		// The first reading sets a base of 1000 and the second adds the wanted count, so
		// walkScreen(server, 500) leads the tests to expect 500 synced steps.
		phone.sense(Sensor.TYPE_STEP_COUNTER, 1000f).sense(Sensor.TYPE_STEP_COUNTER, 1000f + steps);
		phone.clickText("领米").waitQuiet();
		phone.click("rl_move").waitQuiet();
		phone.clickText("好的，去点点看");
		// Draining the event log here drops whatever start-up produced, so later checks such as
		// events().isEmpty() see only the test's own events.
		phone.events();
		return phone;
	}

	private static String text(Phone phone, String id) {
		return ((TextView) phone.find(id)).getText().toString();
	}

	private static JSONObject findWalker(ApiServer server, String uid) throws Exception {
		// Returns the live walker object from server state rather than a copy, which lets tests
		// edit it in place; null if no walker has that uid.
		org.json.JSONArray all = server.state().object("walk").getJSONArray("walkers");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("uid").equals(uid)) return all.getJSONObject(i);
		}
		return null;
	}

	@Test
	public void todaysStepsSyncAndTheWalkSummaryShows() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = walkScreen(server, 500);

		assertEquals("500", server.last("game.php/walksync").param("step_inc_num"));
		// The 500 synced steps are added to the walker's stored total, giving 52500.
		assertEquals(52500, findWalker(server, "100001").getInt("all_step_num"));
		assertEquals("500", server.last("game.php/walkmain").param("today_step"));
		assertEquals("500", text(phone, "tv_step"));
		assertEquals("累计走路兑米 12 天", text(phone, "tv_total_move"));
		assertEquals("已连续走路兑米 4 天", text(phone, "tv_cons_move"));
		// Below 2000 steps no rice is offered; the line names the threshold instead of an amount.
		assertEquals("达到 2000 步即可兑米", text(phone, "tv_can_get_rice"));
	}

	@Test
	public void stepsExchangeForRiceByTheTiersAndTheStreak() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = walkScreen(server, 3250);
		// 100 + 5 per 100 steps past 2000 = 160; the claim makes a 5-day streak: x1.5.
		assertEquals("可兑 240 粒米", text(phone, "tv_can_get_rice"));

		// The confirm dialog must be accepted before the claim request goes out.
		phone.click("btn_get_rice").clickText("确定兑米").waitQuiet();

		assertEquals("3250", server.last("gain.php/walkgoal").param("walk_goal"));
		assertTrue(phone.events().contains("toast: 获得 240 粒米"));
		assertEquals("今天已兑 240 粒米", text(phone, "tv_can_get_rice"));
		assertEquals("已连续走路兑米 5 天", text(phone, "tv_cons_move"));
		// The seeded balance of 520 grows by exactly the amount shown and toasted.
		assertEquals(520 + 240, server.state().userByUid("100001").getInt("rice"));
	}

	@Test
	public void belowTwoThousandStepsOrOnceTakenTheClaimIsRefused() throws Exception {
		ApiServer server = Phone.server();
		// 1999 is one step short, so tapping claim sends nothing and raises no event.
		Phone phone = walkScreen(server, 1999);
		phone.click("btn_get_rice").waitQuiet();
		assertTrue(phone.events().isEmpty());
		assertEquals(0, server.count("gain.php/walkgoal"));

		phone.sense(Sensor.TYPE_STEP_COUNTER, 1000f + 2000).settle();
		// Exactly 2000 steps earns the base 100 with no per-100 bonus, and the 1.5 streak
		// multiplier makes 150.
		assertEquals("可兑 150 粒米", text(phone, "tv_can_get_rice"));
		// Meanwhile today's rice was taken on another phone.
		findWalker(server, "100001").put("last_claim_day", LocalDate.now().toEpochDay());
		phone.click("btn_get_rice").clickText("确定兑米").waitQuiet();
		// The server refuses because today's claim day is already set. The app then shows that
		// toast and hides the claim button, and the balance stays at 520.
		assertEquals(8005, server.last("gain.php/walkgoal").error());
		assertTrue(phone.events().contains("toast: 今天已经拿过大米了"));
		assertEquals(View.GONE, phone.current().findViewById(com.dalmetia.ricedonate.R.id.btn_get_rice).getVisibility());
		assertEquals(520, server.state().userByUid("100001").getInt("rice"));
	}

	@Test
	public void aWalkerMetOnTheRoadIsGreeted() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = walkScreen(server, 3000);
		assertEquals("90001", server.last("game.php/comeacross").param("meet_uid"));

		phone.click("rl_friend_meet").waitQuiet();
		assertEquals("与 晨走的阿远 偶遇", text(phone, "tv_title"));
		assertEquals("米早起 6:30", text(phone, "tv_meet_card"));
		// Sticker slot 2 goes out as expression_id 3, next to the typed text.
		phone.click("rl_meet_hello_2").type("et_hello", "一起加油").click("tv_send_hello").waitQuiet();

		ApiServer.Call greet = server.last("mymsg.php/greet");
		assertEquals("90001", greet.param("to_uid"));
		assertEquals("3", greet.param("expression_id"));
		assertEquals("一起加油", greet.param("content"));
		assertEquals("一起加油", text(phone, "tv_content2"));
		assertEquals(1, server.state().object("walk").getJSONArray("greetings").length());
	}

	@Test
	public void aMetWalkerWithoutAWalkTimeShowsNone() throws Exception {
		ApiServer server = Phone.server();
		// With walk_active gone, the meet card still shows but the walk line reads as not checked
		// in.
		findWalker(server, "90001").remove("walk_active");
		Phone phone = walkScreen(server, 3000);
		phone.click("rl_friend_meet").waitQuiet();
		assertEquals("米早起 6:30", text(phone, "tv_meet_card"));
		assertEquals("今天未打卡", text(phone, "tv_meet_move"));
	}

	@Test
	public void aMetWalkersPortraitAvatarShowsItsMiddleSquare() throws Exception {
		ApiServer server = Phone.server();
		// The query asks for a 60 by 120 portrait. The middle square is 60 wide, starting (120 -
		// 60) / 2 = 30 down, hence Rect(0, 30 - 60, 90).
		server.state().userByUid("90001").put("avatar", server.address() + "/img/avatar_90001.png?w=60&h=120&color=4a90e2");
		Phone phone = walkScreen(server, 3000);
		phone.click("rl_friend_meet").waitQuiet();

		Bitmap head = ((SelfPhotoImageView) phone.find("av_meet_head")).getmBitmap();
		assertTrue(Shadows.shadowOf(head).getDescription().contains("taken from Rect(0, 30 - 60, 90)"));
	}

	@Test
	public void aGreetingWithoutStickerOrOverlongIsRefused() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = walkScreen(server, 3000);
		phone.click("rl_friend_meet").waitQuiet();

		phone.type("et_hello", "你好").click("tv_send_hello");
		assertTrue(phone.events().contains("toast: 请先选择表情贴图"));
		// Builds 141 copies of one character, one over the 140 limit; slot 0 is chosen so only the
		// length is at fault.
		phone.click("rl_meet_hello_0").type("et_hello", new String(new char[141]).replace('\0', '走')).click("tv_send_hello");
		assertTrue(phone.events().contains("toast: 打招呼不可超过 140 字"));
		phone.waitQuiet();
		assertEquals(0, server.count("mymsg.php/greet"));
	}

	@Test
	public void withoutStickersInTheConfigTheWalkPageOpensAndNoneCanBeChosen() throws Exception {
		ApiServer server = Phone.server();
		// Without the greet_expression list the page must still open. Tapping a slot then counts
		// as no choice, so the greeting is refused.
		server.state().object("config").remove("greet_expression");
		Phone phone = walkScreen(server, 3000);
		phone.click("rl_friend_meet").waitQuiet();

		phone.click("rl_meet_hello_0").type("et_hello", "你好").click("tv_send_hello");
		assertTrue(phone.events().contains("toast: 请先选择表情贴图"));
		phone.waitQuiet();
		assertEquals(0, server.count("mymsg.php/greet"));
	}

	@Test
	public void linkingAMiBandEndsAtTheSignInThatFindsNoMiFitApp() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = walkScreen(server, 3000);
		// Turning the count switch and going back twice must return to the walk screen without a
		// crash.
		phone.click("btn_right").click("rl_mi_band");
		assertEquals(RiceMoveMiActivity.class, phone.current().getClass());
		phone.click("cb_count_switch").back().back();
		assertEquals(MoveActivity2.class, phone.current().getClass());

		// No Mi Fit app exists on the simulated phone, so neither the bind request nor the step
		// sync is sent.
		phone.click("btn_mi_rice").waitQuiet();
		assertTrue(phone.events().contains("toast: 请先安装小米运动app"));
		assertEquals(0, server.count("game.php/bindxiaomi"));
		assertEquals(0, server.count("game.php/xiaomistepsync"));
	}
}
