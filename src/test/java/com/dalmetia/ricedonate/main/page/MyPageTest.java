/*
 * Checks the fourth tab, "我", for user 100001: the counts and labels filled from personalCenter,
 * and the screen that each row opens. openMyPage is public and static so QrScanTest can start from
 * the same page. opens() taps a row, checks what launched, and backs out until UserInfoActivity is
 * on top again, so rows can be checked one after another. The second test follows the "new
 * benefit" mark: it goes away once the benefit is viewed, and comes back after the server's
 * benefit timestamp changes and the page loads again.
 */
package com.dalmetia.ricedonate.main.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dalmetia.ricedonate.SignedIn;
import com.dalmetia.ricedonate.feedback.FeedbackActivity2;
import com.dalmetia.ricedonate.im.info.page.DonateParnterActivity;
import com.dalmetia.ricedonate.im.info.page.FavProjectActivity;
import com.dalmetia.ricedonate.im.info.page.FavProjectTabActivity;
import com.dalmetia.ricedonate.im.info.page.FollowPage;
import com.dalmetia.ricedonate.im.info.page.RiceFragActivity2;
import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.more.MoreActivity;
import com.dalmetia.ricedonate.other.rank.RankTabActivity;
import com.dalmetia.ricedonate.web.BannerWebViewActivity;
import com.dalmetia.ricedonate.web.FaqWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MyPageTest {

	/** Starts the app signed in as user 100001 (as after a login) and opens tab 4, "我". */
	public static Phone openMyPage(ApiServer server) throws Exception {
		// Opens the tab by its visible label rather than by a view id.
		Phone phone = SignedIn.start(server, "100001");
		phone.clickText("我").waitQuiet();
		// Asserting here makes a failure to reach the page show up in the helper, before any
		// caller's checks run.
		assertEquals(UserInfoActivity.class, phone.current().getClass());
		return phone;
	}

	static String text(Phone phone, String id) {
		return ((TextView) phone.find(id)).getText().toString();
	}

	private static void opens(Phone phone, String row, Class<? extends Activity> screen) {
		phone.click(row).waitQuiet();
		// Compares with the last entry in phone.opened, the most recently launched screen, and
		// uses the row id as the failure message. The loop that follows presses back until
		// UserInfoActivity is current, so the next row is always tapped from my page.
		assertEquals(row, screen, phone.opened.get(phone.opened.size() - 1));
		while (!(phone.current() instanceof UserInfoActivity)) phone.back().waitQuiet();
	}

	@Test
	public void myPageShowsMyCountsAndEachRowOpensItsScreen() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = openMyPage(server);

		assertEquals("100001", server.last("space.php/personalCenter").param("uid"));
		assertEquals("小米粒", text(phone, "tv_nickname"));
		assertEquals("Lv.3", text(phone, "tv_level"));
		assertEquals("4", text(phone, "tv_follow"));
		assertEquals("2", text(phone, "tv_fans"));
		assertEquals("1", text(phone, "tv_partner"));
		assertEquals("2", text(phone, "tv_num_list_fav"));
		assertEquals("3", text(phone, "tv_num_list_donate"));
		assertEquals("余米 520 粒", text(phone, "tv_num_list_frag"));
		assertEquals("有新福利", text(phone, "tv_num_list_gift"));

		opens(phone, "ll_tap1", FollowPage.class);
		// The following and fans counts both open FollowPage.
		opens(phone, "ll_tap2", FollowPage.class);
		opens(phone, "ll_tap3", DonateParnterActivity.class);
		opens(phone, "rl_list_fav", FavProjectActivity.class);
		opens(phone, "rl_list_donate", FavProjectTabActivity.class);
		opens(phone, "rl_list_frag", RiceFragActivity2.class);
		opens(phone, "rl_list_rank", RankTabActivity.class);
		opens(phone, "rl_aboutus", BannerWebViewActivity.class);
		opens(phone, "rl_list_feedback", FeedbackActivity2.class);
		opens(phone, "rl_list_more", MoreActivity.class);
		opens(phone, "tv_level", FaqWebViewActivity.class);

		// my own page: 316 for me, with the edit button and no report menu
		phone.click("ll_self").waitQuiet();
		assertEquals(UserMainActivity.class, phone.current().getClass());
		assertEquals("100001", server.last("space.php/personalDetail").param("uid"));
		assertEquals("更好的我", text(phone, "tv_ongoing"));
		// The top-right menu is hidden on one's own page.
		assertEquals(View.GONE, phone.current().findViewById(com.dalmetia.ricedonate.R.id.btn_top_more).getVisibility());
	}

	@Test
	public void theNewBenefitMarkGoesOnceTheBenefitIsSeen() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = openMyPage(server);
		assertEquals("有新福利", text(phone, "tv_num_list_gift"));

		// Viewing the benefit replaces the mark with the benefit's title.
		opens(phone, "rl_list_gift", BannerWebViewActivity.class);
		assertEquals("本周福利：捐米翻倍", text(phone, "tv_num_list_gift"));

		// Changes the benefit's timestamp in the server's state, the way a new benefit would,
		// without going through the app.
		server.state().object("my_page").getJSONObject("benefit").put("timestamp", 1600000000);
		// A trip to another screen and back makes the page fetch again and pick up the changed
		// timestamp, so the mark returns.
		phone.click("ll_tap1").waitQuiet();
		phone.back().waitQuiet();
		assertEquals("有新福利", text(phone, "tv_num_list_gift"));
	}
}
