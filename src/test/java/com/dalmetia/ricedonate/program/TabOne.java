/*
 * Shared starting points for other tests: open() signs in seeded user 100001 and checks that the
 * main activity is showing, and openFirstProject then taps list item 1 and waits for the project
 * detail page. Checked exceptions from SignedIn.start are rethrown as RuntimeException, so callers
 * need not declare them.
 */
package com.dalmetia.ricedonate.program;

import static org.junit.Assert.assertEquals;

import com.dalmetia.ricedonate.SignedIn;
import com.dalmetia.ricedonate.main.page.ProgramMainActivity;
import com.dalmetia.ricedonate.program.page.ProgramDetailPage;

import device.Phone;
import server.ApiServer;

/** Test start: the seeded user 100001 (520 rice), who used the app before, starts it and lands on tab 1. */
public final class TabOne {
	public static final String UID = "100001";

	public static Phone open(ApiServer server) {
		Phone phone;
		try {
			phone = SignedIn.start(server, UID);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		assertEquals(ProgramMainActivity.class, phone.current().getClass());
		return phone;
	}

	/** From tab 1, taps the first featured project (山区孩子的营养午餐, id 1) and waits for its detail. */
	public static Phone openFirstProject(ApiServer server) {
		Phone phone = open(server);
		phone.item("lv_list", 1).waitQuiet();
		assertEquals(ProgramDetailPage.class, phone.current().getClass());
		return phone;
	}
}
