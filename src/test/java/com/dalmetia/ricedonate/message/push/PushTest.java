/*
 * Feeds the broadcasts of the two push SDKs, XG and Xiaomi, into the app on a simulated phone and
 * checks device registration with the server and the notifications that pushes produce. Helpers
 * build the exact Intents each SDK would broadcast for a registration or a message, and push()
 * builds the JSON payload the server sends. deliver() broadcasts one Intent and waits for the app
 * to settle. Tests then read the server's recorded setdevicepushid calls and push_devices state,
 * the bindings kept in PushBindingStore, and the phone's event log. They also tap notifications to
 * see which screen and pager page open.
 */
package com.dalmetia.ricedonate.message.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.dalmetia.ricedonate.message.page.MessageActivity;
import com.dalmetia.ricedonate.main.page.FeedTest;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import server.ApiServer;
import server.ServerState;

/** Push: the XG and Xiaomi receivers register the phone (1101) and turn pushes into notifications that open the message centre. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/** What the XG push service broadcasts when the phone is registered. */
	static Intent xgRegistered(String token) {
		// Error code 0 marks the registration as successful, and the token extra is the value the
		// app forwards to the server.
		return new Intent(XGPushBaseReceiver.ACTION_FEEDBACK).putExtra(XGPushBaseReceiver.EXTRA_FEEDBACK_TYPE, XGPushBaseReceiver.FEEDBACK_REGISTER)
				.putExtra(XGPushBaseReceiver.EXTRA_ERROR_CODE, 0).putExtra(XGPushBaseReceiver.EXTRA_TOKEN, token);
	}

	/**
	 * A bare XG message broadcast whose content extra carries the push JSON as a string.
	 */
	static Intent xgMessage(String content) {
		return new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).putExtra(XGPushBaseReceiver.EXTRA_CONTENT, content);
	}

	/**
	 * A Xiaomi registration arrives as a command message with COMMAND_REGISTER whose single
	 * argument is the registration id, parcelled into the receiver's message extra.
	 */
	static Intent xmRegistered(String regId) {
		MiPushCommandMessage command = new MiPushCommandMessage();
		command.setCommand(MiPushClient.COMMAND_REGISTER);
		command.setCommandArguments(Collections.singletonList(regId));
		return new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).putExtra(PushMessageReceiver.EXTRA_MESSAGE, command);
	}

	/**
	 * Xiaomi pushes use the same action and extra key as registrations here; only the type of the
	 * parcelled object differs.
	 */
	static Intent xmMessage(String content) {
		MiPushMessage message = new MiPushMessage();
		message.setContent(content);
		return new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).putExtra(PushMessageReceiver.EXTRA_MESSAGE, message);
	}

	/** A push as the server sends it: one item for the user, of a module, with its message. */
	static String push(String uid, int module, long msgId, String title, String body) throws Exception {
		// The inner msg carries the id, a content id derived as "c" plus the id (c11 for 11), and
		// the current time in seconds.
		JSONObject msg = new JSONObject().put("id", msgId).put("title", title).put("body", body).put("url", "")
				.put("message_content_id", "c" + msgId).put("status", 0).put("type", 0).put("time", System.currentTimeMillis() / 1000);
		// The recipient is given as the MD5 of the uid, so a payload built for another uid carries
		// a different hash.
		return new JSONArray().put(new JSONObject().put("uid_md5", ServerState.md5(uid)).put("title", title).put("body", body)
				.put("module", module).put("msg_id", msgId).put("msg", msg)).toString();
	}

	/**
	 * Waiting after the broadcast lets the receiver's work, such as a server call or a
	 * notification, finish before the caller asserts.
	 */
	static void deliver(Phone phone, Intent broadcast) {
		phone.app().sendBroadcast(broadcast);
		phone.waitQuiet();
	}

	static boolean hasNotification(List<String> events, String text) {
		for (String e : events) if (e.startsWith("notification: ") && e.contains(text)) return true;
		return false;
	}

	@Test
	public void bothReceiversRegisterThePhoneAndTheirPushesOpenTheChatAndEventTabs() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = FeedTest.startAs(server, "100001");

		deliver(phone, xgRegistered("xg-token-1"));
		// device_push_info is a JSON array of bindings, and after the XG token alone it holds one
		// entry of type "0".
		JSONArray sent = new JSONArray(server.last("user.php/setdevicepushid").param("device_push_info"));
		assertEquals("xg-token-1", sent.getJSONObject(0).getString("device_push_id"));
		assertEquals("0", sent.getJSONObject(0).getString("device_push_type"));
		assertEquals("xg-token-1", PushBindingStore.getXgUserBind());
		deliver(phone, xmRegistered("xm-reg-1"));
		// Once the Xiaomi id arrives, both bindings are sent together, giving two entries in the
		// request and two stored devices.
		assertEquals(2, new JSONArray(server.last("user.php/setdevicepushid").param("device_push_info")).length());
		assertEquals(2, server.state().array("push_devices").length());
		assertEquals("xm-reg-1", PushBindingStore.getXmUserBind());

		// The app is sent to the background first, since a push received while it is in front
		// raises no notification, as the last test shows.
		phone.home();
		deliver(phone, xgMessage(push("100001", 26, 11, "阿禾", "今天走了一万步")));
		assertTrue(hasNotification(phone.events(), "阿禾 / 今天走了一万步"));
		phone.tapNotification("今天走了一万步").waitQuiet();
		assertEquals(MessageActivity.class, phone.current().getClass());
		// A module 26 push opens the message centre on pager page 2, while the module 27 push
		// below opens page 1.
		assertEquals(2, ((ViewPager) phone.find("viewpager")).getCurrentItem());
		assertEquals("100001", server.last("mymsg.php/personallist").param("uid"));

		phone.home();
		deliver(phone, xmMessage(push("100001", 27, 12, "麦穗", "评论了你的树洞")));
		assertTrue(hasNotification(phone.events(), "麦穗 / 评论了你的树洞"));
		phone.tapNotification("评论了你的树洞").waitQuiet();
		assertEquals(MessageActivity.class, phone.current().getClass());
		assertEquals(1, ((ViewPager) phone.find("viewpager")).getCurrentItem());
	}

	@Test
	public void aRiceKnowPushShowsItsOwnTitleAndText() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = FeedTest.startAs(server, "100001");

		phone.home();
		// The notification shows the pushed title and body joined by " / ", as the message-module
		// pushes do.
		deliver(phone, xgMessage(push("100001", 25, 31, "今日米知", "稻谷要晒几天")));
		assertTrue(hasNotification(phone.events(), "今日米知 / 稻谷要晒几天"));
	}

	@Test
	public void pushesForOthersRepeatsAndChatsWhileTheAppIsInFrontShowNothingAndARefusedIdIsNotKept() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = FeedTest.startAs(server, "100001");

		// Each delivery covers one case: the app in front, a push for another uid, and msg_id 23
		// sent twice through different SDKs, so a repeat is caught across receivers.
		deliver(phone, xgMessage(push("100001", 26, 21, "阿禾", "在前台不提醒")));
		deliver(phone, xgMessage(push("95001", 27, 22, "早起的鸟", "别人的消息")));
		phone.home();
		deliver(phone, xgMessage(push("100001", 27, 23, "麦穗", "第一次")));
		deliver(phone, xmMessage(push("100001", 27, 23, "麦穗", "同一条又来了")));
		// The log is read once after all four deliveries, and every check below uses that same
		// list.
		List<String> events = phone.events();
		assertFalse(hasNotification(events, "在前台不提醒"));
		assertFalse(hasNotification(events, "别人的消息"));
		assertTrue(hasNotification(events, "第一次"));
		assertFalse(hasNotification(events, "同一条又来了"));

		// The next setdevicepushid call fails with 1001, so the new token is not kept locally and
		// the server stores no device.
		server.failNext("user.php/setdevicepushid", 1001);
		deliver(phone, xgRegistered("xg-token-2"));
		assertEquals("", PushBindingStore.getXgUserBind());
		assertEquals(0, server.state().array("push_devices").length());
	}
}
