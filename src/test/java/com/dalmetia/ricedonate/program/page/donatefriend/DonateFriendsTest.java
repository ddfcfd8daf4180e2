package com.dalmetia.ricedonate.program.page.donatefriend;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.program.TabOne;
import com.dalmetia.ricedonate.program.page.ProgramDetailPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class DonateFriendsTest {

	@Test
	public void seeTheFriendsWhoDonated() {
		ApiServer server = Phone.server();
		Phone phone = TabOne.openFirstProject(server);

		phone.click("root_friend").waitQuiet();
		assertEquals(DonateFriendActivity.class, phone.current().getClass());
		assertEquals("1", server.last("project.php/friendexchange").param("project_id"));
		assertEquals("20", server.last("project.php/friendexchange").param("limit"));
		assertEquals("2 个好友也在捐", ((TextView) phone.find("title")).getText().toString());
		ListView list = (ListView) phone.find("lv_list");
		assertEquals("阿禾", ((FriendItem) list.getItemAtPosition(0)).nickname);
		assertEquals(200, ((FriendItem) list.getItemAtPosition(0)).riceNum);
		assertEquals("小满", ((FriendItem) list.getItemAtPosition(1)).nickname);
	}

	@Test
	public void aFailedFriendListShowsTheRetryView() {
		ApiServer server = Phone.server();
		Phone phone = TabOne.openFirstProject(server);
		server.failNext("project.php/friendexchange", 1);

		phone.click("root_friend").waitQuiet();
		assertEquals(DonateFriendActivity.class, phone.current().getClass());
		assertEquals(View.VISIBLE, phone.current().findViewById(R.id.ll_error_common).getVisibility());
	}

	@Test
	public void aProjectNoFriendDonatedToShowsNoFriends() {
		ApiServer server = Phone.server();
		Phone phone = TabOne.open(server);
		phone.click("tv_tab_ongoing").waitQuiet();
		phone.item("lv_list", 5).waitQuiet(); // 守护家门口的小河

		assertEquals(ProgramDetailPage.class, phone.current().getClass());
		assertEquals("3", server.last("project.php/friendexchange").param("project_id"));
		assertEquals(View.GONE, phone.current().findViewById(R.id.root_friend).getVisibility());
	}
}
