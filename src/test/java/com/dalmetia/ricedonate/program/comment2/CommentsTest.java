/*
 * Exercises project and feed-post comments on a simulated phone: reading the count and list,
 * posting, replying, paging, and the refusals for blank input, guests and failed loads. Tests open
 * the comment page from a project detail or a feed post, then type and tap by view id. They check
 * the page title count, the view dump, the fake server's recorded calls and its project_comments
 * state. Going back and reopening a page is how they confirm a post is stored and shown again.
 */
package com.dalmetia.ricedonate.program.comment2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.main.page.FeedTest;
import com.dalmetia.ricedonate.program.TabOne;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

	/**
	 * The page title carries the count of comments or replies, such as "2 条讨论".
	 */
	private static String title(Phone phone) {
		return ((TextView) phone.find("title")).getText().toString();
	}

	/**
	 * Searches the view dump for the text wrapped in quotes, so it matches a whole shown text
	 * rather than part of one.
	 */
	private static boolean shows(Phone phone, String text) {
		return phone.dump().contains("\"" + text + "\"");
	}

	@Test
	public void readPostAndReplyToComments() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = TabOne.openFirstProject(server);
		phone.click("iv_comment").waitQuiet();
		assertEquals(CommentPage2.class, phone.current().getClass());
		assertEquals("2 条讨论", title(phone));
		// The seeded comment ends in an emoji written as a surrogate pair, and it must be shown as
		// that character.
		assertTrue(shows(phone, "希望孩子们都能吃得饱饱的\uD83D\uDE0A"));

		phone.type("edit_input", "好棒的项目\uD83D\uDC4D").click("tv_send").waitQuiet();
		assertTrue(phone.events().contains("toast: 发送成功"));
		// Emoji are sent in a bracketed form holding the code point in hex, and the reopened page
		// shows the character again.
		assertEquals("好棒的项目[e]1f44d[/e]", server.last("comment.php/add").param("content"));

		phone.back().waitQuiet();
		phone.click("iv_comment").waitQuiet();
		// Reopening shows three: the two seeded comments and the new one.
		assertEquals("3 条讨论", title(phone));
		assertTrue(shows(phone, "好棒的项目\uD83D\uDC4D"));

		// The replies of 阿禾's comment, and a reply to it.
		phone.click("rl_reply").waitQuiet();
		// The reply screen loads the detail of comment 1, and a reply sent from it carries
		// reply_id 1 and is stored with reply_to 1.
		assertEquals(CommentReplyActivity.class, phone.current().getClass());
		assertEquals("1", server.last("comment.php/detail").param("comment_id"));
		assertEquals("1 条回复", title(phone));
		phone.type("edit_input", "谢谢你们").click("tv_send").waitQuiet();
		assertTrue(phone.events().contains("toast: 发送成功"));
		ApiServer.Call reply = server.last("comment.php/add");
		assertEquals("1", reply.param("reply_id"));
		assertEquals("谢谢你们", reply.reply().getJSONObject("data").getString("content"));
		assertEquals(1, server.state().find("project_comments", "content", "谢谢你们").getInt("reply_to"));
	}

	@Test
	public void aReplyAfterTheRepliesFailedToLoadReportsAFailure() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = TabOne.openFirstProject(server);
		phone.click("iv_comment").waitQuiet();
		// The replies fail to load first, and a reply typed afterwards is refused with the network
		// error toast while nothing is stored.
		server.failNext("comment.php/detail", 1);
		phone.click("rl_reply").waitQuiet();
		assertEquals(CommentReplyActivity.class, phone.current().getClass());
		// The event log is read and dropped, so the check after sending sees only the send's
		// result.
		phone.events();

		phone.type("edit_input", "谢谢你们").click("tv_send").waitQuiet();
		assertTrue(phone.events().contains("toast: 网络连接失败，请检查网络"));
		assertEquals(null, server.state().find("project_comments", "content", "谢谢你们"));
	}

	@Test
	public void commentOnAFeedPostAfterAnEmptyOne() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = FeedTest.startAs(server, TabOne.UID);
		phone.click("rl_btn_3").waitQuiet();
		// Scrolls the feed list to position 3 to bring the project report into view before tapping
		// it.
		phone.scroll("lv_list", 3).clickText("守护家门口的小河结项报告").waitQuiet();
		phone.click("iv_comment_btn").waitQuiet();
		assertEquals(CommentPage2.class, phone.current().getClass());
		assertEquals("0 条讨论", title(phone));

		// Whitespace-only input makes no request, which the zero adddynamic count shows.
		phone.type("edit_input", "  ").click("tv_send").waitQuiet();
		assertEquals(0, server.count("comment.php/adddynamic"));
		phone.type("edit_input", "河水清了").click("tv_send").waitQuiet();
		assertTrue(phone.events().contains("toast: 发送成功"));
		// Feed comments go to a separate endpoint, carrying the post's dynamic_id, 121 here.
		assertEquals("121", server.last("comment.php/adddynamic").param("dynamic_id"));

		phone.back().waitQuiet();
		phone.click("iv_comment_btn").waitQuiet();
		assertEquals("1 条讨论", title(phone));
		assertTrue(shows(phone, "河水清了"));
	}

	@Test
	public void anEmptyCommentIsNotSentAndAGuestsIsRefused() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = TabOne.openFirstProject(server);
		phone.click("iv_comment").waitQuiet();
		phone.events();

		phone.type("edit_input", "   ").click("tv_send").waitQuiet();
		assertEquals(0, server.count("comment.php/add"));

		// Setting user_type 4 on the server makes it refuse the user: the request is made but
		// fails with 5004, shown as a sign-in prompt, and nothing is stored.
		server.state().userByUid(TabOne.UID).put("user_type", 4);
		phone.type("edit_input", "我也来说一句").click("tv_send").waitQuiet();
		assertEquals(5004, server.last("comment.php/add").error());
		assertTrue(phone.events().contains("toast: 需要注册或登录"));
		assertEquals(null, server.state().find("project_comments", "content", "我也来说一句"));
	}

	@Test
	public void moreCommentsLoadFromTheLastOneShown() throws Exception {
		ApiServer server = Phone.server();
		// Adds twelve comments with ids 100 to 111 and rising times to the two seeded ones, making
		// 14.
		for (int i = 0; i < 12; i++) {
			server.state().array("project_comments").put(new JSONObject().put("id", 100 + i).put("project_id", 1)
					.put("uid", "90002").put("content", "第" + i + "条").put("time", 1500000400 + i)
					.put("reply_to", 0).put("reply_uid", "").put("chosen", 0));
		}
		Phone phone = TabOne.openFirstProject(server);
		phone.click("iv_comment").waitQuiet();
		assertEquals("14 条讨论", title(phone));
		ListView list = (ListView) phone.find("lv_list");
		// The first page shows the two seeded comments plus ten new ones, the minus one drops one
		// extra adapter row, and no start id is sent for this first page.
		assertEquals(2 + 10, list.getAdapter().getCount() - 1);
		assertEquals(null, server.last("comment.php/list").param("start_comment_id"));

		phone.scroll("lv_list", list.getCount() - 1).waitQuiet();
		// Scrolling to the last row asks for the next page from start_comment_id 102, the last
		// comment on the first page, and all 14 are then listed.
		assertEquals("102", server.last("comment.php/list").param("start_comment_id"));
		assertEquals(2 + 14, list.getAdapter().getCount() - 1);
		assertFalse(shows(phone, "网络连接失败，请检查网络"));
	}

	@Test
	public void aReplyFromTheMessageCentreGoesToTheComment() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = TabOne.open(server);
		// As the message centre (EventMessagePage) opens a reply to one's comment.
		phone.start(new Intent(phone.app(), CommentReplyActivity.class).putExtra("reply_id", 1).putExtra("module", 7));
		phone.waitQuiet();
		assertEquals("1 条回复", title(phone));

		phone.type("edit_input", "收到").click("tv_send").waitQuiet();
		assertEquals("1", server.last("comment.php/reply").param("reply_id"));
		assertTrue(phone.events().contains("toast: 发送成功"));
		assertEquals(1, server.state().find("project_comments", "content", "收到").getInt("reply_to"));
	}
}
