package com.dalmetia.ricedonate.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalmetia.ricedonate.SignedIn;
import com.dalmetia.ricedonate.im.info.page.InviteActivity;
import com.dalmetia.ricedonate.program.page.ProgramDetailPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/** A user who has used the app before finds a project through search and opens it. */
	private Phone openProject(ApiServer server, String word) throws Exception {
		Phone phone = SignedIn.start(server, "100001");
		phone.click("iv_search").type("et_search", word).waitQuiet();
		phone.item("rv_project", 0).waitQuiet();
		assertEquals(ProgramDetailPage.class, phone.current().getClass());
		return phone;
	}

	@Test
	public void shareAProjectToEachChannelOfTheDialog() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = openProject(server, "午餐");
		phone.events();

		String[][] channels = {{"新浪微博", "请先安装微博"}, {"微信好友", "请先安装微信"}, {"朋友圈", "请先安装微信"},
				{"QQ好友", "请先安装QQ"}, {"QQ空间", "请先安装QQ"}};
		for (String[] channel : channels) {
			phone.click("iv_share").waitQuiet();
			assertEquals(ShareActivity.class, phone.current().getClass());
			phone.clickText(channel[0]).waitQuiet();
			assertTrue(channel[0], phone.events().contains("toast: " + channel[1]));
			assertEquals(ProgramDetailPage.class, phone.current().getClass());
		}
		ApiServer.Call shortUrl = server.last("stuff.php/shorturl");
		assertEquals(server.state().address() + "/web/project.html?id=1", shortUrl.param("url_long"));
		assertEquals(1, server.count("stuff.php/shorturl"));
		assertEquals(0, server.count("stats.php/appsharesuccess"));

		// With QQ on the phone the share goes out, and the page reports it.
		phone.install("com.tencent.mobileqq");
		phone.click("iv_share").clickText("QQ好友").waitQuiet();
		assertEquals(ProgramDetailPage.class, phone.current().getClass());
		ApiServer.Call shared = server.last("stats.php/appsharesuccess");
		assertEquals("qq", shared.param("s_sc"));
		assertEquals("project_detail", shared.param("module"));
		assertEquals("1", shared.param("module_id"));
		assertEquals(0, shared.error());
	}

	@Test
	public void anInviteRowSharesTheInviteToItsChannel() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = SignedIn.start(server, "100001");
		phone.click("rl_btn_4").waitQuiet();
		phone.click("rl_list_more").waitQuiet();
		phone.click("rl_black_list").waitQuiet();
		phone.click("btn_right").waitQuiet();
		phone.events();
		phone.clickText("邀请微信好友").waitQuiet();
		assertTrue(phone.events().contains("toast: 请先安装微信"));
		assertEquals("77", server.last("stuff.php/getshare").param("module"));
		phone.clickText("分享到QQ空间").waitQuiet();
		assertTrue(phone.events().contains("toast: 请先安装QQ"));
		assertEquals(InviteActivity.class, phone.current().getClass());
	}

	@Test
	public void cancelOrBackClosesTheDialogWithoutSharing() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = openProject(server, "药箱");
		phone.install("com.tencent.mobileqq");
		phone.click("iv_share").clickText("取消").waitQuiet();
		assertEquals(ProgramDetailPage.class, phone.current().getClass());
		phone.click("iv_share").back().waitQuiet();
		assertEquals(ProgramDetailPage.class, phone.current().getClass());
		phone.click("iv_share").click("root").waitQuiet();
		assertEquals(ProgramDetailPage.class, phone.current().getClass());
		assertEquals(0, server.count("stuff.php/shorturl"));
		assertEquals(0, server.count("stats.php/appsharesuccess"));
	}
}
