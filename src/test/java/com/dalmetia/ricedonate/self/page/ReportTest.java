package com.dalmetia.ricedonate.self.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.main.page.MyPageTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

	/** Tab 4, my fans, 小溪's page, its menu: report. */
	private static Phone openReport(ApiServer server) throws Exception {
		Phone phone = MyPageTest.openMyPage(server);
		phone.click("ll_tap2").waitQuiet();
		phone.clickText("小溪").waitQuiet();
		phone.click("btn_top_more").clickText("举报").waitQuiet();
		assertEquals(ReportActivity.class, phone.current().getClass());
		return phone;
	}

	@Test
	public void reportAUserWithAReason() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = openReport(server);

		phone.clickText("广告骚扰").waitQuiet();
		phone.scroll("rv_choice", 7).click("rl_send").waitQuiet();

		assertTrue(phone.events().contains("toast: 举报成功"));
		assertEquals(UserMainActivity.class, phone.current().getClass());
		JSONObject report = server.state().array("accusations").getJSONObject(0);
		assertEquals("100001", report.getString("uid"));
		assertEquals("80002", report.getString("accuse_uid"));
		assertEquals(2, report.getInt("accuse_type"));
	}

	@Test
	public void theOtherReasonNeedsWords() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = openReport(server);

		phone.scroll("rv_choice", 7).clickText("其他理由").waitQuiet();
		assertEquals(View.VISIBLE, phone.find("et_input").getVisibility());
		phone.scroll("rv_choice", 7).click("rl_send").waitQuiet();
		assertEquals(ReportActivity.class, phone.current().getClass());
		assertEquals(0, server.count("friend.php/accuse"));

		phone.type("et_input", "冒充客服要我转账").click("rl_send").waitQuiet();
		assertTrue(phone.events().contains("toast: 举报成功"));
		JSONObject report = server.state().array("accusations").getJSONObject(0);
		assertEquals(0, report.getInt("accuse_type"));
		assertEquals("冒充客服要我转账", report.getString("content"));
	}
}
