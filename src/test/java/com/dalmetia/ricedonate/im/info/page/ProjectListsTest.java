/*
 * Checks the favourite and donated project lists reached from the My page, using user 100001's
 * seed data. opensProject taps a title, checks that a detail page was started and which project_id
 * the detail request carried, then returns so the same test can go on. A last test empties
 * project_favs before the page loads to reach the empty-list text.
 */
package com.dalmetia.ricedonate.im.info.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dalmetia.ricedonate.main.page.MyPageTest;
import com.dalmetia.ricedonate.main.page.UserInfoActivity;
import com.dalmetia.ricedonate.program.page.ProgramDetailPage;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ProjectListsTest {

	private static String text(Phone phone, String id) {
		return ((TextView) phone.find(id)).getText().toString();
	}

	/** Taps the project titled title and checks that its detail page was opened for project id. */
	private static void opensProject(Phone phone, ApiServer server, String title, int id) {
		phone.clickText(title).waitQuiet();
		// This checks the last activity started rather than the current one, and back is pressed
		// only if the detail page is actually in front.
		assertEquals(ProgramDetailPage.class, phone.opened.get(phone.opened.size() - 1));
		assertEquals(String.valueOf(id), server.last("project.php/detail").param("project_id"));
		if (phone.current() instanceof ProgramDetailPage) phone.back().waitQuiet();
	}

	@Test
	public void myFavouriteProjectsListAndOpenAProject() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = MyPageTest.openMyPage(server);

		phone.click("rl_list_fav").waitQuiet();
		assertEquals(FavProjectActivity.class, phone.current().getClass());
		assertEquals("100001", server.last("user.php/favlist").param("uid"));
		assertEquals("你已收藏 2 个项目", text(phone, "tv_count"));
		// Rows below the first are scrolled to before their text is looked for in the dump or
		// tapped.
		phone.scroll("lv_list", 1);
		assertTrue(phone.dump().contains("乡村卫生室的常备药箱"));
		phone.scroll("lv_list", 2);
		opensProject(phone, server, "村小图书角", 6);
	}

	@Test
	public void myDonatedProjectsOngoingAndEndedListAndOpenAProject() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = MyPageTest.openMyPage(server);

		phone.click("rl_list_donate").waitQuiet();
		assertEquals(FavProjectTabActivity.class, phone.current().getClass());
		// The title counts all three donated projects. The two tabs split them into one ongoing
		// and two ended.
		assertEquals("3 个已捐项目", text(phone, "title"));
		// Both tabs call the same endpoint and differ only in project_status: ongoing first, then
		// donated after tapping tv_finished.
		assertEquals("ongoing", server.last("user.php/donateprojectlist").param("project_status"));
		assertEquals("捐赠的 1 个项目还在进行", text(phone, "tv_count"));
		opensProject(phone, server, "乡村卫生室的常备药箱", 2);

		phone.click("tv_finished").waitQuiet();
		assertEquals("donated", server.last("user.php/donateprojectlist").param("project_status"));
		assertTrue(phone.dump().contains("捐赠的 2 个项目已结束"));
		opensProject(phone, server, "旧教室换新窗", 4);
	}

	@Test
	public void withNoFavouritesMyListInvitesMeToLookAtProjects() throws Exception {
		ApiServer server = Phone.server();
		JSONArray favs = server.state().array("project_favs");
		while (favs.length() > 0) favs.remove(0);
		Phone phone = MyPageTest.openMyPage(server);
		assertEquals("0", text(phone, "tv_num_list_fav"));

		phone.click("rl_list_fav").waitQuiet();
		assertEquals("赶紧去看看新的项目吧", text(phone, "tv_title_nodata"));
	}
}
