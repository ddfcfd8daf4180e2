/*
 * Walks from a project's detail page to its recipient, its donor and a field list, and from the
 * ongoing tab to a field list, checking the ids in the requests and what the screens show. titleOf
 * reads a row's ProjectItem with ListView.getItemAtPosition, which counts header rows as
 * positions. The second test sets a project's status to 0 in server state between two visits, to
 * reach the case where the field has no ongoing project.
 */
package com.dalmetia.ricedonate.institution;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.institution.page.DonorInstitutionActivity;
import com.dalmetia.ricedonate.institution.page2.FieldProjectActivity;
import com.dalmetia.ricedonate.institution.page2.InstitutionActivity2;
import com.dalmetia.ricedonate.program.TabOne;
import com.dalmetia.ricedonate.program.page.ProgramDetailPage;
import com.dalmetia.ricedonate.self.model.ProjectItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class InstitutionsTest {

	private static String text(Phone phone, String id) {
		return ((TextView) phone.find(id)).getText().toString();
	}

	private static String titleOf(Phone phone, int row) {
		return ((ProjectItem) ((ListView) phone.find("lv_list")).getItemAtPosition(row)).title;
	}

	@Test
	public void openTheRecipientTheDonorAndAFieldFromAProject() {
		ApiServer server = Phone.server();
		Phone phone = TabOne.openFirstProject(server);

		phone.click("tv_recipient_more").waitQuiet();
		assertEquals(InstitutionActivity2.class, phone.current().getClass());
		assertEquals("80003", server.last("space.php/recipientCenter").param("recipient_uid"));
		// The name is expected with a space on each side, exactly as the view holds it.
		assertEquals(" 山区助学服务中心 ", text(phone, "tv_name"));
		assertEquals("执行 4 个项目", text(phone, "tv_project_num"));

		phone.click("rl_program").waitQuiet();
		assertEquals(FieldProjectActivity.class, phone.current().getClass());
		assertEquals("3", server.last("project.php/orgproject").param("role"));
		// The adapter count minus one gives the four projects the recipient page announced.
		assertEquals(4, ((ListView) phone.find("lv_list")).getAdapter().getCount() - 1);
		assertEquals("旧教室换新窗", titleOf(phone, 2));

		// A project opened from there, then back: the first detail page still shows its own project.
		phone.item("lv_list", 2).waitQuiet();
		assertEquals("旧教室换新窗", text(phone, "tv_title"));
		// Three backs leave the second detail page, the field list and the recipient page. The
		// first detail page must still show its own project's title.
		phone.back().back().back().waitQuiet();
		assertEquals(ProgramDetailPage.class, phone.current().getClass());
		assertEquals("山区孩子的营养午餐", text(phone, "tv_title"));

		phone.click("tv_donor_more").waitQuiet();
		assertEquals(DonorInstitutionActivity.class, phone.current().getClass());
		assertEquals("1", server.last("space.php/donorCenter").param("donor_id"));
		assertEquals("3 个资助项目", text(phone, "all_dynamic"));

		phone.clickText("助学").waitQuiet();
		assertEquals(FieldProjectActivity.class, phone.current().getClass());
		assertEquals("1", server.last("project.php/fieldproject").param("field_id"));
		assertEquals("助学", text(phone, "title"));
		// Three field projects, once the one extra adapter row is subtracted.
		assertEquals(3, ((ListView) phone.find("lv_list")).getAdapter().getCount() - 1);
	}

	@Test
	public void openAFieldFromTheOngoingList() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = TabOne.open(server);
		phone.click("tv_tab_ongoing").waitQuiet();

		phone.clickText("环保").waitQuiet();
		assertEquals(FieldProjectActivity.class, phone.current().getClass());
		assertEquals("4", server.last("project.php/fieldprocesslist").param("field_id"));
		assertEquals("守护家门口的小河", titleOf(phone, 0));

		// With no ongoing project left in the field, the other ongoing projects are offered.
		server.state().find("projects", "project_id", 3).put("project_status", 0);
		phone.back().waitQuiet();
		phone.clickText("环保").waitQuiet();
		// The reply's empty_flag is 1 for a field with no ongoing project.
		assertEquals(1, server.last("project.php/fieldprocesslist").reply().getJSONObject("data").getInt("empty_flag"));
		// getItemAtPosition counts the none-here header as position 0, so the first offered
		// project is read at position 1.
		assertEquals("山区孩子的营养午餐", titleOf(phone, 1));
		assertEquals(2, ((ListView) phone.find("lv_list")).getAdapter().getCount() - 3); // the "none here" header, two footers
	}
}
