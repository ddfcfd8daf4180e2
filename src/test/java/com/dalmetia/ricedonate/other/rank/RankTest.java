/*
 * Checks the ranking screens on a simulated phone: the friends and all-users monthly rankings
 * opened from tab 4, a project's donor ranking, and opening a user's page from a row. Tests seed
 * donations into the fake server, navigate by view id, and assert on shown texts, list rows and
 * recorded calls. A failed load is checked to close the screen.
 */
package com.dalmetia.ricedonate.other.rank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.main.page.UserInfoActivity;
import com.dalmetia.ricedonate.more.MoreTest;
import com.dalmetia.ricedonate.program.TabOne;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import server.ApiServer;

/** Rankings (RankTabActivity from tab 4): among friends (1203) and among all (1202); a project's donors (RankActivity, 1201); a row opens that user's page (316). */
@RunWith(RobolectricTestRunner.class)
public class RankTest {

	/**
	 * Reads the shown text of a view found by id, which must be a TextView.
	 */
	static String text(Phone phone, String id) {
		return ((TextView) phone.find(id)).getText().toString();
	}

	@Test
	public void theFriendAndAllRankingsLoadAndARowOpensItsUser() throws Exception {
		ApiServer server = Phone.server();
		// this month's gifts: mine, two people I follow (阿禾, 小满) and one I don't (早起的鸟)
		long now = System.currentTimeMillis() / 1000;
		// Four gifts to project 1, timestamped now in seconds so all count for this month: 120 by
		// the user, 300 and 80 by two followed users, and 200 by one not followed.
		for (String[] gift : new String[][] {{TabOne.UID, "120"}, {"90101", "300"}, {"90002", "80"}, {"95001", "200"}}) {
			server.state().array("project_donations").put(new JSONObject().put("project_id", 1).put("uid", gift[0])
					.put("rice", Integer.parseInt(gift[1])).put("time", now));
		}
		Phone phone = MoreTest.tabFourAs(server, TabOne.UID);
		phone.click("rl_list_rank").waitQuiet();
		assertEquals(RankTabActivity.class, phone.current().getClass());
		assertEquals(TabOne.UID, server.last("rank.php/friendDonate").param("uid"));
		assertEquals("本月捐米 120", text(phone, "tv_my_rice"));
		// Among friends the order is 300, 120, 80, so the user is second; among all users, 200
		// also beats 120, so the user drops to third.
		assertEquals("第 2 名", text(phone, "tv_my_rank"));
		ListView list = (ListView) phone.find("lv_list");
		// Header and footer rows are subtracted to leave the three friend rows, which then sit at
		// adapter positions 1 to 3, from 300 down to 80.
		assertEquals(3, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		assertEquals("90101", ((RankUser) list.getItemAtPosition(1)).uid);
		assertEquals("小满", ((RankUser) list.getItemAtPosition(3)).nickname);

		phone.clickText("全部排名").waitQuiet();
		// Switching tabs makes exactly one all-users request.
		assertEquals(1, server.count("rank.php/monthdonate"));
		assertEquals("第 3 名", text(phone, "tv_my_rank"));
		// The non-followed donor is reached by scrolling the all-users list to its end before the
		// row is tapped.
		phone.scrollToEnd("lv_list").clickText("早起的鸟").waitQuiet();
		assertEquals("95001", server.last("space.php/personalDetail").param("uid"));
		assertEquals(UserMainActivity.class, phone.current().getClass());
	}

	@Test
	public void aDonorInAProjectsRankingOpensTheirPage() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = TabOne.openFirstProject(server);
		phone.click("iv_program_rank").waitQuiet();
		assertEquals(RankActivity.class, phone.current().getClass());
		phone.clickText("小满").waitQuiet();
		assertEquals("90002", server.last("space.php/personalDetail").param("uid"));
		assertEquals(UserMainActivity.class, phone.current().getClass());
	}

	@Test
	public void aFailedLoadClosesTheRanking() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = MoreTest.tabFourAs(server, TabOne.UID);
		// The friends ranking request fails, so the ranking closes with the network error toast
		// and the page it was opened from is back in front.
		server.failNext("rank.php/friendDonate", 1001);
		phone.click("rl_list_rank").waitQuiet();
		assertTrue(phone.events().contains("toast: 网络连接失败，请检查网络"));
		assertEquals(UserInfoActivity.class, phone.current().getClass());
	}
}
