/*
 * Lists question-and-answer pairs from FaqData through a QuestionAdapter, with a back button that
 * finishes the activity. onCreate builds one map per pair with "title" and "content" keys, in
 * index order, and hands the list to the adapter.
 */
package com.dalmetia.ricedonate.help;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.question.page.QuestionAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class RiceMoveHelpActivity extends MBaseActivity implements View.OnClickListener {

    private Button backButton;

    private ListView questionList;

    /**
     * Raw list of HashMaps given to the adapter both in its constructor and through setList; it is
     * filled once in onCreate.
     */
    private ArrayList questionItems = new ArrayList();
    private QuestionAdapter questionAdapter;

    /**
     * Only the back button is routed here; any other id is ignored.
     */
    public void onClick(View paramView) {
        switch (paramView.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.question_page);

        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        ((TextView) findViewById(R.id.title)).setText("米有氧常见问题");

        questionList = (ListView) findViewById(R.id.lv_list_question);
        questionAdapter = new QuestionAdapter(this, questionItems);

        String[] Faq_MiYouYang_Names = FaqData.getTitles();
        String[] Faq_MiYouYang_Contents = FaqData.getContents();
        // The loop runs over the titles' length, so getContents must return at least as many
        // entries, e.g. 5 titles with 4 contents throws at index 4.
        for (int i = 0; i < Faq_MiYouYang_Names.length; i++) {
            HashMap hashMap = new HashMap();
            hashMap.put("title", Faq_MiYouYang_Names[i]);
            hashMap.put("content", Faq_MiYouYang_Contents[i]);
            questionItems.add(hashMap);
        }

        questionAdapter.setList(questionItems);
        questionList.setAdapter(questionAdapter);
    }
}
