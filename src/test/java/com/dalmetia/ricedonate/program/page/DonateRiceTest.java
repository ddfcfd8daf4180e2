/*
 * Covers donating rice to the first project on a simulated phone: a normal donation and its result
 * page, the share reward offered there, and amounts refused locally or by the server. Each test
 * opens the donate panel from the project detail and picks an amount from the list or types one.
 * It then checks the shown texts, the event log, and the fake server's balances and request
 * counts.
 */
package com.dalmetia.ricedonate.program.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dalmetia.ricedonate.other.rank.RankActivity;
import com.dalmetia.ricedonate.program.TabOne;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class DonateRiceTest {

	/**
	 * Reads the shown text of a TextView found by id.
	 */
	private static String text(Phone phone, String id) {
		return ((TextView) phone.find(id)).getText().toString();
	}

	@Test
	public void donateFiftyRiceAndSeeTheRank() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = TabOne.openFirstProject(server);

		phone.click("tv_donate");
		assertEquals("我的米数：520", text(phone, "tv_my_rice"));
		// Picking list row 2 donates 50 rice, as the result page and the balances below confirm.
		phone.item("lv_donate_rice", 2).click("tv_donate_ok").waitQuiet();

		assertEquals(DonateResultPage.class, phone.current().getClass());
		assertEquals("50 粒米", text(phone, "tv_donate_rice"));
		assertEquals("第 3 名", text(phone, "tv_rank"));
		assertEquals("有 121 人和我一起努力", text(phone, "tv_people_num"));
		// The server balance drops from 520 to 470 and the project total reaches 36550, and
		// reopening the panel shows the new balance.
		assertEquals(470, server.state().userByUid(TabOne.UID).getInt("rice"));
		JSONObject project = server.state().find("projects", "project_id", 1);
		assertEquals(36550, project.getInt("rice_donate"));

		phone.back().waitQuiet();
		assertEquals(ProgramDetailPage.class, phone.current().getClass());
		assertEquals("我的米数：470", text(phone.click("tv_donate"), "tv_my_rice"));
	}

	@Test
	public void theFirstShareOfTheDayFromTheResultEarnsRice() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = TabOne.openFirstProject(server);
		phone.click("tv_donate").item("lv_donate_rice", 2).click("tv_donate_ok").waitQuiet();
		// The result page offers 3 rice for a share, and the QQ package is installed on the phone
		// before the Qzone share is tapped.
		assertEquals("分享获 3 粒米", text(phone, "tv_share_word"));
		phone.install("com.tencent.mobileqq");
		phone.events();

		// Shared: the reward is claimed and the project's ranking opens, the user third of its donors.
		phone.click("iv_share_qzone").waitQuiet();
		// The share claim is sent with from_module 71 and succeeds, adding 3 to the 470 left after
		// the donation.
		assertEquals("71", server.last("gain.php/share").param("from_module"));
		assertEquals(0, server.last("gain.php/share").error());
		assertTrue(phone.events().contains("toast: 获得3粒大米"));
		assertEquals(470 + 3, server.state().userByUid(TabOne.UID).getInt("rice"));
		assertEquals(RankActivity.class, phone.current().getClass());
		assertEquals(3, server.last("rank.php/project").reply().getJSONObject("data").getJSONObject("my").getInt("rank"));
		phone.back().waitQuiet();
		// Back on the result page, the reward offer has become a plain share label.
		assertEquals("分享", text(phone, "tv_share_word"));
	}

	@Test
	public void donationsOfMoreRiceThanHeldOrOfNoneAreRefused() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = TabOne.openFirstProject(server);
		// Chooses the free amount and types 600, more than the 520 held.
		phone.click("tv_donate").click("rl_donate_rice_choice_free").type("et_number_free", "600");
		phone.events();

		phone.click("tv_donate_ok").waitQuiet();
		assertTrue(phone.events().contains("dialog: 米粒不足 去多赚取大米吧！ 知道了"));
		// Each local refusal shows a dialog and makes no optionalrice request.
		assertEquals(0, server.count("exchange.php/optionalrice"));

		// An amount too long for a number is more than held too.
		phone.clickText("知道了").type("et_number_free", "99999999999").click("tv_donate_ok").waitQuiet();
		assertTrue(phone.events().contains("dialog: 米粒不足 去多赚取大米吧！ 知道了"));
		assertEquals(0, server.count("exchange.php/optionalrice"));

		// An empty amount is refused with the must-be-above-zero dialog.
		phone.clickText("知道了").type("et_number_free", "").click("tv_donate_ok");
		assertTrue(phone.events().contains("dialog: 捐米失败 米粒数必须大于0 知道了"));
		assertEquals(0, server.count("exchange.php/optionalrice"));

		// The balance shown is stale: the rice was spent elsewhere meanwhile, so the server refuses.
		server.state().userByUid(TabOne.UID).put("rice", 20);
		// The server now holds 20 while the page still shows 520, so 50 passes the local check;
		// the server answers 1002, the detail page stays, and the balance stays 20.
		phone.clickText("知道了").type("et_number_free", "50").click("tv_donate_ok").waitQuiet();
		assertEquals(1002, server.last("exchange.php/optionalrice").error());
		assertTrue(phone.events().contains("toast: 米粒不足"));
		assertEquals(ProgramDetailPage.class, phone.current().getClass());
		assertEquals(20, server.state().userByUid(TabOne.UID).getInt("rice"));
	}
}
