/*
 * Drives the signed-in app's third tab under Robolectric against a local ApiServer, and checks
 * both what the screen shows and which requests reached the server. startAs gives both tests a
 * started Phone. The first test follows one path through the feed: the first load, like and
 * unlike, the picture viewer, a user's page, then the second page. The second test makes the first
 * load fail at the HTTP level, retries it, and then makes a user lookup fail. Every action is
 * followed by waitQuiet before any assertion, so each check sees the settled screen and the
 * finished requests.
 */
package com.dalmetia.ricedonate.main.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.SignedIn;
import com.dalmetia.ricedonate.framework.widgets.showimage.ShowImageActivity;
import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import server.ApiServer;

/** Tab 3, the feed: 902 list and pages, 912/913 like, 316 a user's page, the picture viewer. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

	/** A user who signed in before: the app starts on tab 1; the test then taps tab 3. */
	public static Phone startAs(ApiServer server, String uid) throws Exception {
		Phone phone = SignedIn.start(server, uid);
		// Called only for its effect on the phone's event log; the returned events are dropped.
		phone.events();
		return phone;
	}

	private static String text(Phone phone, String id) {
		// Casts the found view, so the id must name a TextView; any other view type throws
		// ClassCastException.
		return ((TextView) phone.find(id)).getText().toString();
	}

	@Test
	public void feedLoadsAndPagesLikesOpensAUserAndAPicture() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = startAs(server, "100001");
		phone.click("rl_btn_3").waitQuiet();

		assertEquals(DynamicActivity.class, phone.current().getClass());
		// The first page of the feed is requested from offset 0.
		assertEquals("0", server.last("message.php/follow").param("start"));
		assertEquals("孩子们吃上了热腾腾的午饭，谢谢每一位捐米的米友！", text(phone, "tv_title"));
		assertEquals("1", text(phone, "tv_heat_number"));

		// Dismisses the prompt that carries this label before the like row is tapped.
		phone.clickText("知道了").waitQuiet();
		phone.click("rl_like").waitQuiet();
		assertEquals("123", server.last("message.php/like").param("id"));
		// A like moves the heat count from 1 to 2, so the shown number comes from the like and not
		// from a reload.
		assertEquals("2", text(phone, "tv_heat_number"));
		// A second tap on the same row sends cancellike instead of like; the count drops back to
		// 1, matching like_num in the server's reply.
		phone.click("rl_like").waitQuiet();
		assertEquals("123", server.last("message.php/cancellike").param("id"));
		assertEquals(1, server.last("message.php/cancellike").reply().getJSONObject("data").getInt("like_num"));
		assertEquals("1", text(phone, "tv_heat_number"));

		phone.click("av_style4").waitQuiet();
		assertEquals(ShowImageActivity.class, phone.current().getClass());
		// Shows position over total, so a post with one picture reads 1/1.
		assertEquals("1/1", text(phone, "tv_number"));
		phone.back().waitQuiet();

		phone.click("av_head").waitQuiet();
		assertEquals(UserMainActivity.class, phone.current().getClass());
		assertEquals("100201", server.last("space.php/personalDetail").param("uid"));
		phone.back().waitQuiet();

		// Reaching the end of the list requests the next page; a start of 20 means the first page
		// held 20 items.
		phone.scrollToEnd("lv_list").waitQuiet();
		ApiServer.Call page2 = server.last("message.php/follow");
		assertEquals("20", page2.param("start"));
		ListView list = (ListView) phone.find("lv_list");
		// The wrapped adapter counts only feed rows, without the list's header and footer views,
		// so 23 is 20 from the first page plus 3 from the second.
		assertEquals(23, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
	}

	@Test
	public void failedLoadShowsTheErrorAndATapRetries_failedUserLookupSaysSo() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = startAs(server, "100001");
		// Only the next follow request fails, with HTTP 500; the retry below gets a normal reply.
		server.failNextHttp("message.php/follow", 500);
		phone.click("rl_btn_3").waitQuiet();

		assertTrue(phone.events().contains("toast: 网络连接失败，请检查网络"));
		assertEquals(View.VISIBLE, phone.find("tv_click_try_again_error").getVisibility());

		phone.click("tv_click_try_again_error").waitQuiet();
		assertEquals("孩子们吃上了热腾腾的午饭，谢谢每一位捐米的米友！", text(phone, "tv_title"));

		// Only the next personalDetail call fails, with code 1001; the feed must stay on top and
		// show the error toast.
		server.failNext("space.php/personalDetail", 1001);
		phone.click("av_head").waitQuiet();
		assertEquals(DynamicActivity.class, phone.current().getClass());
		assertTrue(phone.events().contains("toast: 用户数据获取错误"));
		// phone.opened records every screen that was started, so this proves the user page never
		// opened, even briefly.
		assertFalse(phone.opened.contains(UserMainActivity.class));
	}
}
