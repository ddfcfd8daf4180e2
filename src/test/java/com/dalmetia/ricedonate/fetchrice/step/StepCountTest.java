/*
 * Checks step counting for a signed-in phone. It confirms that launching the app or a boot
 * broadcast starts StepService, that simulated walking reaches the StepCounter2 singleton and the
 * step screen, and that MoveInfoStore keeps today's count. The last test round-trips a StepRecord
 * through its JSON form with the unsync key removed, so fromJson must cope with that key being
 * absent.
 */
package com.dalmetia.ricedonate.fetchrice.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dalmetia.ricedonate.SignedIn;
import com.dalmetia.ricedonate.fetchrice.model.StepRecord;

import device.Phone;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class StepCountTest {

	/** A phone with the seed walker 100001 signed in. */
	private static Phone signedIn(ApiServer server) throws Exception {
		return SignedIn.phone(server, "100001");
	}

	@Test
	public void walkingWithThePhoneCountsTodaysStepsAndKeepsThem() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = signedIn(server).launch();
		phone.waitQuiet();
		assertTrue(phone.events().contains("service: " + StepService.class.getName()));

		phone.walk(12);
		// The counter is a process-wide singleton and is read directly rather than through the UI.
		assertEquals(12, StepCounter2.getInstance().getRecord().getTodaySteps());

		phone.clickText("领米").waitQuiet();
		phone.click("rl_move").waitQuiet();
		phone.clickText("好的，去点点看");
		phone.walk(3);
		// Twelve steps walked earlier plus three on this screen, so the screen shows the
		// cumulative 15.
		assertEquals("15", ((TextView) phone.find("tv_step")).getText().toString());
		phone.back().waitQuiet();
		// The count is read from storage after leaving the screen, so it must have been saved by
		// then.
		assertEquals(15, MoveInfoStore.loadMoveInfo(phone.app()).getTodaySteps());
	}

	@Test
	public void afterTheBootTheStepServiceCountsAgain() throws Exception {
		Phone phone = signedIn(Phone.server());
		// There is no waitQuiet here, so the service-start event must already be logged once the
		// broadcast is delivered.
		phone.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(phone.events().contains("service: " + StepService.class.getName()));
		phone.walk(4);
		assertEquals(4, StepCounter2.getInstance().getRecord().getTodaySteps());
	}

	@Test
	public void aSavedRecordWithoutUnsyncedEntriesKeepsItsGoalAndSteps() throws Exception {
		StepRecord record = new StepRecord();
		record.setStepGoal(8000);
		record.recordSteps(25);
		JSONObject saved = new JSONObject(StepRecord.toJson(record));
		saved.remove("unsync");

		StepRecord loaded = StepRecord.fromJson(saved.toString());
		assertEquals(8000, loaded.getStepGoal());
		assertEquals(25, loaded.getTodaySteps());
	}
}
