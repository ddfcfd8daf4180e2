/*
 * Tests the morning check-in on the card screen reached from tab 2, with seed user 100001, who
 * starts at 520 rice and 2 days checked in. The first test reads the reward from the server's
 * reply rather than fixing it. It then checks the toast, the balance and the counters, and likes
 * and unlikes the blessing card from that reply. The second test writes a check-in for today
 * straight into the server's db, so the app's press meets the server's refusal.
 */
package com.dalmetia.ricedonate.fetchrice.ricecard2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dalmetia.ricedonate.SignedIn;

import device.Phone;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class RiceCardTest {

	@Test
	public void checkInShowsTheRiceWonAndTheMorningCardCanBeLiked() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = openCard(server);
		// The seed user has 2 days checked in before this test.
		assertEquals("累计打卡 2 天", text(phone, "tv_cons_answar"));

		phone.press("rl_card").waitQuiet();
		ApiServer.Call call = server.last("daily.php/getupattend");
		JSONObject result = call.reply().getJSONObject("data");
		// The amount is read from the reply, so the test holds for whatever the server awards.
		String won = "获得 " + result.getInt("rice") + " 粒米";
		assertTrue(phone.events().toString().contains(won));
		// The balance is the seed's 520 plus the reward in the reply.
		assertEquals(520 + result.getInt("rice"), server.state().userByUid("100001").getInt("rice"));
		// The streak restarts at 1 while the total goes from 2 to 3, so the two counters are
		// tracked apart.
		assertEquals("已连续打卡 1 天", text(phone, "tv_cons_word"));
		assertEquals("累计打卡 3 天", text(phone, "tv_cons_answar"));
		assertEquals("打开今天的早安卡", text(phone, "tv_morning_word"));

		JSONObject card = result.getJSONObject("bless_card");
		int likes = card.getInt("like_num");
		phone.click("rl_morning_card").waitQuiet();
		assertEquals("来自 " + card.getString("nickname") + " 的早安卡", text(phone, "tv_morning_card_name"));
		phone.click("rl_like").waitQuiet();
		// The like request carries the card's thmid as its id parameter, compared as a string
		// because parameters are strings.
		assertEquals(String.valueOf(card.getInt("thmid")), server.last("treehole.php/like").param("id"));
		assertEquals(0, server.last("treehole.php/like").error());
		// The first tap raises the shown count by one, and the second tap sends cancellike and
		// brings it back to the original count.
		assertEquals("" + (likes + 1), text(phone, "tv_like"));
		phone.click("rl_like").waitQuiet();
		assertEquals(0, server.last("treehole.php/cancellike").error());
		assertEquals("" + likes, text(phone, "tv_like"));

		phone.click("iv_morning_card_close").waitQuiet();
		phone.back().waitQuiet();
		// After closing the card and leaving the screen, tab 2's entry shows today as checked in.
		assertEquals("已打卡 · 1 天", text(phone, "tv_card"));
	}

	@Test
	public void secondCheckInTheSameDayGetsTheServersRefusal() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = openCard(server);
		// Checked in meanwhile on another phone.
		server.state().db.getJSONObject("getup").getJSONArray("attends")
				.put(new JSONObject().put("uid", "100001").put("time", System.currentTimeMillis() / 1000));

		phone.press("rl_card").waitQuiet();
		// The server answers with error 18001 instead of a reward.
		assertEquals(18001, server.last("daily.php/getupattend").error());
		assertTrue(phone.events().contains("toast: 今天已打卡"));
		// The card stays visible and the balance stays at 520, so the user can press again.
		assertEquals(View.VISIBLE, phone.find("rl_card").getVisibility());
		assertEquals(520, server.state().userByUid("100001").getInt("rice"));

		phone.press("rl_card").waitQuiet();
		// The second press reaches the server again, so the app does not remember the earlier
		// refusal.
		assertEquals(2, server.count("daily.php/getupattend"));
	}

	static Phone openCard(ApiServer server) throws Exception {
		Phone phone = SignedIn.start(server, "100001");
		phone.click("rl_btn_2").waitQuiet();
		phone.click("rl_card").waitQuiet();
		// Asserting the screen here makes a wrong navigation fail before any test step runs.
		assertEquals(RiceCardActivity2.class, phone.current().getClass());
		return phone;
	}

	static String text(Phone phone, String id) {
		// Assumes the view with this id is a TextView; any other view type throws
		// ClassCastException.
		return ((TextView) phone.find(id)).getText().toString();
	}
}
