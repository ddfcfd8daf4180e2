/*
 * Drives the feedback screen on a signed-in phone and checks both the screen and the fake server's
 * stored state. feedbackAs opens the screen from tab 4 and reads the event log once, so later
 * assertions see only what each test causes. The tests cover a successful send, an empty and then
 * a blank send, and a send that succeeds after a refusal.
 */
package com.dalmetia.ricedonate.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalmetia.ricedonate.SignedIn;
import com.dalmetia.ricedonate.main.page.UserInfoActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import server.ApiServer;

/** Feedback (FeedbackActivity2 from tab 4): the text goes to the server (801); an empty one is not sent. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	static Phone feedbackAs(ApiServer server, String uid) throws Exception {
		Phone phone = SignedIn.start(server, uid);
		phone.click("rl_btn_4").waitQuiet();
		phone.click("rl_list_feedback").waitQuiet();
		// The value is discarded; the read clears the events from start-up and navigation, so
		// later contains checks match only the test's own steps.
		phone.events();
		return phone;
	}

	@Test
	public void feedbackIsSentAndKeptByTheServer() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = feedbackAs(server, "100001");
		assertEquals(FeedbackActivity2.class, phone.current().getClass());

		phone.type("et_input", "希望能按月份查看捐米记录");
		phone.click("tv_send").waitQuiet();
		// The events log records a dialog as its message text followed by its button label.
		assertTrue(phone.events().contains("dialog: 发送成功！ 爱心行动鼓励师小帆会尽快私信回复。 确定"));
		// The seed has no feedback stored, so the first kept entry is at index 0.
		JSONObject kept = server.state().array("feedback").getJSONObject(0);
		assertEquals("100001", kept.getString("uid"));
		assertEquals("希望能按月份查看捐米记录", kept.getString("content"));
		// Pressing the dialog's button ends the feedback screen and returns to UserInfoActivity.
		phone.clickText("确定");
		assertEquals(UserInfoActivity.class, phone.current().getClass());
	}

	@Test
	public void anEmptyTextIsNotSentAndBlanksAreRefused() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = feedbackAs(server, "100001");

		phone.click("tv_send").waitQuiet();
		// With nothing typed, the app never calls the server.
		assertEquals(0, server.count("stuff.php/feedback"));
		phone.type("et_input", "   ");
		phone.click("tv_send").waitQuiet();
		// Spaces alone do reach the server (one call), which refuses them: a failure toast
		// follows, nothing is stored, and the screen stays open.
		assertEquals(1, server.count("stuff.php/feedback"));
		assertTrue(phone.events().contains("toast: 发送失败"));
		assertEquals(0, server.state().array("feedback").length());
		assertEquals(FeedbackActivity2.class, phone.current().getClass());
	}

	@Test
	public void afterARefusedSendTheTextCanBeSentAgain() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = feedbackAs(server, "100001");

		phone.type("et_input", "   ");
		phone.click("tv_send").waitQuiet();
		assertTrue(phone.events().contains("toast: 发送失败"));
		phone.type("et_input", "希望能按月份查看捐米记录");
		phone.click("tv_send").waitQuiet();
		assertTrue(phone.events().contains("dialog: 发送成功！ 爱心行动鼓励师小帆会尽快私信回复。 确定"));
		// Only the second send is kept, which shows the refused blank left nothing behind.
		assertEquals(1, server.state().array("feedback").length());
	}
}
