package com.dalmetia.ricedonate.self.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.login.IdentifyingActivity;
import com.dalmetia.ricedonate.main.page.MyPageTest;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import server.AccountModule;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

	/** Tab 4, my own page, its edit button. */
	static Phone openEditor(ApiServer server) throws Exception {
		Phone phone = MyPageTest.openMyPage(server);
		phone.click("ll_self").waitQuiet();
		phone.click("btn_top_right").waitQuiet();
		assertEquals(EditSelfInfoActivity.class, phone.current().getClass());
		return phone;
	}

	private static String text(Phone phone, String id) {
		return ((TextView) phone.find(id)).getText().toString();
	}

	@Test
	public void changeNicknameGenderAndPassword() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = openEditor(server);
		JSONObject me = server.state().userByUid("100001");

		phone.click("rl_nickname").waitQuiet();
		assertEquals("小米粒", text(phone, "et_edit"));
		phone.type("et_edit", "米饭团").click("btn_text").waitQuiet();
		assertEquals(EditSelfInfoActivity.class, phone.current().getClass());
		assertEquals("米饭团", text(phone, "tv_nickname"));
		assertEquals("米饭团", me.getString("nickname"));
		assertEquals("米饭团", AccountManager.getInstance().getNickname());

		phone.click("rl_gender").waitQuiet();
		assertEquals(ModifyGenderActivity.class, phone.current().getClass());
		phone.clickText("男").click("btn_text").waitQuiet();
		assertTrue(phone.events().contains("toast: 修改成功"));
		assertEquals(1, me.getInt("sex"));
		assertEquals(1, AccountManager.getInstance().getSex());
		phone.back().waitQuiet();

		phone.click("rl_password").waitQuiet();
		phone.type("et_oldpwd", "123456").type("et_newpwd", "abc12345").type("et_confirmpwd", "abc12345");
		phone.click("btn_text").waitQuiet();
		assertEquals(EditSelfInfoActivity.class, phone.current().getClass());
		assertEquals("abc12345", me.getString("password"));
	}

	@Test
	public void changeAvatarPickedFromTheGalleryAndCropped() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = openEditor(server);

		// a picture in the phone's gallery, which the user picks there
		Bitmap picture = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		File file = new File(phone.app().getCacheDir(), "gallery.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		phone.answerOutside(Intent.ACTION_PICK, new Intent().setData(Uri.fromFile(file)));

		phone.click("rl_head").clickText("从相册选择").waitQuiet();
		assertEquals(CropAvatarActivity.class, phone.current().getClass());
		phone.click("btn_submit_avater").waitQuiet();

		assertEquals(EditSelfInfoActivity.class, phone.current().getClass());
		ApiServer.Call upload = server.last("user.php/modifyavatar");
		byte[] sent = upload.req().files.get("avatar").bytes();
		Bitmap avatar = BitmapFactory.decodeByteArray(sent, 0, sent.length);
		assertEquals(avatar.getWidth(), avatar.getHeight());
		String url = upload.reply().getJSONObject("data").getString("avatar");
		assertEquals(url, server.state().userByUid("100001").getString("avatar"));
		assertEquals(url, AccountManager.getInstance().getAvatar());
	}

	@Test
	public void bindACompanyCodeAfterAnUnknownOne() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = openEditor(server);

		phone.click("rl_company_code").waitQuiet();
		phone.type("et_edit", "NONE").click("btn_text").waitQuiet();
		assertTrue(phone.events().contains("toast: 邀请码不存在"));
		assertEquals(BindCompanyCodeActivity.class, phone.current().getClass());

		phone.type("et_edit", "MG01").click("btn_text").waitQuiet();
		assertTrue(phone.events().contains("toast: 绑定成功"));
		assertEquals(EditSelfInfoActivity.class, phone.current().getClass());
		assertEquals("已验证", text(phone, "tv_company_code"));
		assertEquals("MG01", server.state().userByUid("100001").getString("invite_code"));
	}

	@Test
	public void changeThePhoneAfterAWrongSmsCode() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = openEditor(server);

		phone.click("rl_account").waitQuiet();
		phone.type("et_account", "13900000005").click("btn_text").waitQuiet();
		assertEquals(IdentifyingActivity.class, phone.current().getClass());
		String code = AccountModule.smsCode(server.state(), "13900000005");
		phone.type("et_code", (code.charAt(0) == '9' ? "0" : "9") + code.substring(1)).click("tv_finish").waitQuiet();
		assertTrue(phone.events().contains("toast: 验证码不正确"));

		phone.type("et_code", code).click("tv_finish").waitQuiet();
		assertEquals(EditSelfInfoActivity.class, phone.current().getClass());
		assertEquals("139****0005", text(phone, "tv_account"));
		JSONObject me = server.state().userByUid("100001");
		assertEquals("13900000005", me.getString("passport"));
		assertEquals("123456", me.getString("password"));
	}

	@Test
	public void emptyOrLongNicknamesAndAWrongOldPasswordAreRefused() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = openEditor(server);

		phone.click("rl_nickname").waitQuiet();
		phone.type("et_edit", "  ").click("btn_text").waitQuiet();
		assertEquals(ModifyNickActivity.class, phone.current().getClass());
		assertEquals(0, server.count("user.php/modifynickname"));

		phone.type("et_edit", "一二三四五六七八九").click("btn_text").waitQuiet();
		assertTrue(phone.events().contains("toast: 昵称不能超过8个字"));
		assertEquals(ModifyNickActivity.class, phone.current().getClass());
		assertEquals("小米粒", server.state().userByUid("100001").getString("nickname"));
		phone.back().waitQuiet();

		phone.click("rl_password").waitQuiet();
		phone.type("et_oldpwd", "000000").type("et_newpwd", "abc12345").type("et_confirmpwd", "abc12345");
		phone.click("btn_text").waitQuiet();
		assertTrue(phone.events().contains("toast: 原密码输入错误"));
		assertEquals(ModifyPasswordActivity.class, phone.current().getClass());

		phone.type("et_oldpwd", "123456").type("et_confirmpwd", "abc12346").click("btn_text").waitQuiet();
		assertTrue(phone.events().contains("toast: 两次新密码输入不一致"));
		assertEquals(1, server.count("user.php/modifypassword"));
		assertEquals("123456", server.state().userByUid("100001").getString("password"));
	}
}
