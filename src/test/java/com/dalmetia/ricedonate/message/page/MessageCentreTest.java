/*
 * Tests the message centre, reached from tab 4, with the project-news, private-message and notice
 * tabs and their unread dots. openCentreAs gives every test the same starting point.
 * otherUserWrites posts a private message straight to the server, as another user's phone would,
 * so a new message can arrive while the app is running. shows reports whether a view can be found
 * at all. The first test follows the dots as items are read, a thread is deleted and a new message
 * arrives. The second covers a failed list load and a failed delete. The third opens a
 * project-news item on its project's web page.
 */
package com.dalmetia.ricedonate.message.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.dalmetia.ricedonate.SignedIn;
import com.dalmetia.ricedonate.im.chat.ChatPage;
import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.web.ProgramDetailWebPage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import server.ApiServer;

/** The message centre: project news (901/903, 13 opens one on its project's page), private-message threads (1503/1504/1507), notices (1505/1506), unread dots (1402/1403). */
@RunWith(RobolectricTestRunner.class)
public class MessageCentreTest {

	/** A user who signed in before starts the app and opens the message centre from tab 4. */
	public static Phone openCentreAs(ApiServer server, String uid) throws Exception {
		Phone phone = SignedIn.start(server, uid);
		phone.click("rl_btn_4").waitQuiet();
		// The centre is opened from a row on tab 4.
		phone.click("rl_list_message").waitQuiet();
		// Called only for its effect on the event log; the returned events are dropped.
		phone.events();
		return phone;
	}

	/** Another user's phone sends a private message (1502). */
	public static void otherUserWrites(ApiServer server, String from, String to, String text) throws Exception {
		// Bypasses the app and the Phone entirely; the request goes straight to the server's HTTP
		// address.
		HttpURLConnection c = (HttpURLConnection) new URL(server.address() + ApiServer.BASE_PATH + "mymsg.php?type=sendpersonal").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// Only the message text is URL-encoded; the uids are passed as they are.
			out.write(("from_uid=" + from + "&to_uid=" + to + "&content=" + URLEncoder.encode(text, "UTF-8")).getBytes("UTF-8"));
		}
		// The response code must be 200; the input stream is then closed to finish the exchange.
		assertEquals(200, c.getResponseCode());
		c.getInputStream().close();
	}

	public static boolean shows(Phone phone, String id) {
		try {
			// This checks only that the view exists, not that it is visible.
			return phone.find(id) != null;
		} catch (IllegalStateException e) {
			// find signals a missing view by throwing IllegalStateException, which this turns into
			// false.
			return false;
		}
	}

	@Test
	public void centreListsNewsThreadsAndNoticesMarksThemReadDeletesAThreadAndTheDotsFollow() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = openCentreAs(server, "100001");
		assertEquals(MessageActivity.class, phone.current().getClass());
		// Both unread dots show when the centre first opens.
		assertTrue(shows(phone, "iv_unread2"));
		assertTrue(shows(phone, "iv_unread3"));
		phone.clickText("米公益三周年，感谢一路同行").waitQuiet();
		// Tapping a news item marks it read by its message_id.
		assertEquals("1", server.last("message.php/updatetoread").param("message_id"));

		phone.clickText("私信").waitQuiet();
		assertEquals("100001", server.last("mymsg.php/personallist").param("uid"));
		assertTrue(phone.dump().contains("\"今天走了一万步\""));
		assertTrue(shows(phone, "iv_unread"));
		// Inside the private tab the per-thread dot shows, and the tab's own dot, iv_unread3, goes
		// away.
		assertFalse(shows(phone, "iv_unread3"));

		phone.clickText("阿禾").waitQuiet();
		// Opening a thread clears its new-message mark on the server before the chat screen
		// appears.
		assertEquals("1", server.last("mymsg.php/cleannewmsg").param("msg_personal_id"));
		assertEquals(ChatPage.class, phone.current().getClass());
		phone.back().waitQuiet();
		assertEquals(MessageActivity.class, phone.current().getClass());
		// After the thread is read, its dot is gone on return.
		assertFalse(shows(phone, "iv_unread"));

		// A long press opens the menu, and "删除" deletes the thread.
		phone.longClickText("麦穗").clickText("删除").waitQuiet();
		assertEquals("3", server.last("mymsg.php/deletepersonal").param("msg_personal_id"));
		assertTrue(phone.events().contains("toast: 删除成功"));
		assertFalse(phone.dump().contains("\"麦穗\""));

		phone.clickText("通知").waitQuiet();
		assertTrue(phone.dump().contains("\"你有新的赞\""));
		// Opening the notices tab clears its dot, iv_unread2.
		assertFalse(shows(phone, "iv_unread2"));
		phone.clickText("关注了你").waitQuiet();
		// Tapping a follow notice marks it read and opens the follower's user page.
		assertEquals("1", server.last("mymsg.php/tageventtoread").param("msg_event_id"));
		assertEquals(UserMainActivity.class, phone.current().getClass());

		otherUserWrites(server, "100202", "100001", "周末见");
		phone.back().waitQuiet();
		// The message sent while the user page was open brings back the private tab's dot on
		// return.
		assertTrue(shows(phone, "iv_unread3"));
		phone.clickText("私信").waitQuiet();
		assertTrue(phone.dump().contains("\"周末见\""));
		assertTrue(shows(phone, "iv_unread"));
		assertFalse(shows(phone, "iv_unread3"));
	}

	@Test
	public void failedListShowsRetry_failedDeleteKeepsTheThread() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = openCentreAs(server, "100001");
		// Only the next list request fails, with HTTP 500; the retry gets a normal reply.
		server.failNextHttp("mymsg.php/personallist", 500);
		phone.clickText("私信").waitQuiet();
		assertTrue(phone.events().contains("toast: 网络连接失败，请检查网络"));
		phone.click("tv_click_try_again_error").waitQuiet();
		assertTrue(phone.dump().contains("\"麦穗\""));

		// Only the next delete fails, with code 1; the thread must stay on screen.
		server.failNext("mymsg.php/deletepersonal", 1);
		phone.longClickText("麦穗").clickText("删除").waitQuiet();
		assertTrue(phone.events().contains("toast: 删除失败"));
		assertTrue(phone.dump().contains("\"麦穗\""));
		// The root view stays visible after the failed delete.
		assertEquals(View.VISIBLE, phone.find("ll_root").getVisibility());
	}

	@Test
	public void projectNewsLoadsItsDynamicAndOpensItsPage() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = openCentreAs(server, "100001");
		phone.clickText("你捐助的山区孩子的营养午餐有新进展").waitQuiet();
		ApiServer.Call detail = server.last("project.php/recentdetail");
		// The news item is loaded by its dynamic_id through recentdetail.
		assertEquals("123", detail.param("dynamic_id"));
		assertEquals(523, detail.reply().getJSONObject("data").getInt("web_id"));
		assertFalse(phone.events().contains("toast: 请求失败，请刷新重试"));
		assertEquals(ProgramDetailWebPage.class, phone.current().getClass());
		// The web page loads exactly the url from the recentdetail reply.
		assertEquals(detail.reply().getJSONObject("data").getString("url"), shadowOf((WebView) phone.find("webview")).getLastLoadedUrl());
		// Opening the project's page also requests the comment dot for that project.
		assertEquals("1", server.last("dot.php/projectcommentdot").param("project_id"));
	}
}
