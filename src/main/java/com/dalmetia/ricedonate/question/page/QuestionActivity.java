/*
 * Shows a fixed list of questions and answers with a back button. onCreate pairs each entry of
 * QuestionData.getTitles() with the entry at the same index in getContents(), wraps each pair in a
 * map under the keys "title" and "content", and binds the resulting list to the ListView through
 * QuestionAdapter.
 */
package com.dalmetia.ricedonate.question.page;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class QuestionActivity extends MBaseActivity implements
		View.OnClickListener {

	private Button backButton;

	private ListView questionList;
	private QuestionAdapter adapter;
	/**
	 * Row data for the adapter, one map per question, filled once in onCreate.
	 */
	private ArrayList questions = new ArrayList();

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.question_page);

		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText(R.string.more_question);

		questionList = (ListView) findViewById(R.id.lv_list_question);

		adapter = new QuestionAdapter(this, questions);

		String[] titles = QuestionData.getTitles();
		String[] contents = QuestionData.getContents();
		// The loop is bounded by titles only, so contents needs at least as many entries as titles
		// or the lookup at the same index throws.
		for (int i = 0; i < titles.length; i++) {
			HashMap question = new HashMap();
			question.put("title", titles[i]);
			question.put("content", contents[i]);
			questions.add(question);
		}
		adapter.setQuestions(questions);
		questionList.setAdapter(adapter);
	}
}
