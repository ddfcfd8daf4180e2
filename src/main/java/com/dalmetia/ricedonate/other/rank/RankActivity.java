package com.dalmetia.ricedonate.other.rank;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.program.model.ProgramState;

/**
 * A project's donor rank (request 1201). The project pages load it into ProgramState.rankPage
 * before starting this screen, which shows the user's own standing above the ranked rows.
 */
public class RankActivity extends MBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rank_activity);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RankData rankData = ProgramState.rankPage;
        // Nothing loaded means nothing to show.
        if (rankData == null) {
            finish();
            return;
        }

        ListView listView = (ListView) findViewById(R.id.lv_list);
        View headerView = getLayoutInflater().inflate(R.layout.rank_list_header, null);
        ((AsyncImageView) headerView.findViewById(R.id.iv_my_image)).setImageUrl(rankData.avatar);
        ((TextView) headerView.findViewById(R.id.tv_my_name)).setText(rankData.nickname);
        ((TextView) headerView.findViewById(R.id.tv_my_rice)).setText("捐米 " + rankData.donateRiceCount);
        // A rank of 0 means the user has no place in this list.
        if (rankData.rank == 0) {
            ((TextView) headerView.findViewById(R.id.tv_my_rank)).setText("无排名");
        } else {
            ((TextView) headerView.findViewById(R.id.tv_my_rank)).setText("第 " + rankData.rank + " 名");
        }
        listView.addHeaderView(headerView);

        RankAdapter adapter = new RankAdapter(this);
        adapter.setItems(rankData.rankList);
        listView.setAdapter(adapter);
    }
}
