/*
 * Drives the rice-partner screens on a simulated phone against an in-process ApiServer, signed in
 * as user 100001. The shared open helper signs in and switches to the fetch-rice tab, and text
 * reads a view's text by id. Each test then taps through the UI and checks both what the screens
 * show and which calls the server recorded. One test walks the partner list, claims rice, opens a
 * partner's profile and then the invite page; the other empties the server's partners table to
 * reach the empty state.
 */
package com.dalmetia.ricedonate.fetchrice.ricepartner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.SignedIn;
import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.main.page.FetchRicePage;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class RicePartnerTest {

	@Test
	public void listPartnersClaimTheirRiceOpenOneAndTheInvitePage() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = open(server);
		phone.click("rl_get_rice").waitQuiet();
		assertEquals(RicePartnerActivity.class, phone.current().getClass());
		ListView list = (ListView) phone.find("lv_list");
		// The adapter count includes header and footer rows, so subtracting them leaves only the
		// partner rows, which is two for the seed data.
		assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		assertEquals("早起的鸟", text(phone, "tv_nickname"));
		assertEquals("6", text(phone, "tv_add_rice_ok"));

		phone.click("tv_get_rice").waitQuiet();
		assertTrue(phone.events().contains("toast: 获得6粒大米"));
		// The new balance is read straight from server state, so this check does not depend on
		// what the screen displays.
		assertEquals(526, server.state().userByUid("100001").getInt("rice"));
		assertEquals(2, server.count("friend.php/ricedetail"));
		// A second tap on the same claim button makes no new getpartnerrice call, so the count
		// stays at one.
		phone.click("tv_get_rice").waitQuiet();
		assertEquals(1, server.count("gain.php/getpartnerrice"));

		phone.click("iv_head").waitQuiet();
		assertEquals("95001", server.last("space.php/personalDetail").param("uid"));
		assertEquals(UserMainActivity.class, phone.current().getClass());
		phone.back().waitQuiet();

		phone.click("tv_invite").waitQuiet();
		assertEquals(InvitePartnerActivity.class, phone.current().getClass());
		// The invite page asks for partners with limit 1000, and the recorded parameter is
		// compared as a string.
		assertEquals("1000", server.last("friend.php/partnerlist").param("limit"));
		assertEquals("R100001", text(phone, "tv_invitation_code"));
		assertEquals("已有 2 个米伙伴", text(phone, "tv_has_invite"));
		phone.click("tv_invitation_code");
		assertTrue(phone.events().contains("toast: 已复制到剪贴板"));
		ClipboardManager clip = (ClipboardManager) phone.app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("R100001", clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void withoutPartnersTabTwoOffersTheInvitePage() throws Exception {
		ApiServer server = Phone.server();
		// The partners array is replaced before the phone opens, so the very first partner load
		// finds none and the claim row is hidden from the start.
		server.state().db.put("partners", new JSONArray());
		Phone phone = open(server);
		assertEquals(View.GONE, phone.current().findViewById(com.dalmetia.ricedonate.R.id.ll_get_rice).getVisibility());
		phone.click("ll_invite_friend").waitQuiet();
		assertEquals(InvitePartnerActivity.class, phone.current().getClass());
		assertEquals("你的伙伴正在等待邀请……", text(phone, "tv_has_invite"));
		assertEquals(View.VISIBLE, phone.find("ll_none").getVisibility());
	}

	/**
	 * Signs in as 100001 and taps the second bottom tab. Asserting the page class here makes every
	 * test fail early if that navigation changes.
	 */
	static Phone open(ApiServer server) throws Exception {
		Phone phone = SignedIn.start(server, "100001");
		phone.click("rl_btn_2").waitQuiet();
		assertEquals(FetchRicePage.class, phone.current().getClass());
		return phone;
	}

	/**
	 * Throws ClassCastException if the view with that id is not a TextView.
	 */
	static String text(Phone phone, String id) {
		return ((TextView) phone.find(id)).getText().toString();
	}
}
