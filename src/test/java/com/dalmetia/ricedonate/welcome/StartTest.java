package com.dalmetia.ricedonate.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dalmetia.ricedonate.SignedIn;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.account.AutoRegisterPage;
import com.dalmetia.ricedonate.framework.storage.PrefsStore;
import com.dalmetia.ricedonate.main.page.MainActivity;
import com.dalmetia.ricedonate.main.page.ProgramMainActivity;
import com.dalmetia.ricedonate.util.PrefsUtil;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartRegistersAGuestAndOpensTheMainPage() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = new Phone().launch();
		phone.waitQuiet();

		assertTrue(PrefsUtil.getIntDefault("base", "width") > 0);
		assertEquals(GuideNewPage.class, phone.opened.get(1));
		assertEquals(AutoRegisterPage.class, phone.opened.get(2));
		assertEquals(MainActivity.class, phone.current().getClass());
		ApiServer.Call reg = server.last("user.php/reg");
		assertEquals("startup", reg.param("reg_type"));
		String uid = reg.reply().getJSONObject("data").getString("uid");
		assertTrue(AccountManager.getInstance().isLoggedIn());
		assertEquals(uid, AccountManager.getInstance().getUid());
		assertTrue(new PrefsStore(phone.app()).get("account_save").contains(uid));
	}

	@Test
	public void failedRegistrationShowsTheMessageAndATapRetries() {
		ApiServer server = Phone.server();
		server.failNext("user.php/reg", 500);
		Phone phone = new Phone().launch();
		phone.waitQuiet();
		assertEquals(AutoRegisterPage.class, phone.current().getClass());
		assertTrue(phone.events().contains("toast: 自动注册失败！请再次尝试"));
		assertEquals(View.VISIBLE, phone.find("ll_load_fail").getVisibility());
		assertFalse(AccountManager.getInstance().isLoggedIn());

		server.stop();
		phone.click("ll_load_fail").waitQuiet();
		assertEquals(AutoRegisterPage.class, phone.current().getClass());
		assertTrue(phone.events().contains("toast: 自动注册失败！请再次尝试"));

		server.restart();
		phone.click("ll_load_fail").waitQuiet();
		assertEquals(MainActivity.class, phone.current().getClass());
		assertTrue(AccountManager.getInstance().isLoggedIn());
	}

	@Test
	public void laterStartGoesStraightToTheMainPageAndOnToTabOne() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = SignedIn.phone(server, "100001");

		phone.launch().waitQuiet();

		assertEquals(MainActivity.class, phone.opened.get(1));
		assertEquals(1, server.count("stuff.php/startupimg"));
		assertTrue(phone.opened.contains(ProgramMainActivity.class));
	}

	@Test
	public void afterLookingAroundTheAppComesBackThroughTheMainPage() {
		Phone.server();
		Phone phone = new Phone().launch();
		phone.waitQuiet();
		phone.click("rl_looklook").waitQuiet();
		assertEquals(ProgramMainActivity.class, phone.current().getClass());

		phone.back().back().launch().waitQuiet();
		assertEquals(2, Collections.frequency(phone.opened, MainActivity.class));
		assertEquals(ProgramMainActivity.class, phone.current().getClass());
	}
}
