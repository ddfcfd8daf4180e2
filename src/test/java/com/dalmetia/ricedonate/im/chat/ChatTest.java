/*
 * Exercises private chat threads against the in-process ApiServer. openThread reaches a thread
 * through the message centre for a given user and nickname, so the same server state can be viewed
 * from both sides of a conversation. The tests cover loading history, refusing a whitespace-only
 * text, sending a camera photo through the upload preview, and dropping a gallery pick. They also
 * cover encoding emoji on the first send and on resend, the resend button after a forced HTTP 500,
 * and the limit on messages to a stranger.
 */
package com.dalmetia.ricedonate.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.dalmetia.ricedonate.im.chat.UploadingImage.UploadActivity;
import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.main.page.FeedTest;
import com.dalmetia.ricedonate.message.page.MessageCentreTest;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import server.ApiServer;

/** Private chat: history (1501), sending a text (1502), a picture (UploadActivity, multipart upload). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/** The user opens the thread with nickname from the message centre. */
	private static Phone openThread(ApiServer server, String uid, String nickname) throws Exception {
		// The centre opens already signed in as uid. The tab and the thread are then found by
		// their visible text, so a changed label breaks every test here.
		Phone phone = MessageCentreTest.openCentreAs(server, uid);
		phone.clickText("私信").waitQuiet();
		phone.clickText(nickname).waitQuiet();
		// The returned events are discarded before the test body reads the log.
		phone.events();
		return phone;
	}

	@Test
	public void chatLoadsItsHistorySendsATextButNoBlankOneAndTheOtherUserSeesIt() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = openThread(server, "100001", "阿禾");
		assertEquals(ChatPage.class, phone.current().getClass());
		// For user 100001 the thread with this nickname belongs to user 100201, as the history
		// request's other_uid shows.
		assertEquals("100201", server.last("mymsg.php/personaldetail").param("other_uid"));
		assertTrue(phone.dump().contains("tv_content1 TextView \"今天走了一万步\""));

		// The input is three spaces only, and the call count staying at zero shows that the blank
		// text never reached the server.
		phone.type("edit_input", "   ").click("tv_send").waitQuiet();
		assertEquals(0, server.count("mymsg.php/sendpersonal"));

		phone.type("edit_input", "明天一起走").click("tv_send").waitQuiet();
		assertEquals("明天一起走", server.last("mymsg.php/sendpersonal").param("content"));
		// The sender sees the text as tv_content2, while the receiver below sees it as
		// tv_content1, so the two checks tell sent messages from received ones.
		assertTrue(phone.dump().contains("tv_content2 TextView \"明天一起走\""));

		// Same server state, viewed as the receiver: the text just sent shows up in this user's
		// thread.
		Phone other = openThread(server, "100201", "小米粒");
		assertEquals(ChatPage.class, other.current().getClass());
		assertTrue(other.dump().contains("tv_content1 TextView \"明天一起走\""));
	}

	@Test
	public void sendsAPhotoFromTheCameraAndShowsItInTheThread() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = openThread(server, "100001", "阿禾");
		phone.click("iv_send_pic").clickText("拍照").waitQuiet();
		// A simulated 800x600 capture lands on the upload preview instead of being sent at once.
		phone.takePhoto(800, 600).waitQuiet();
		assertEquals(UploadActivity.class, phone.current().getClass());

		phone.click("rl_send").waitQuiet();
		assertEquals(ChatPage.class, phone.current().getClass());
		ApiServer.Call upload = server.last("mymsg.php/sendpersonal");
		assertTrue(upload.req().files.containsKey("img"));
		// The message just sent is the last entry of the reply's rs array. Its type and thumbnail
		// width come from the server's reply, not from the UI.
		JSONArray rs = upload.reply().getJSONObject("data").getJSONArray("rs");
		JSONObject sent = rs.getJSONObject(rs.length() - 1);
		assertEquals(4, sent.getInt("type"));
		assertEquals(200, sent.getJSONObject("img").getJSONObject("thumbnail").getInt("width"));
		assertTrue(MessageCentreTest.shows(phone, "riv_send_pic"));
	}

	@Test
	public void aGalleryPickItCannotResolveClosesThePreviewWithoutSending() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = openThread(server, "100001", "阿禾");
		File picture = new File(phone.app().getCacheDir(), "gallery.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The answer for the pick intent is registered before the tap. The returned file URI is
		// one the chat cannot resolve, so the thread stays open and nothing is sent.
		phone.answerOutside(Intent.ACTION_PICK, new Intent().setData(Uri.fromFile(picture)));
		phone.click("iv_send_pic").clickText("从相册选择").waitQuiet();
		assertEquals(ChatPage.class, phone.current().getClass());
		assertEquals(0, server.count("mymsg.php/sendpersonal"));
	}

	@Test
	public void resendingAFailedTextEncodesItsEmojiAsTheFirstSendDoes() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = openThread(server, "100001", "阿禾");
		server.failNextHttp("mymsg.php/sendpersonal", 500);
		// The text ends in the surrogate pair for U+1F600. Both the first send and the resend must
		// carry it as [e]1f600[/e].
		phone.type("edit_input", "在吗\uD83D\uDE00").click("tv_send").waitQuiet();
		assertEquals("在吗[e]1f600[/e]", server.last("mymsg.php/sendpersonal").param("content"));
		phone.click("iv_resend2").clickText("重新发送").waitQuiet();
		assertEquals("在吗[e]1f600[/e]", server.last("mymsg.php/sendpersonal").param("content"));
	}

	@Test
	public void failedSendOffersResend_aStrangerGetsAFewMessagesOnly() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = openThread(server, "100001", "阿禾");
		// The forced 500 hits the first send only; the resend after it succeeds and carries the
		// same content.
		server.failNextHttp("mymsg.php/sendpersonal", 500);
		phone.type("edit_input", "在吗").click("tv_send").waitQuiet();
		assertTrue(phone.events().contains("toast: 网络连接失败，请检查网络"));
		phone.click("iv_resend2").clickText("重新发送").waitQuiet();
		assertEquals("在吗", server.last("mymsg.php/sendpersonal").param("content"));
		// After a successful resend, the resend icon is no longer shown.
		assertFalse(MessageCentreTest.shows(phone, "iv_resend2"));

		Phone stranger = FeedTest.startAs(server, "100202");
		stranger.click("rl_btn_3").waitQuiet();
		stranger.clickText("知道了").click("av_head").waitQuiet();
		assertEquals(UserMainActivity.class, stranger.current().getClass());
		stranger.click("btn_top_right").waitQuiet();
		assertEquals(ChatPage.class, stranger.current().getClass());
		// A stranger can send these three texts, and none of them gets a resend icon. The fourth
		// text is refused with the server's frequency message and is left with a resend icon.
		for (String text : new String[] {"你好", "我也在捐米", "一起吗"}) {
			stranger.type("edit_input", text).click("tv_send").waitQuiet();
		}
		assertFalse(MessageCentreTest.shows(stranger, "iv_resend2"));
		stranger.type("edit_input", "回我一下").click("tv_send").waitQuiet();
		assertTrue(stranger.events().contains("toast: 对陌生人私信过于频繁，发送失败"));
		assertTrue(MessageCentreTest.shows(stranger, "iv_resend2"));
	}
}
