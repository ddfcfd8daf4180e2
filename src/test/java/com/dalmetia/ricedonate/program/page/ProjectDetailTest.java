/*
 * Checks the project detail page on a simulated phone: the fields filled from the detail reply,
 * marking and unmarking a favourite, and the page closing when its load fails. The favourite state
 * is read two ways: from the heart icon's drawable resource through Robolectric's shadow, and from
 * the fake server's project_favs list. This compares screen and server after each tap.
 */
package com.dalmetia.ricedonate.program.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.main.page.ProgramMainActivity;
import com.dalmetia.ricedonate.program.TabOne;
import com.dalmetia.ricedonate.program.model.ScoredComment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ProjectDetailTest {

	private static String text(Phone phone, String id) {
		return ((TextView) phone.find(id)).getText().toString();
	}

	/**
	 * Returns the drawable resource id the heart ImageView was created from, so it can be compared
	 * with R.drawable constants.
	 */
	private static int heart(Phone phone) {
		return shadowOf(((ImageView) phone.find("iv_fav")).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Scans project_favs for an entry with the test user's uid and project 1.
	 */
	private static boolean favInState(ApiServer server) throws Exception {
		for (int i = 0; i < server.state().array("project_favs").length(); i++) {
			JSONObject f = server.state().array("project_favs").getJSONObject(i);
			if (f.getString("uid").equals(TabOne.UID) && f.getInt("project_id") == 1) return true;
		}
		return false;
	}

	@Test
	public void openAProjectAndMarkAndUnmarkItAsAFavourite() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = TabOne.openFirstProject(server);

		// The detail request carries the tapped project's id, 1.
		assertEquals("1", server.last("project.php/detail").param("project_id"));
		assertEquals("山区孩子的营养午餐", text(phone, "tv_title"));
		assertEquals("孩子们的午餐反馈", text(phone, "tv_households_raised_number_1"));
		assertEquals(2, ((RecyclerView) phone.find("rv_purpose")).getAdapter().getItemCount());
		// The expert list's items are ScoredComment models, and the first one's nickname is
		// checked.
		assertEquals("李老师", ((ScoredComment) ((ListView) phone.find("list_expert")).getItemAtPosition(0)).nickname);
		assertEquals("2条", text(phone, "tv_comment_number"));
		assertEquals("2 个好友也在捐", text(phone, "tv_friend_num"));

		assertEquals(R.drawable.ic_program_fav, heart(phone));
		phone.click("iv_fav").waitQuiet();
		assertEquals(R.drawable.ic_program_fav_heat, heart(phone));
		assertTrue(favInState(server));

		phone.click("iv_fav").waitQuiet();
		assertEquals(R.drawable.ic_program_fav, heart(phone));
		assertEquals(false, favInState(server));
	}

	@Test
	public void aFavouriteMarkedElsewhereStaysMarked() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = TabOne.openFirstProject(server);
		// The favourite is added on the server after the page has loaded, so the page still shows
		// it unmarked and the tap sends an add request, which is refused with 2001; the heart is
		// then shown filled.
		server.state().array("project_favs").put(new JSONObject().put("uid", TabOne.UID).put("project_id", 1));
		phone.events();

		phone.click("iv_fav").waitQuiet();
		assertEquals(2001, server.last("project.php/addfav").error());
		assertTrue(phone.events().contains("toast: 此项目已经被收藏过"));
		assertEquals(R.drawable.ic_program_fav_heat, heart(phone));
	}

	@Test
	public void aDetailThatFailsToLoadClosesWithTheMessage() {
		ApiServer server = Phone.server();
		Phone phone = TabOne.open(server);
		// The next exchangepage request fails with 500; the detail activity still opens, as
		// phone.opened records, then closes with the network error toast, leaving the main
		// activity in front.
		server.failNext("project.php/exchangepage", 500);
		phone.events();

		phone.item("lv_list", 1).waitQuiet();
		assertTrue(phone.opened.contains(ProgramDetailPage.class));
		assertEquals(ProgramMainActivity.class, phone.current().getClass());
		assertTrue(phone.events().contains("toast: 网络连接失败，请检查网络"));
	}
}
