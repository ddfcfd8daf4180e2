package com.dalmetia.ricedonate.self.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dalmetia.ricedonate.main.page.MyPageTest;
import com.dalmetia.ricedonate.main.page.UserInfoActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class BlackListTest {

	private static String text(Phone phone, String id) {
		return ((TextView) phone.find(id)).getText().toString();
	}

	/** Tab 4, my fans, 小溪's page, its menu: blacklist her. */
	private static Phone blacklistXiaoxi(ApiServer server) throws Exception {
		Phone phone = MyPageTest.openMyPage(server);
		phone.click("ll_tap2").waitQuiet();
		phone.clickText("小溪").waitQuiet();
		phone.click("btn_top_more").waitQuiet();
		phone.clickText("加入黑名单").waitQuiet();
		phone.clickText("确定加入").waitQuiet();
		assertTrue(phone.events().contains("toast: 已加入黑名单"));
		JSONArray black = server.state().array("blacklist");
		assertEquals(1, black.length());
		assertEquals("80002", black.getJSONObject(0).getString("black_uid"));
		return phone;
	}

	@Test
	public void blacklistAUserFromTheirPageAndTakeThemOffInTheBlacklist() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = blacklistXiaoxi(server);
		assertEquals("解除黑名单", text(phone, "tv_follow"));

		// my page -> more -> blacklist: she is listed; take her off
		while (!(phone.current() instanceof UserInfoActivity)) phone.back().waitQuiet();
		phone.click("rl_list_more").waitQuiet();
		phone.click("rl_black_list").waitQuiet();
		assertEquals(BlackListActivity.class, phone.current().getClass());
		assertEquals("小溪", text(phone, "tv_name"));
		phone.click("rl_unblack").clickText("确认解除").waitQuiet();
		assertTrue(phone.events().contains("toast: 解除黑名单成功"));
		assertEquals(0, server.state().array("blacklist").length());
		assertFalse(phone.dump().contains("小溪"));
	}

	@Test
	public void blacklistingEndsTheFollowsAndTheUserPageTakesThemOff() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = blacklistXiaoxi(server);
		// she followed me; that ends with the blacklist
		JSONArray follows = server.state().array("follows");
		for (int i = 0; i < follows.length(); i++) assertFalse(follows.getJSONObject(i).toString().contains("80002"));

		phone.click("rl_follow").waitQuiet();
		assertTrue(phone.events().contains("toast: 解除黑名单成功"));
		assertEquals("关注", text(phone, "tv_follow"));
		assertEquals(0, server.state().array("blacklist").length());
	}
}
