/*
 * Tests the family-call screen of tab 2: picking a contact from the phone book, calling it, and
 * earning rice once the call returns to the app. It also checks contacts saved by an older page
 * and the server's weekly limit. openChat does the sign-in steps itself instead of using SignedIn,
 * because it takes a Phone the test has already prepared with a contact or saved prefs before
 * launch.
 */
package com.dalmetia.ricedonate.fetchrice.ricechat2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.account.UserAccount;
import com.dalmetia.ricedonate.framework.storage.PrefsStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import device.Phone;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class RiceChatTest {

	@Test
	public void addAContactFromThePhoneBookCallAndGetTheRice() throws Exception {
		ApiServer server = Phone.server();
		// The number is stored with a country prefix, spaces and dashes, yet the CALL intent below
		// carries 13800138000, so the app strips the prefix and the separators.
		Phone phone = new Phone().addContact("妈妈", "+86 138-0013-8000");
		openChat(server, phone);
		assertEquals("本周已打 0/6 次电话", text(phone, "tv_call_times"));
		assertEquals("累计拨打 2 次电话", text(phone, "tv_total"));

		phone.click("rl_bg");
		// Clicking fires a contacts PICK intent, which pickContact then answers with the named
		// contact.
		assertTrue(phone.events().contains("intent: android.intent.action.PICK content://com.android.contacts/contacts"));
		phone.pickContact("妈妈").waitQuiet();
		assertEquals("妈妈", text(phone, "tv_user_name"));
		assertEquals("已有 1 个联系人", text(phone, "tv_contact_num"));
		phone.clickText("知道了").waitQuiet();

		phone.click("rl_call_btn").clickText("呼叫");
		List<String> events = phone.events();
		assertTrue(events.toString(), events.contains("intent: android.intent.action.CALL tel:13800138000"));
		// No reward request goes out while the call is in progress; the request is sent only when
		// back returns to the app.
		assertEquals(0, server.count("gain.php/chat"));
		phone.back().waitQuiet();
		assertEquals("100001", server.last("gain.php/chat").param("uid"));
		assertTrue(phone.events().contains("toast: 获得 250粒米"));
		assertEquals("本周已打 1/6 次电话", text(phone, "tv_call_times"));
		assertEquals("本周已联系 1 次", text(phone, "tv_week_times"));
		// The balance is 520 plus the 250 from the toast, which gives 770.
		assertEquals(770, server.state().userByUid("100001").getInt("rice"));

		phone.back().waitQuiet();
		// Back on tab 2, the chat entry counts the call.
		assertEquals("已打 1 次电话", text(phone, "tv_chat"));
	}

	@Test
	public void oldContactsCarryOverAndTheWeeksLimitGetsTheServersRefusal() throws Exception {
		ApiServer server = Phone.server();
		JSONArray calls = server.state().db.getJSONObject("phone_calls").getJSONArray("calls");
		// Six calls stamped now, now minus 1 second, and so on, all fall in the current week and
		// fill its 6-call count; the offset keeps each timestamp distinct.
		for (int i = 0; i < 6; i++) calls.put(new JSONObject().put("uid", "100001").put("time", System.currentTimeMillis() / 1000 - i));
		Phone phone = new Phone();
		// Saved by the older chat page: six slots, the first two empty.
		JSONArray old = new JSONArray();
		// The older format holds six slots of name and number, with empty strings marking a free
		// slot.
		for (String[] c : new String[][] {{"", ""}, {"", ""}, {"爸爸", "13900139000"}, {"", ""}, {"", ""}, {"", ""}}) {
			old.put(new JSONObject().put("name", c[0]).put("phone_number", c[1]).put("state", 0).put("last_phone_time", 0));
		}
		// Saved before launch so the chat page finds the old list when it opens.
		new PrefsStore(phone.app()).put("contact_save", old.toString());
		openChat(server, phone);
		// Only the one filled slot becomes a contact, so the empty slots are dropped when the old
		// list is read.
		assertEquals("爸爸", text(phone, "tv_user_name"));
		assertEquals("已有 1 个联系人", text(phone, "tv_contact_num"));
		// With six calls already made this week, the weekly counter shows a different message
		// instead of the usual n/6 form.
		assertEquals("不止 6 个电话，更有满满的爱", text(phone, "tv_call_times"));

		phone.click("rl_call_btn").clickText("呼叫").back().waitQuiet();
		// The reward request still goes out after the call, and the server refuses it with 9002,
		// leaving the balance at 520.
		assertEquals(9002, server.last("gain.php/chat").error());
		assertTrue(phone.events().contains("toast: 本周已达到获米上限"));
		assertEquals(520, server.state().userByUid("100001").getInt("rice"));
	}

	static void openChat(ApiServer server, Phone phone) throws Exception {
		AccountManager.getInstance().saveAccount(UserAccount.fromJson(server.state().userJson(server.state().userByUid("100001"))));
		new PrefsStore(phone.app()).put("guide_already", "1");
		phone.launch().waitQuiet();
		phone.click("rl_btn_2").waitQuiet();
		phone.click("rl_chat").waitQuiet();
		assertEquals(RiceChatActivity.class, phone.current().getClass());
	}

	static String text(Phone phone, String id) {
		return ((TextView) phone.find(id)).getText().toString();
	}
}
