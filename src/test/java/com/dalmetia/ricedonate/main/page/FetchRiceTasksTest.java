/*
 * Checks the second tab for a signed-in user: the task counters filled from the getricemain reply,
 * the tree-hole entry, and each task row opening its own screen. The tree-hole post opens a web
 * page whose URL is built on the local server's address. After each task screen the test goes back
 * to FetchRicePage. The final count shows that the page fetched its data again along the way.
 */
package com.dalmetia.ricedonate.main.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dalmetia.ricedonate.SignedIn;
import com.dalmetia.ricedonate.fetchrice.ricecard2.RiceCardActivity2;
import com.dalmetia.ricedonate.fetchrice.ricechat2.RiceChatActivity;
import com.dalmetia.ricedonate.fetchrice.riceknow2.RiceKnowActivity2;
import com.dalmetia.ricedonate.fetchrice.ricepartner.RicePartnerActivity;
import com.dalmetia.ricedonate.web.BannerWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class FetchRiceTasksTest {

	@Test
	public void tabTwoShowsTodaysTasksAndOpensEachTask() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = SignedIn.start(server, "100001");

		phone.click("rl_btn_2").waitQuiet();
		assertEquals(FetchRicePage.class, phone.current().getClass());
		assertEquals("100001", server.last("game.php/getricemain").param("uid"));
		assertEquals("今天未打卡", text(phone, "tv_card"));
		assertEquals("快来答题", text(phone, "tv_know"));
		assertEquals("520", text(phone, "tv_my_rice"));
		assertEquals("6", text(phone, "tv_add"));

		// The tree hole: the newest post first; tapping it opens it.
		assertEquals(7, server.last("treehole.php/main").reply().getJSONObject("data").getInt("today_topic_id"));
		phone.clickText("#早起# 早起打卡第五天").waitQuiet();
		assertEquals(BannerWebViewActivity.class, phone.current().getClass());
		// The expected URL starts with server.state().address(), so the check does not depend on
		// the port the test server chose.
		assertEquals(server.state().address() + "/web/treehole/3", phone.current().getIntent().getStringExtra("web_url"));
		while (!(phone.current() instanceof FetchRicePage)) phone.back().waitQuiet(); // the page's history first

		// Each task row must open its screen, and one back press must return to the tasks page
		// before the next row is tapped.
		phone.click("rl_card").waitQuiet();
		assertEquals(RiceCardActivity2.class, phone.current().getClass());
		phone.back().waitQuiet();
		phone.click("rl_know").waitQuiet();
		assertEquals(RiceKnowActivity2.class, phone.current().getClass());
		phone.back().waitQuiet();
		phone.click("rl_chat").waitQuiet();
		assertEquals(RiceChatActivity.class, phone.current().getClass());
		phone.back().waitQuiet();
		phone.click("rl_get_rice").waitQuiet();
		assertEquals(RicePartnerActivity.class, phone.current().getClass());
		phone.back().waitQuiet();
		assertEquals(FetchRicePage.class, phone.current().getClass());
		// One fetch on opening plus one for each of the four returns gives 5; the >= leaves room
		// for any extra fetches.
		assertTrue(server.count("game.php/getricemain") >= 5);
	}

	/**
	 * Reads the text of a TextView by id; the cast throws if the id names another kind of view.
	 */
	static String text(Phone phone, String id) {
		return ((TextView) phone.find(id)).getText().toString();
	}
}
