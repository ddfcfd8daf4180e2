/*
 * Tests the app's content provider through the application's ContentResolver under Robolectric. A
 * card row inserted by URI must come back from a query with its id and values. Both insert and
 * query on the group path must fail with IllegalArgumentException carrying an exact message.
 */
package com.dalmetia.ricedonate.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppProviderTest {

	private static final Uri CARD = Uri.parse("content://com.ricedonate.provider/card");

	@Test
	public void aCardInsertedThroughTheUriIsQueriedBack() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put("uid", "1001");
		values.put("time", 1500000000L);
		values.put("data", "早起");
		Uri row = resolver.insert(CARD, values);
		// Each test starts with an empty database, so the first insert gets _id 1, and the
		// returned URI is the card URI with "/1" added.
		assertEquals(CARD.toString() + "/1", row.toString());

		// The projection order fixes the column indexes read below (_id at 0, time at 1, data at
		// 2), and the uid is bound through the ? placeholder.
		Cursor c = resolver.query(CARD, new String[] {"_id", "time", "data"}, "uid = ?",
				new String[] {"1001"}, null);
		assertEquals(1, c.getCount());
		// A cursor starts before its first row, so the reads below need this move.
		c.moveToFirst();
		assertEquals(1, c.getLong(0));
		assertEquals(1500000000L, c.getLong(1));
		assertEquals("早起", c.getString(2));
		c.close();
	}

	@Test
	public void aUriOtherThanCardIsRefused() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri group = Uri.parse("content://com.ricedonate.provider/group");
		try {
			resolver.insert(group, new ContentValues());
			fail("insert into group was taken");
		} catch (IllegalArgumentException e) {
			// The message must be exactly "Unknown URI " followed by the full URI string.
			assertEquals("Unknown URI " + group, e.getMessage());
		}
		try {
			resolver.query(group, null, null, null, null);
			fail("query of group was taken");
		} catch (IllegalArgumentException e) {
			assertEquals("Unknown URI " + group, e.getMessage());
		}
	}
}
