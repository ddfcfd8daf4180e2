/*
 * Checks another user's page reached from my follows and fans lists. It covers the posts and
 * medals tabs, following and unfollowing, and how a blacklist entry changes the page. follows
 * scans the server's follows array for a uid and follow_uid pair, so the tests check stored state
 * as well as screen text. Blacklist rows are added straight into server state: once before the app
 * loads, and once while a page is already open.
 */
package com.dalmetia.ricedonate.im.mainpage.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.dalmetia.ricedonate.im.info.page.FollowPage;
import com.dalmetia.ricedonate.main.page.MyPageTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class UserPageTest {

	private static String text(Phone phone, String id) {
		return ((TextView) phone.find(id)).getText().toString();
	}

	private static boolean follows(ApiServer server, String uid, String other) throws Exception {
		// A linear scan that rereads the array on each pass. It returns at the first match and
		// returns false for an empty array.
		for (int i = 0; i < server.state().array("follows").length(); i++) {
			JSONObject f = server.state().array("follows").getJSONObject(i);
			if (f.getString("uid").equals(uid) && f.getString("follow_uid").equals(other)) return true;
		}
		return false;
	}

	@Test
	public void aFansPageShowsPostsAndMedalsAndIFollowAndUnfollowThem() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = MyPageTest.openMyPage(server);

		// my fans -> 小溪's page: her tree-hole posts first, her medals on the second tab
		phone.click("ll_tap2").waitQuiet();
		assertEquals("关注我的人", text(phone, "title"));
		phone.clickText("小溪").waitQuiet();
		assertEquals(UserMainActivity.class, phone.current().getClass());
		// Her page requests personal details and posts with her uid, 80002.
		assertEquals("80002", server.last("space.php/personalDetail").param("uid"));
		assertEquals("小溪", text(phone, "tv_nickname"));
		assertEquals("TA的树洞", text(phone, "tv_ongoing"));
		assertEquals("80002", server.last("treehole.php/mytreehole").param("uid"));
		assertTrue(phone.dump().contains("第一次捐米，好开心"));
		phone.click("tv_tree_hole").waitQuiet();
		assertTrue(phone.dump().contains("健步如飞"));

		// follow back: both ways now; I am among her fans
		assertEquals("关注", text(phone, "tv_follow"));
		phone.click("rl_follow").waitQuiet();
		assertTrue(phone.events().contains("toast: 关注成功"));
		assertEquals("互相关注", text(phone, "tv_follow"));
		// My follow alone raises her fan count to 1, and unfollowing later returns it to 0.
		assertEquals("1", text(phone, "tv_fans_num"));
		// The follow is checked in server state as well as on screen.
		assertTrue(follows(server, "100001", "80002"));
		phone.click("ll_fans").waitQuiet();
		assertEquals(FollowPage.class, phone.current().getClass());
		// Her fans list is requested for her uid and includes my nickname.
		assertEquals("80002", server.last("friend.php/fanslist").param("uid"));
		assertTrue(phone.dump().contains("小米粒"));

		// back on my page, she is in my follows; from there I unfollow her
		while (!(phone.current() instanceof com.dalmetia.ricedonate.main.page.UserInfoActivity)) phone.back().waitQuiet();
		// ll_tap1 opens my follows, where she now appears after the follow above.
		phone.click("ll_tap1").waitQuiet();
		assertEquals("我关注的人", text(phone, "title"));
		phone.clickText("小溪").waitQuiet();
		assertEquals("互相关注", text(phone, "tv_follow"));
		phone.click("rl_follow").waitQuiet();
		assertTrue(phone.events().contains("toast: 已经取消关注"));
		assertEquals("关注", text(phone, "tv_follow"));
		assertEquals("0", text(phone, "tv_fans_num"));
		// Unfollowing removes the stored pair, not just the label.
		assertFalse(follows(server, "100001", "80002"));
	}

	@Test
	public void aUserWhoBlockedMeShowsOnlyTheBasicsAndCannotBeFollowed() throws Exception {
		ApiServer server = Phone.server();
		// 米团长 has put me on the blacklist
		server.state().array("blacklist").put(new JSONObject().put("uid", "80001").put("black_uid", "100001"));
		// The blacklist row exists before the app starts, so the first load of this user's page
		// already sees it.
		Phone phone = MyPageTest.openMyPage(server);

		phone.click("ll_tap1").waitQuiet();
		phone.clickText("米团长").waitQuiet();
		assertEquals(UserMainActivity.class, phone.current().getClass());
		assertEquals(View.VISIBLE, phone.find("rl_blocked").getVisibility());
		assertEquals("米团长", text(phone, "tv_nickname"));
		// The tabs and the follow button are hidden, leaving only the basic profile.
		assertEquals(View.GONE, phone.current().findViewById(com.dalmetia.ricedonate.R.id.viewpager).getVisibility());
		assertEquals(View.GONE, phone.current().findViewById(com.dalmetia.ricedonate.R.id.rl_follow).getVisibility());
		// Two backs leave the profile and the follows list, returning to my page.
		phone.back().waitQuiet();
		phone.back().waitQuiet();

		// 小溪's page is open when she blocks me: following her is refused with the app's words
		phone.click("ll_tap2").waitQuiet();
		phone.clickText("小溪").waitQuiet();
		// The block is added after her page has loaded, so the page still offers following. The
		// server refuses the request and the button text stays the same.
		server.state().array("blacklist").put(new JSONObject().put("uid", "80002").put("black_uid", "100001"));
		phone.click("rl_follow").waitQuiet();
		assertTrue(phone.events().contains("toast: 由于对方的设置，你不能关注他"));
		assertEquals("关注", text(phone, "tv_follow"));
		// The refused request stored no follow row.
		assertFalse(follows(server, "100001", "80002"));
	}
}
