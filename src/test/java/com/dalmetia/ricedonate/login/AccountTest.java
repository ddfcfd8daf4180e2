/*
 * Tests the account flows on a simulated phone talking to a fake API server: registering by phone
 * and SMS code, logging in and out, resetting a password, registering with a company code,
 * third-party sign-in buttons and the refusal messages. Each test starts from a first launch and
 * its own Phone.server(). SMS codes are read back from server state through AccountModule.smsCode.
 * Identity is checked on the AccountManager singleton as well as on the stored user.
 */
package com.dalmetia.ricedonate.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.account.AutoRegisterPage;
import com.dalmetia.ricedonate.framework.account.login.PerfectFileActivity;
import com.dalmetia.ricedonate.main.page.ProgramMainActivity;
import com.dalmetia.ricedonate.more.MoreActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import device.Phone;
import server.AccountModule;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/** The first start, at the main page's log-in / register choice. */
	private Phone firstStart() {
		// Launching and waiting lets the first-start requests finish before a test taps anything.
		return new Phone().launch().waitQuiet();
	}

	@Test
	public void registerByPhoneWithSmsCodeAndNickname() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = firstStart();
		// The guest uid from first start is kept; registration upgrades that account instead of
		// making a new one, as the later uid and password checks show.
		String guest = AccountManager.getInstance().getUid();

		phone.click("tv_reg");
		phone.type("ed_passport", "13900000002").type("ed_password", "secret1").click("tv_register").waitQuiet();
		assertEquals(IdentifyingActivity.class, phone.current().getClass());
		// Registration asks for SMS type 1; the reset flow below uses type 3.
		assertEquals("1", server.last("user.php/sendsmscode").param("sms_type"));

		phone.type("et_code", AccountModule.smsCode(server.state(), "13900000002")).click("tv_finish").waitQuiet();
		assertEquals(PerfectFileActivity.class, phone.current().getClass());
		phone.type("et_nickname", "新米友").click("tv_finish").waitQuiet();

		assertEquals(ProgramMainActivity.class, phone.current().getClass());
		ApiServer.Call reg = server.last("user.php/reg");
		// The reg request carries an avatar file part even though the test never picks a picture.
		assertTrue(reg.req().files.containsKey("avatar"));
		assertEquals(0, reg.error());
		AccountManager account = AccountManager.getInstance();
		assertEquals(guest, account.getUid());
		assertEquals("13900000002", account.getPassport());
		assertEquals("新米友", account.getNickname());
		assertEquals("secret1", server.state().userByUid(guest).getString("password"));
	}

	@Test
	public void logInWithPasswordThenLogOut() {
		ApiServer server = Phone.server();
		Phone phone = firstStart();

		phone.click("tv_login");
		phone.type("ed_passport", "13800000001").type("ed_password", "123456").click("tv_login").waitQuiet();
		assertEquals(ProgramMainActivity.class, phone.current().getClass());
		assertEquals("100001", AccountManager.getInstance().getUid());
		assertEquals("小米粒", AccountManager.getInstance().getNickname());

		// Settings are reached through tab 4 ("我" -> 更多), the profile tab.
		phone.start(new Intent(phone.app(), MoreActivity.class));
		phone.click("rl_logout").waitQuiet();
		// Only screens opened after MoreActivity are searched, so an earlier AutoRegisterPage
		// can't satisfy the check.
		assertTrue(phone.opened.subList(phone.opened.indexOf(MoreActivity.class), phone.opened.size()).contains(AutoRegisterPage.class));
		// After logout the app is signed in again, but as a fresh automatic account, registered
		// with reg_type startup.
		assertTrue(AccountManager.getInstance().isLoggedIn());
		assertNotEquals("100001", AccountManager.getInstance().getUid());
		assertEquals("startup", server.last("user.php/reg").param("reg_type"));
	}

	@Test
	public void aProfileChangeWhileLoggedOutIsNotSaved() {
		firstStart();
		AccountManager.getInstance().logout();

		// The nickname set while logged out is dropped, so the getter still returns an empty
		// string.
		AccountManager.getInstance().setNickname("小米粒");
		assertFalse(AccountManager.getInstance().isLoggedIn());
		assertEquals("", AccountManager.getInstance().getNickname());
	}

	@Test
	public void resetPasswordWithSmsCodeLogsInWithTheNewOne() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = firstStart();

		phone.click("tv_login").click("tv_forget");
		phone.type("ed_passport", "13800000001").type("ed_password", "newpass1").click("tv_next").waitQuiet();
		assertEquals(IdentifyingActivity.class, phone.current().getClass());
		assertEquals("3", server.last("user.php/sendsmscode").param("sms_type"));
		// Exactly one code request is expected for the whole reset.
		assertEquals(1, server.count("user.php/sendsmscode"));

		phone.type("et_code", AccountModule.smsCode(server.state(), "13800000001")).click("tv_finish").waitQuiet();
		assertEquals(0, server.last("user.php/findpassword").error());
		assertEquals(ProgramMainActivity.class, phone.current().getClass());
		assertEquals("100001", AccountManager.getInstance().getUid());
		assertEquals("13800000001", AccountManager.getInstance().getPassport());
		// The new password is stored on the existing user, who ends up logged in with it.
		assertEquals("newpass1", server.state().userByUid("100001").getString("password"));
	}

	@Test
	public void registerWithCompanyCode() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = firstStart();

		phone.click("tv_reg").click("ll_login_qiye");
		assertEquals(CompanyCodeActivity.class, phone.current().getClass());
		phone.type("et_code", "MG01").click("tv_next").waitQuiet();
		assertEquals(RegisterActivity.class, phone.current().getClass());
		// Once a valid code is entered, the register screen hides the company entry so a second
		// code can't be given.
		assertEquals(View.GONE, phone.current().findViewById(R.id.ll_login_qiye).getVisibility());

		phone.type("ed_passport", "13900000004").type("ed_password", "secret1").click("tv_register").waitQuiet();
		phone.type("et_code", AccountModule.smsCode(server.state(), "13900000004")).click("tv_finish").waitQuiet();
		phone.type("et_nickname", "企业米友").click("tv_finish").waitQuiet();

		assertEquals(ProgramMainActivity.class, phone.current().getClass());
		assertEquals("MG01", server.last("user.php/reg").param("invite_code"));
		JSONObject user = server.state().userByUid(AccountManager.getInstance().getUid());
		assertEquals("MG01", user.getString("invite_code"));
		// The code travels into the reg request, the stored user and the local account.
		assertEquals("MG01", AccountManager.getInstance().getInviteCode());
	}

	@Test
	public void qqWeiboAndWechatAreNotInstalled() {
		ApiServer server = Phone.server();
		Phone phone = firstStart();

		phone.click("tv_login");
		tapSignInButtons(phone, LoginActivity.class);
		phone.click("tv_to_register");
		tapSignInButtons(phone, RegisterActivity.class);
		// None of the third-party buttons on either screen reaches the server.
		assertEquals(0, server.count("user.php/thirdlogin"));
	}

	/** QQ and Weibo come back at once with the spinner gone; WeChat says to install it. */
	private void tapSignInButtons(Phone phone, Class<?> screen) {
		phone.events();
		phone.click("ll_login_qq");
		// QQ and Weibo must leave no spinner showing after they return.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		phone.click("ll_login_weibo");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		phone.click("ll_login_weixin");
		assertEquals(screen, phone.current().getClass());
		assertTrue(phone.events().contains("toast: 请先安装微信"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void refusalsShowTheAppsMessages() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = firstStart();

		phone.click("tv_reg");
		// A ten-digit number is refused on the phone before any request.
		phone.type("ed_passport", "1390000000").type("ed_password", "secret1").click("tv_register");
		assertTrue(phone.events().contains("toast: 手机号应该是11位数字"));
		phone.type("ed_passport", "13800000001").click("tv_register").waitQuiet();
		assertTrue(phone.events().contains("toast: 该手机号码已注册过"));
		// The already-registered number is refused too, and no SMS code was sent for either
		// attempt.
		assertEquals(0, server.count("user.php/sendsmscode"));

		phone.click("ll_login_qiye").type("et_code", "NONE").click("tv_next").waitQuiet();
		assertTrue(phone.events().contains("toast: 邀请码不存在"));
		phone.click("btn_back");

		phone.type("ed_passport", "13900000003").click("tv_register").waitQuiet();
		String code = AccountModule.smsCode(server.state(), "13900000003");
		// Changing only the first digit keeps the length but always differs, for example 123456
		// becomes 923456 and 923456 becomes 023456.
		phone.type("et_code", (code.charAt(0) == '9' ? "0" : "9") + code.substring(1)).click("tv_finish").waitQuiet();
		assertTrue(phone.events().contains("toast: 验证码不正确"));
		assertEquals(IdentifyingActivity.class, phone.current().getClass());
		phone.click("btn_back").click("tv_to_login");

		// A five-character password is refused locally, so only the 654321 attempt reaches the
		// login endpoint, giving a count of 1.
		phone.type("ed_passport", "13800000001").type("ed_password", "12345").click("tv_login");
		assertTrue(phone.events().contains("toast: 密码长度在6位以上"));
		phone.type("ed_password", "654321").click("tv_login").waitQuiet();
		assertTrue(phone.events().contains("toast: 帐号或密码输入错误！"));
		assertEquals(LoginActivity.class, phone.current().getClass());
		assertEquals(1, server.count("user.php/login"));

		phone.click("tv_forget").type("ed_passport", "13900000009").type("ed_password", "secret1").click("tv_next").waitQuiet();
		assertTrue(phone.events().contains("toast: 该手机没有注册"));
		assertEquals(ResetPasswordActivity.class, phone.current().getClass());
		// None of the refusals signed the phone in as the seeded user 100001.
		assertNotEquals("100001", AccountManager.getInstance().getUid());
	}
}
