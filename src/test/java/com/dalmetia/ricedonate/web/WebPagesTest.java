package com.dalmetia.ricedonate.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalmetia.ricedonate.more.page.RiceGroupActivity;
import com.dalmetia.ricedonate.more.MoreTest;
import com.tencent.android.tpush.XGPushBaseReceiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import server.ApiServer;
import server.ServerState;

/** The help page (FaqWebViewActivity), the banner pages (BannerWebViewActivity) and the rice group page (804) open their pages, named in the server's config (701), its reply or a push. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

	static String loaded(Phone phone) {
		return shadowOf((WebView) phone.find("webview")).getLastLoadedUrl();
	}

	@Test
	public void theHelpAndAboutPagesOpenTheirConfiguredPagesSignedInAsTheUser() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = MoreTest.tabFourAs(server, "100001");
		String about = server.state().object("config").getString("about_url");

		phone.click("rl_aboutus").waitQuiet();
		assertEquals(BannerWebViewActivity.class, phone.current().getClass());
		assertEquals(about, loaded(phone));
		assertTrue(CookieManager.getInstance().getCookie(about).contains("uid=100001"));
		phone.back();

		phone.click("rl_list_more").waitQuiet();
		phone.click("rl_question").waitQuiet();
		assertEquals(FaqWebViewActivity.class, phone.current().getClass());
		assertEquals(server.state().object("config").getString("faq_url"), loaded(phone));
		assertEquals("常见问题", ((TextView) phone.find("title")).getText().toString());
		phone.back();

		phone.click("rl_rice_group").waitQuiet();
		assertEquals(RiceGroupActivity.class, phone.current().getClass());
		assertEquals(server.state().object("rice_group").getString("url"), loaded(phone));
		assertEquals(View.VISIBLE, phone.find("ll_apply").getVisibility());
	}

	@Test
	public void aPushedProjectNewsOpensItsPageWhenTheAppIsInTheBackground() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = MoreTest.tabFourAs(server, "100001");
		String url = "http://m.charity.example/dynamic/123";
		JSONObject msg = new JSONObject().put("id", 123).put("title", "山区小学午餐计划").put("body", "孩子们吃上了热腾腾的午饭")
				.put("url", url).put("message_content_id", "523").put("time", System.currentTimeMillis() / 1000);
		String push = new JSONArray().put(new JSONObject().put("uid_md5", ServerState.md5("100001")).put("module", 20)
				.put("msg_id", 31).put("msg", msg)).toString();

		phone.home();
		phone.app().sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).putExtra(XGPushBaseReceiver.EXTRA_CONTENT, push));
		phone.waitQuiet();
		phone.tapNotification("孩子们吃上了热腾腾的午饭").waitQuiet();
		assertEquals(BannerWebViewActivity.class, phone.current().getClass());
		assertEquals(url, loaded(phone));
	}
}
