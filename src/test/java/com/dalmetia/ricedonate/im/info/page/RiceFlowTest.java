/*
 * Checks the rice-flow history opened from the My page: its totals, its per-day summary rows and
 * entry rows, its retry after a failed load, and that a new donation and its share reward appear
 * at the top. rows flattens each visible list row into its TextView texts joined by spaces, so the
 * assertions compare whole rows as strings.
 */
package com.dalmetia.ricedonate.im.info.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.main.page.MyPageTest;
import com.dalmetia.ricedonate.other.rank.RankTabActivity;
import com.dalmetia.ricedonate.program.TabOne;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class RiceFlowTest {

	private static String text(Phone phone, String id) {
		return ((TextView) phone.find(id)).getText().toString();
	}

	/** The words of each row of the list. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		// Only children currently laid out are read, so rows that are off screen are not included.
		for (int i = 0; i < list.getChildCount(); i++) rows.add(words(list.getChildAt(i), new StringBuilder()).toString().trim());
		return rows;
	}

	private static StringBuilder words(View v, StringBuilder out) {
		// Empty TextViews are skipped and each text is followed by one space, which rows trims at
		// the end. For example, a row with the texts 早起打卡 and +10 becomes "早起打卡 +10".
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append(' ');
		// Recurses depth-first in child order, so the words come out in layout order.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) words(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	@Test
	public void myRiceFlowListsWhatIEarnedAndGaveByDay() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = MyPageTest.openMyPage(server);

		phone.click("rl_list_frag").waitQuiet();
		assertEquals(RiceFragActivity2.class, phone.current().getClass());
		assertEquals(TabOne.UID, server.last("user.php/riceflow").param("uid"));
		assertEquals("350", text(phone, "tv_total"));
		assertEquals("等级 3", text(phone, "tv_level"));
		List<String> rows = rows((ListView) phone.find("lv_list"));
		// The whole list is passed as the failure message, so a failure shows the rows that were
		// actually found.
		assertTrue(rows.toString(), rows.contains("早起打卡 +10"));
		assertTrue(rows.contains("捐给「乡村卫生室的常备药箱」 -200"));
		assertTrue(rows.contains("7 月 14 日 捐米 200 赚米 30"));

		phone.click("ll_rank").waitQuiet();
		assertEquals(RankTabActivity.class, phone.opened.get(phone.opened.size() - 1));
	}

	@Test
	public void aFailedLoadOffersARetry() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = MyPageTest.openMyPage(server);
		// Fails only the first riceflow request. Tapping retry makes the second request, which
		// brings the count to 2.
		server.failNextHttp("user.php/riceflow", 500);

		phone.click("rl_list_frag").waitQuiet();
		assertEquals(View.VISIBLE, phone.find("tv_click_try_again_error").getVisibility());
		assertFalse(phone.dump().contains("早起打卡"));

		phone.click("tv_click_try_again_error").waitQuiet();
		assertEquals(2, server.count("user.php/riceflow"));
		assertTrue(phone.dump().contains("早起打卡"));
	}

	@Test
	public void aDonationAndTheShareRewardAfterItAreTheNewestRows() throws Exception {
		ApiServer server = Phone.server();
		// The package is installed so that a share target exists for the share button pressed
		// after donating.
		Phone phone = TabOne.openFirstProject(server).install("com.tencent.mobileqq");
		// Picks the free-amount option and donates 37 rice.
		phone.click("tv_donate").click("rl_donate_rice_choice_free").type("et_number_free", "37").click("tv_donate_ok").waitQuiet();
		phone.click("iv_share_qzone").waitQuiet();
		phone.back().waitQuiet();
		phone.back().waitQuiet();
		phone.back().waitQuiet();

		phone.clickText("我").waitQuiet();
		phone.click("rl_list_frag").waitQuiet();
		List<String> rows = rows((ListView) phone.find("lv_list"));
		// Row 1 is today's summary: 37 donated and 3 earned from sharing. Below it come the share
		// reward and then the donation, newest first.
		assertEquals("今天 捐米 37 赚米 3", rows.get(1));
		assertEquals("分享领米 +3", rows.get(2));
		assertEquals("捐给「山区孩子的营养午餐」 -37", rows.get(3));
	}
}
