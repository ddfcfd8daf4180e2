/*
 * Walks the settings screens reached from tab 4 on a simulated phone: the update check and
 * download, the push switches, and editing the contact address. tabFourAs is the shared starting
 * point, also used by other tests. Each test clicks through by view id and asserts the current
 * activity, the fake server's recorded calls and state, and the toasts and dialogs in the phone's
 * event log.
 */
package com.dalmetia.ricedonate.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import com.dalmetia.ricedonate.SignedIn;
import com.dalmetia.ricedonate.framework.storage.path.AppInitializer;
import com.dalmetia.ricedonate.framework.update.UpdateChecker;
import com.dalmetia.ricedonate.more.page.PushSettingActivity;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import server.ApiServer;

/** Settings (more.MoreActivity from tab 4): the update check (802), push switches, and the contact address (301/302). */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	/** A user who signed in before starts the app and opens tab 4. */
	public static Phone tabFourAs(ApiServer server, String uid) throws Exception {
		// SignedIn.start brings up a user with an earlier sign-in, the tab 4 button is tapped, and
		// the event log is read and dropped before returning.
		Phone phone = SignedIn.start(server, uid);
		phone.click("rl_btn_4").waitQuiet();
		phone.events();
		return phone;
	}

	/**
	 * Reports whether a view with the id can be found, treating the IllegalStateException that
	 * find throws as not shown.
	 */
	static boolean shows(Phone phone, String id) {
		try {
			return phone.find(id) != null;
		} catch (IllegalStateException e) {
			return false;
		}
	}

	@Test
	public void theUpdateCheckOffersTheNewVersionAndDownloadsItOrSaysThereIsNone() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = tabFourAs(server, "100001");
		phone.click("rl_list_more").waitQuiet();
		assertEquals(MoreActivity.class, phone.current().getClass());

		phone.click("rl_update").waitQuiet();
		// The check sends the installed version, and against the seeded server state it ends in
		// the no-newer-version toast.
		assertEquals("1", server.last("stuff.php/updateapk").param("version"));
		assertTrue(phone.events().contains("toast: 已是最新版本"));

		// Raising the server's version to 2 makes the next check offer an update, shown as a
		// dialog with the release notes and two buttons.
		server.state().object("app_update").put("version", 2);
		phone.click("rl_update").waitQuiet();
		List<String> events = phone.events();
		assertTrue(events.toString(), events.contains("dialog: 米公益 1.1 新增米聊聊提醒，修复了一些问题 不理你 更新"));
		phone.clickText("更新").waitQuiet();
		// The download is recorded as a server call, and its reply's data field is the byte size
		// served, 204800 here.
		ApiServer.Call download = server.last("/apk/RiceDonate-1.1.apk/");
		assertEquals(204800, download.reply().getInt("data"));
		assertTrue(phone.events().contains("dialog: 正在下载更新 取消"));
		// The app installs only an apk signed like itself; the phone cannot vouch for this one, so it is thrown away.
		assertFalse(new File(AppInitializer.getApkDir(), "RiceDonate.apk").exists());
		assertFalse(phone.events().toString().contains("intent: android.intent.action.VIEW"));
		// Although the file is gone, the checker still reports a newer version, so the offer
		// remains.
		assertTrue(UpdateChecker.hasNewVersion());
	}

	@Test
	public void pushSwitchesAreKeptAndShownAgain() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = tabFourAs(server, "100001");
		phone.click("rl_list_more").waitQuiet();
		phone.click("rl_pushmsg").waitQuiet();
		assertEquals(PushSettingActivity.class, phone.current().getClass());
		assertTrue(((CheckBox) phone.find("cb_pushchat")).isChecked());
		// Chat is turned off through its row and inner through its checkbox directly, and the
		// preferences below confirm both ways change the stored value.
		phone.click("rl_pushchat").click("cb_pushinner");
		phone.back();
		// Only the two switches touched change, and the question switch stays on.
		assertFalse(PushPreferences.isPushChat());
		assertFalse(PushPreferences.isPushInner());
		assertTrue(PushPreferences.isPushKnown());

		// Reopening the screen shows the checkboxes from the saved values, including the untouched
		// move switch, which is still on.
		phone.click("rl_pushmsg").waitQuiet();
		assertFalse(((CheckBox) phone.find("cb_pushchat")).isChecked());
		assertFalse(((CheckBox) phone.find("cb_pushinner")).isChecked());
		assertTrue(((CheckBox) phone.find("cb_pushmove")).isChecked());
	}

	@Test
	public void theContactAddressIsReadFromTheServerChangedAndReadBackAndAMissingNameIsRefused() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = tabFourAs(server, "100001");
		// Reaches the address form through the self entry and then the top-right button of the
		// page it opens.
		phone.click("ll_self").waitQuiet();
		phone.click("btn_top_right").waitQuiet();
		phone.click("rl_address").waitQuiet();
		assertEquals(ContactAddressActivity.class, phone.current().getClass());
		// The form is filled from the contact the server holds for this user, name and birth date
		// included.
		assertEquals("王小米", ((TextView) phone.find("et_name")).getText().toString());
		assertEquals("1990-06-15", ((TextView) phone.find("tv_birth")).getText().toString());

		phone.type("et_address", "上海市徐汇区稻花路8号").type("et_zip_code", "200030");
		phone.click("btn_text").waitQuiet();
		assertTrue(phone.events().contains("toast: 保存成功"));
		// The server's contacts record for the uid now holds the new address while the birth date
		// is unchanged.
		JSONObject kept = server.state().find("contacts", "uid", "100001");
		assertEquals("上海市徐汇区稻花路8号", kept.getString("contact_addr"));
		assertEquals("1990-06-15", kept.getString("birth"));

		phone.click("rl_address").waitQuiet();
		assertEquals("上海市徐汇区稻花路8号", ((TextView) phone.find("et_address")).getText().toString());
		// With the name cleared, saving fails with the network error toast, the form stays open,
		// and the stored name is left as it was.
		phone.type("et_name", "");
		phone.click("btn_text").waitQuiet();
		assertTrue(phone.events().contains("toast: 网络连接失败，请检查网络"));
		assertEquals(ContactAddressActivity.class, phone.current().getClass());
		assertEquals("王小米", server.state().find("contacts", "uid", "100001").getString("contact_name"));
	}
}
