/*
 * Covers the search page opened from tab 1. Typing a keyword alone starts a search, and the
 * results come as users, projects and organisations. Each kind can then be paged on its own tab,
 * and a project can be opened from its results. The recent-search list keeps the last ten entries,
 * newest first, keeps them when the page is opened again, and can be cleared. Failed searches can
 * be retried, and a search with no match shows a message. phone.dump() gives the screen's text for
 * contains checks.
 */
package com.dalmetia.ricedonate.main.page.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.dalmetia.ricedonate.SignedIn;
import com.dalmetia.ricedonate.program.page.ProgramDetailPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/** A user who has used the app before, on tab 1, opens the search page. */
	private Phone openSearch(ApiServer server) throws Exception {
		Phone phone = SignedIn.start(server, "100001");
		phone.click("iv_search").waitQuiet();
		assertEquals(SearchActivity.class, phone.current().getClass());
		return phone;
	}

	private static int rows(Phone phone, String list) {
		// Counts the adapter's items, so any footer row is included in the count.
		return ((RecyclerView) phone.find(list)).getAdapter().getItemCount();
	}

	@Test
	public void searchAllThenPageEachKindAndOpenAProject() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = openSearch(server);

		// Typing alone sends the search; no enter key is needed here.
		phone.type("et_search", "山").waitQuiet();
		assertEquals("山", server.last("search.php/search").param("keyword"));
		String screen = phone.dump();
		// Passing the dump as the message prints the whole screen when the check fails.
		assertTrue(screen, screen.contains("\"山里的风\"") && screen.contains("\"青山\""));
		assertTrue(screen.contains("\"山区孩子的营养午餐\"") && screen.contains("\"云南 · 正在捐米\""));
		assertTrue(screen.contains("\"山区助学服务中心\"") && screen.contains("\"执行方\""));
		assertEquals(2, rows(phone, "rv_user"));

		phone.clickText("查看更多用户").waitQuiet();
		ApiServer.Call users = server.last("search.php/searchuser");
		assertEquals("0", users.param("start"));
		assertEquals("20", users.param("limit"));
		// Four users plus the footer row.
		assertEquals(4 + 1, rows(phone, "rv_search")); // and the footer
		assertTrue(phone.dump().contains("\"山茶花\""));

		phone.click("tv_organization").waitQuiet();
		assertEquals("山", server.last("search.php/searchorg").param("keyword"));
		// Switching to the organisations tab searches again with the same keyword: 2 results plus
		// the footer.
		assertEquals(2 + 1, rows(phone, "rv_search"));

		phone.click("tv_project").waitQuiet();
		// One project plus the footer; item 0 opens the project with id 1.
		assertEquals(1 + 1, rows(phone, "rv_search"));
		phone.item("rv_search", 0).waitQuiet();
		assertTrue(phone.opened.contains(ProgramDetailPage.class));
		assertEquals("1", server.last("project.php/detail").param("project_id"));
	}

	@Test
	public void recentSearchesKeepTheLastTenAndAnEmptySearchDoesNothing() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = openSearch(server);
		// Eleven searches, each sent with enter, so the recent list has to drop one entry.
		for (int i = 1; i <= 11; i++) {
			phone.type("et_search", "词" + i).enter("et_search").waitQuiet();
		}
		assertEquals(11, server.count("search.php/search"));

		// Input of spaces only sends no request, so the count stays at 11.
		phone.type("et_search", "   ").enter("et_search").waitQuiet();
		assertEquals(11, server.count("search.php/search"));
		assertEquals(10, rows(phone, "rv_recent_search"));
		String screen = phone.dump();
		// 词1, the oldest entry, is the one that was dropped.
		assertTrue(screen.contains("\"助学\"") && screen.contains("\"词11\"") && !screen.contains("\"词1\""));

		// The list is kept: it is there when the page opens again, newest first.
		phone.click("tv_cancel").click("iv_search").waitQuiet();
		assertEquals(10, rows(phone, "rv_recent_search"));
		// Newest first, so index 9 is the oldest entry kept, 词2, and tapping it searches for it
		// again.
		phone.item("rv_recent_search", 9).waitQuiet();
		assertEquals("词2", server.last("search.php/search").param("keyword"));

		// After the list is cleared and the page reopened, the recent-search view is not shown at
		// all.
		phone.click("iv_cancel").click("iv_clear_recent_search").click("tv_cancel").click("iv_search").waitQuiet();
		assertFalse(phone.dump().contains("rv_recent_search"));
	}

	@Test
	public void failedSearchOffersARetryAndNoMatchSaysSo() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = openSearch(server);
		// Only the next search fails; the retry gets a normal reply.
		server.failNext("search.php/search", 500);
		phone.type("et_search", "米").waitQuiet();
		assertTrue(phone.events().contains("toast: 网络连接失败，请检查网络"));
		phone.clickText("点击重试").waitQuiet();
		assertTrue(phone.dump().contains("\"米公益基金\""));

		phone.type("et_search", "没有这个词").waitQuiet();
		// A keyword with no match shows the empty-result message.
		assertTrue(phone.dump().contains("\"没有找到相关内容\""));
	}
}
