/*
 * Shows a prepared rank list and turns row clicks into navigation. RankAdapter gets the handler
 * and posts message 18 with a row index. The handler checks the index and either opens the
 * institution screen or fetches the user's profile through request 316, stores it in DataCache and
 * starts UserMainActivity with the cache id. ProgramState.rankPage is read once in onCreate, and
 * the screen finishes at once when it is empty.
 */
package com.dalmetia.ricedonate.other.rank;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.data.cache.DataCache;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.im.mainpage.model.UserProfile;
import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.institution.detail.InstitutionNavigator;
import com.dalmetia.ricedonate.program.model.ProgramState;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * A project's donor rank (request 1201). The project pages load it into ProgramState.rankPage
 * before starting this screen, which shows the user's own standing above the ranked rows. A row
 * opens that user's page, as in RankPage.
 */
public class RankActivity extends MBaseActivity {

    /**
     * Set in onCreate before the handler is handed to it, so messages posted by the adapter always
     * find it.
     */
    private RankAdapter adapter;

    /** 18: a row was clicked, arg1 is its position among the ranked rows. */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any other what, or an index outside the current items, is dropped; with 5 items,
            // arg1 5 is ignored.
            if (msg.what != 18 || msg.arg1 < 0 || msg.arg1 >= adapter.getItems().size())
                return;
            RankUser user = adapter.getItems().get(msg.arg1);
            // A row without a uid has no page to open.
            if (TextUtils.isEmpty(user.uid))
                return;
            // Type 22 rows open the institution screen; every other type fetches the profile first.
            if (user.userType == 22) {
                InstitutionNavigator.getInstance().openRequest(RankActivity.this, user.uid);
            } else {
                openUserPage(user.uid);
            }
        }
    };

    private void openUserPage(String uid) {
        // The dialog is dismissed first on every outcome: success, error code or failure.
        LoadingDialog.showLoading(this);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        // my_uid is sent only when the user is logged in; guests ask without it.
        if (AccountManager.getInstance().isLoggedIn())
            params.put("my_uid", AccountManager.getInstance().getUid());
        ApiClient.getInstance().sendRequest(316, params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                LoadingDialog.dismissLoading();
                try {
                    if (response.getInt("error") == 0) {
                        Intent intent = new Intent(RankActivity.this, UserMainActivity.class);
                        // The profile is stored in DataCache and only its id travels in the
                        // intent.
                        intent.putExtra("intent_key_datacache_id", DataCache.getInstance().put(UserProfile.parse(response.getJSONObject("data"))));
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        return;
                    }
                } catch (Exception e) {
                }
                // Reached on a non-zero error or a parse exception.
                ToastUtil.showMessage("用户数据获取错误");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                LoadingDialog.dismissLoading();
                ToastUtil.showMessage("用户数据获取错误");
            }
        });
    }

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

        // Filled by the project pages before this screen starts; read only once, here.
        RankData rankData = ProgramState.rankPage;
        // Nothing loaded means nothing to show.
        if (rankData == null) {
            finish();
            return;
        }

        ListView listView = (ListView) findViewById(R.id.lv_list);
        // The header carries the user's own avatar, name, donated rice and rank, above the ranked
        // rows.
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
        // Added before setAdapter, as older ListView versions require.
        listView.addHeaderView(headerView);

        adapter = new RankAdapter(this);
        // setHandler wires row clicks back to the handler as message 18.
        adapter.setItems(rankData.rankList);
        adapter.setHandler(handler);
        listView.setAdapter(adapter);
    }
}
