/*
 * Tests the daily question on tab 2. Each test reads that day's question from the last
 * daily.php/main reply, so the taps follow whatever question the seed serves. choose turns an
 * option's place in the reply into one of the tv_choice_1 to tv_choice_4 views. One test answers
 * correctly and checks the reward, the counts and the history; the other plants a wrong answer for
 * today on the server, so the app's correct answer is refused and the wrong one is shown instead.
 */
package com.dalmetia.ricedonate.fetchrice.riceknow2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dalmetia.ricedonate.SignedIn;

import device.Phone;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class RiceKnowTest {

	@Test
	public void answerTodaysQuestionRightAndSeeItInTheHistory() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = openQuiz(server);
		JSONObject q = server.last("daily.php/main").reply().getJSONObject("data");
		assertEquals(q.getString("daily_title"), text(phone, "tv_title"));

		String right = choose(phone, q, true);
		phone.click("tv_sub").waitQuiet();
		ApiServer.Call answer = server.last("gain.php/daily");
		// The app sends the tapped option's number, which equals option_key for the correct
		// option.
		assertEquals(q.getString("option_key"), answer.param("answer"));
		assertTrue(phone.events().contains("toast: 答对了，获得30粒米"));
		// 520 plus the 30 grains from the toast gives 550.
		assertEquals(550, server.state().userByUid("100001").getInt("rice"));
		assertEquals(right, text(phone, "tv_answar_right"));
		assertEquals("1", text(phone, "tv_right"));

		phone.click("rl_history").waitQuiet();
		assertEquals(RiceKnowHistroyActivity.class, phone.current().getClass());
		ListView list = (ListView) phone.find("lv_list");
		// A ListView's adapter count includes its footer views, so subtracting them leaves the 6
		// history rows.
		assertEquals(6, list.getAdapter().getCount() - list.getFooterViewsCount());
		// The dump holds today's title in quotes, which shows the new answer appears in the
		// history.
		assertTrue(phone.dump().contains("\"" + q.getString("daily_title") + "\""));

		// The first back leaves the history and the second leaves the quiz, returning to tab 2.
		phone.back().waitQuiet();
		phone.back().waitQuiet();
		assertEquals("今天答对啦", text(phone, "tv_know"));
	}

	@Test
	public void aSecondAnswerTheSameDayIsRefusedAndTheFirstOneShows() throws Exception {
		ApiServer server = Phone.server();
		Phone phone = openQuiz(server);
		JSONObject q = server.last("daily.php/main").reply().getJSONObject("data");
		// Meanwhile answered wrong on another phone.
		String wrong = "", wrongText = "";
		JSONArray options = q.getJSONArray("option");
		// Stops at the first option whose number is not option_key and records that option's
		// number and text; the bound of 4 matches the four choice views.
		for (int i = 0; i < 4 && wrong.isEmpty(); i++) {
			if (options.getJSONObject(i).getString("number").equals(q.getString("option_key"))) continue;
			wrong = options.getJSONObject(i).getString("number");
			wrongText = options.getJSONObject(i).getString("text");
		}
		// The planted answer carries right 0 and a timestamp in seconds, and it stands for the
		// answer the user already gave today.
		server.state().db.getJSONObject("know").getJSONArray("answers").put(new JSONObject().put("uid", "100001")
				.put("daily_id", q.getInt("daily_id")).put("answer", wrong).put("right", 0).put("time", System.currentTimeMillis() / 1000));

		choose(phone, q, true);
		phone.click("tv_sub").waitQuiet();
		// The server refuses the second answer with 6002, and the balance stays at 520.
		assertEquals(6002, server.last("gain.php/daily").error());
		assertTrue(phone.events().contains("toast: 今天已获取大米"));
		assertEquals(520, server.state().userByUid("100001").getInt("rice"));

		phone.back().waitQuiet();
		// Tab 2 now shows the planted wrong answer and not the correct tap, so the entry reflects
		// the server's record.
		assertEquals("好可惜答错了", text(phone, "tv_know"));
		phone.click("rl_know").waitQuiet();
		// When reopened, the question body is hidden and the planted answer's text and a wrong
		// count of 1 show instead.
		assertEquals(View.GONE, phone.current().findViewById(com.dalmetia.ricedonate.R.id.rl_body_ask).getVisibility());
		assertEquals(wrongText, text(phone, "tv_answar_wrong"));
		assertEquals("1", text(phone, "tv_wrong"));
	}

	/** Taps the right option (or the first wrong one) and returns its text. */
	static String choose(Phone phone, JSONObject q, boolean right) throws Exception {
		JSONArray options = q.getJSONArray("option");
		for (int i = 0; i < 4; i++) {
			// The equality is compared with right: when right is true it picks the option matching
			// option_key, and when false it picks the first option that does not match.
			if (options.getJSONObject(i).getString("number").equals(q.getString("option_key")) == right) {
				// View ids count from 1, so the option at index 0 is tv_choice_1.
				phone.click("tv_choice_" + (i + 1));
				return options.getJSONObject(i).getString("text");
			}
		}
		// Reached only when none of the first four options meets the condition.
		throw new AssertionError("no option");
	}

	static Phone openQuiz(ApiServer server) throws Exception {
		Phone phone = SignedIn.start(server, "100001");
		phone.click("rl_btn_2").waitQuiet();
		phone.click("rl_know").waitQuiet();
		assertEquals(RiceKnowActivity2.class, phone.current().getClass());
		return phone;
	}

	static String text(Phone phone, String id) {
		return ((TextView) phone.find(id)).getText().toString();
	}
}
