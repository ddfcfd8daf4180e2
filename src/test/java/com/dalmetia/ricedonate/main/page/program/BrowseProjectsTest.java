/*
 * Browses the first tab's three project lists, opened by TabOne.open: featured, ongoing and
 * finished. The ongoing list mixes project rows with exhibition and column rows, and the test
 * opens one column and one exhibition from it. The finished list is then narrowed with the status
 * filter. The other tests change the server's state before the app starts: one empties fields_list
 * in the config, the other gives the user 1500 rice so that the rice-barn notice appears, then
 * opens it and closes it.
 */
package com.dalmetia.ricedonate.main.page.program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.program.TabOne;
import com.dalmetia.ricedonate.program.list.Project;
import com.dalmetia.ricedonate.program.list.ProgramItem;
import com.dalmetia.ricedonate.program.list.ProgramListItem;
import com.dalmetia.ricedonate.program.page.exhibition.ExhibitionActivity;
import com.dalmetia.ricedonate.web.FaqWebViewActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class BrowseProjectsTest {

	@Test
	public void browseTheThreeListsAndOpenAColumnAndAnExhibition() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = TabOne.open(server);

		// Featured: the two chosen projects, the two banners, the count of ongoing projects.
		ListView featured = (ListView) phone.find("lv_list");
		// Position 0 of the list is its header, so the chosen projects start at position 1.
		assertEquals("山区孩子的营养午餐", ((ProgramItem) featured.getItemAtPosition(1)).title);
		assertEquals("乡村卫生室的常备药箱", ((ProgramItem) featured.getItemAtPosition(2)).title);
		assertEquals("阿禾等2位好友也在捐", ((ProgramItem) featured.getItemAtPosition(1)).friendAlso);
		assertEquals(4, ((ViewPager) phone.find("vp_operate")).getAdapter().getCount());
		// Scrolls row 3 into view before looking up tv_all, which lives on that row.
		assertEquals("全部 3 个项目正在筹米", ((TextView) phone.scroll("lv_list", 3).find("tv_all")).getText().toString());

		// Ongoing: projects, the exhibition row after the first, a column article after the second.
		phone.click("tv_tab_ongoing").waitQuiet();
		ListView ongoing = (ListView) phone.find("lv_list");
		// The ongoing list is requested 20 at a time.
		assertEquals("20", server.last("project.php/processlist").param("limit"));
		// Rows 1, 2 and 4 carry the styles 1, 3 and 4; the project at row 5 follows the column
		// row.
		assertEquals(1, ((ProgramListItem) ongoing.getItemAtPosition(1)).style);
		assertEquals(3, ((ProgramListItem) ongoing.getItemAtPosition(2)).style);
		assertEquals(4, ((ProgramListItem) ongoing.getItemAtPosition(4)).style);
		assertEquals("守护家门口的小河", ((ProgramListItem) ongoing.getItemAtPosition(5)).project.title);

		// Row 4 is the column row; its "查看更多" label opens the column.
		phone.scroll("lv_list", 4).clickText("查看更多").waitQuiet();
		assertEquals(ColumnActivity.class, phone.current().getClass());
		assertEquals("1", server.last("banner.php/columnlist").param("column_id"));
		assertEquals("专题 · 公益专栏", ((TextView) phone.find("title")).getText().toString());
		// Two articles plus the list's header and footer give 4.
		assertEquals(2 + 1 + 1, ((ListView) phone.find("lv_list")).getCount()); // header, 2 articles, footer
		phone.back().waitQuiet();

		// Taps item 2 in the horizontal exhibition list on row 2.
		phone.scroll("lv_list", 2).item("rv_exhibition", 2).waitQuiet();
		assertEquals(ExhibitionActivity.class, phone.current().getClass());
		assertEquals(2, server.last("banner.php/exhibitionlist").reply().getJSONObject("data").getJSONArray("exhibits_list").length());
		phone.back().waitQuiet();

		// Finished: all four, then only the failed one through the status filter.
		phone.click("tv_tab_finished").waitQuiet();
		ListView finished = (ListView) phone.find("lv_list");
		// The first load of the finished list sends no status filter.
		assertNull(server.last("project.php/donelist").param("project_status"));
		// Subtracting 2 removes the header and footer from the count, leaving 3 projects.
		assertEquals(3, finished.getAdapter().getCount() - 2);
		// Opens the status dropdown and picks rl_5, which sends project_status 4 and leaves one
		// project.
		phone.click("ll_program_type_root").click("rl_5").waitQuiet();
		assertEquals("4", server.last("project.php/donelist").param("project_status"));
		assertEquals("冬衣送暖", ((Project) finished.getItemAtPosition(1)).title);
		assertEquals(1, finished.getAdapter().getCount() - 2);
		// The dropdown label shows the status that was chosen.
		assertTrue(((TextView) phone.find("tv_program_type")).getText().toString().equals("筹米失败"));
	}

	@Test
	public void theOngoingListLoadsWithoutFieldsInTheConfig() throws Exception {
		ApiServer server = Phone.server();
		// The config is changed before the app starts, so the app reads the empty fields_list on
		// its first load.
		server.state().object("config").put("fields_list", new JSONArray());
		Phone phone = TabOne.open(server);

		phone.click("tv_tab_ongoing").waitQuiet();
		// With no fields in the config the same project sits at position 4, one row earlier than
		// in the first test.
		assertEquals("守护家门口的小河", ((ProgramListItem) ((ListView) phone.find("lv_list")).getItemAtPosition(4)).project.title);
	}

	@Test
	public void theRiceBarnNoticeShowsAboveTheLimitUntilClosed() throws Exception {
		ApiServer server = Phone.server();
		// Sets the user's rice to 1500 in the server's state before launch, so the notice shows
		// from the first load.
		server.state().userByUid(TabOne.UID).put("rice", 1500);
		Phone phone = TabOne.open(server);
		assertEquals("快捐给喜欢的项目，超出部分将  2  天后转进米仓", ((TextView) phone.scroll("lv_list", 1).find("tv_barn1")).getText().toString());

		// The notice opens the barn's page, signed in with the user's token (809).
		phone.click("rl_barn").waitQuiet();
		assertEquals(FaqWebViewActivity.class, phone.current().getClass());
		String token = server.last("stuff.php/gettoken").reply().getJSONObject("data").getString("token");
		// The barn page loads with the token from the latest gettoken reply added as its only
		// query parameter.
		assertEquals("http://m.charity.example/ricebarn?token=" + token, shadowOf((WebView) phone.find("webview")).getLastLoadedUrl());
		phone.back().waitQuiet();

		phone.scroll("lv_list", 1).click("tv_barn_close").waitQuiet();
		// error() of 0 means the closeshow request succeeded.
		assertEquals(0, server.last("ricebarn.php/closeshow").error());
		// Once the notice is closed, its header view is gone and only the featured header remains.
		assertEquals(1, ((ListView) phone.find("lv_list")).getHeaderViewsCount()); // the featured header alone
	}
}
