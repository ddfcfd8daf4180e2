/*
 * Shows the result of a quick donation and lets the user share it as an image. onCreate reads the
 * result that was left in ProgramState.quickDonateResult, fills the visible views and a hidden
 * wide copy of the header, and registers with EventBus. A share button draws one of these views
 * with drawViewToBitmap and opens SocialShare. When SocialShare later posts a ShareTypeState or
 * ShareTypeEvent, the page uploads statistics and, if FirstShareTracker still holds a reward, asks
 * the server for it. The reply reaches ResultHandler as message 148 or 149, which updates the
 * share label and shows a toast; onDestroy drops the handler so late replies change nothing.
 */
package com.dalmetia.ricedonate.program.page;

import de.greenrobot.event.EventBus;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.config.ConfigStore;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.dialog.DialogManager;
import com.dalmetia.ricedonate.framework.widgets.dialog.RiceAlertDialog;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.institution.detail.InstitutionNavigator;
import com.dalmetia.ricedonate.message.pullmsg.PullAlarmScheduler;
import com.dalmetia.ricedonate.other.rank.RankActivity;
import com.dalmetia.ricedonate.other.rank.RankData;
import com.dalmetia.ricedonate.program.model.FirstShareTracker;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.program.model.RankEntry;
import com.dalmetia.ricedonate.program.model.ShareInfo;
import com.dalmetia.ricedonate.share.helper.ShareTypeEvent;
import com.dalmetia.ricedonate.share.helper.ShareTypeState;
import com.dalmetia.ricedonate.share.helper.SocialShare;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.PrefsUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Handles its own clicks: every listener set in initViews points at this activity, so all taps go
 * through the debounce in onClick.
 */
public class QuickDonateResultPage extends MBaseActivity implements
        View.OnClickListener {

    private TextView tvUsername;
    private AsyncImageView ivUserImage;
    private TextView tvDonateRice;
    private TextView tvDonateItem;
    private TextView tvPeopleNum;

    private TextView tvThanks;
    private TextView tvThanksContent;
    private TextView tvDonor;
    private TextView tvRecipient;
    private TextView tvShareWord;
    private ImageView ivBg;

    private View shareContainer;
    private View bottomBar;
    private TextView tvBmpBottom;

    private TextView tvProject;
    private TextView tvRank;

    private Button btnBack;

    /**
     * Created in onCreate and set to null in onDestroy; the reward callbacks post to it only while
     * it is non-null, so replies that arrive after the page closes are dropped.
     */
    private Handler handler = null;

    /**
     * Taken from ProgramState.quickDonateResult when the page is created; every text-filling
     * method reads it, so it must be assigned before initViews runs.
     */
    private RankEntry donateResult;
    /**
     * Reward amount as text, used in the share label and in the success toast; initViews chooses
     * it.
     */
    private String riceCountText;

    private int programId;
    /**
     * Time of the last accepted click, in milliseconds, compared against the 500 ms window in
     * onClick.
     */
    private long lastClickTime = 0L;

    /**
     * Share payload for SocialShare; both capture methods call toShareBean on it, so it must be
     * set in initViews before any share click.
     */
    private ShareInfo project;
    /**
     * Hidden wide share layout; captureWideAndShare draws shareRootView, its root, while the
     * layout is briefly visible.
     */
    private View shareBitmapView;
    private View shareRootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_donate_result_page2);

        // The -1 default marks a missing extra, so both a missing id and a missing result close
        // the page before any view is touched.
        programId = -1;
        programId = getIntent().getIntExtra(
                "intent_key_program_id", -1);
        if (programId < 0 || ProgramState.quickDonateResult == null) {
            ToastUtil.showMessage("抱歉，捐助数据获取失败");
            finish();
            return;
        }

        // initViews and fillShareView both read donateResult, so it is assigned before they run.
        donateResult = ProgramState.quickDonateResult;

        initViews();

        // With no reward pending, the label set by initViews loses its reward text and shows only
        // the plain share word.
        if (!FirstShareTracker.getInstance().hasShareReward()) {
            tvShareWord.setText("分享");
        }

        // Created after initViews; reportShareReward only runs after a share, by which point this
        // handler exists.
        handler = new ResultHandler(this);

        // Needed for the onEventMainThread methods to receive share events; the matching
        // unregister is in onDestroy.
        EventBus.getDefault().register(this);

        showStickTopDialog();

        if (donateResult != null) {
            DialogManager.getInstance().enqueue(donateResult.pendingDialog);
        }
    }

    /**
     * Gets the page ready for a snapshot, draws shareContainer and then the bottom bar into
     * bitmaps, puts the page back, and opens the share screen. The back button is hidden and the
     * background image and gray background are shown only for the capture. If either drawing
     * fails, the method shows a toast and returns without opening the share screen.
     */
    private void captureAndShare(int shareType) {
        if (shareContainer != null) {
            btnBack.setVisibility(View.INVISIBLE);
            ivBg.setVisibility(View.VISIBLE);
            shareContainer.setBackgroundColor(getResources().getColor(
                    R.color.gray7));

            shareContainer.setDrawingCacheEnabled(true);
            Bitmap bm = null;
            // drawViewToBitmap throws when the view has zero width or height; the catch leaves bm
            // null, so the check below shows the failure toast.
            try {
                bm = drawViewToBitmap(shareContainer);
            } catch (Exception ex) {
                DebugLog.logError(ex.getMessage());
            }

            if (bm == null) {
                ToastUtil.showMessage("截图数据错误，分享失败");
                return;
            }

            bottomBar.setVisibility(View.VISIBLE);
            bottomBar.setDrawingCacheEnabled(true);
            Bitmap bottomBitmap = null;
            try {
                bottomBitmap = drawViewToBitmap(bottomBar);
            } catch (Exception ex) {
                DebugLog.logError(ex.getMessage());
            }

            if (bottomBitmap == null) {
                ToastUtil.showMessage("截图数据错误，分享失败");
                return;
            }

            // INVISIBLE rather than GONE, so the bar keeps its laid-out size for the next capture
            // while staying off screen.
            bottomBar.setVisibility(View.INVISIBLE);

            btnBack.setVisibility(View.VISIBLE);
            ivBg.setVisibility(View.GONE);
            shareContainer.setBackgroundColor(getResources().getColor(
                    R.color.none));

            SocialShare.openShareActivity(project.toShareBean(), this,
                    shareType);
        }
    }

    /**
     * 分享获得xx粒大米
     * 
     * @param tvShareWord
     */
    private void showShareRewardText(TextView tvShareWord) {
        // Records where each segment starts as the builder grows, so that only the reward count is
        // orange. Example with riceCountText "10": the three-character prefix gives startIndex=3,
        // "10" plus the unit character gives delIndex=6, and the last two characters give
        // endIndex=8. The spans are then gray 0-3, orange 3-6 and gray 6-8.
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("分享获");
        int startIndex = ssb.length();
        ssb.append(riceCountText + "粒");
        int delIndex = ssb.length();
        ssb.append("大米");
        int endIndex = ssb.length();
        ssb.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.gray4)),
                0, startIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.orange1)),
                startIndex, delIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.gray4)),
                delIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvShareWord.setText(ssb);
    }

    /**
     * Uploads share statistics with request code 1702, tagged with the channel name and the user
     * id; stats_param is added only when it is non-empty. The reply is not used: success only
     * reads the error field and logs a parse failure, and a network failure is only logged.
     */
    private void trackShareStat(String shareScene) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("module", "project_donated");
        params.put("s_sc", shareScene);
        params.put("uid", AccountManager.getInstance().getUid());
        if (!ProgramState.quickDonateResult.statsParam.equals("")) {
            params.put("stats_param", ProgramState.quickDonateResult.statsParam);
        }

        ApiClient.getInstance().sendRequest(1702, params, new JsonResponseHandler() {

            @Override
            public void onRequestFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onRequestFailure(statusCode, headers, throwable, errorResponse);
                Log.i("devuser", "Track Statistics upload Fail");

            }

            @Override
            public void onRequestSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onRequestSuccess(statusCode, headers, response);
                try {
                    response.getInt("error");
                } catch (Exception ex) {
                    DebugLog.logError(ex.getMessage());
                }
            }
        });
    }

    /**
     * Requests the reward only while FirstShareTracker still reports one pending; resetShareButton
     * consumes it once the server answers with success or error 12002.
     */
    private void reportShareIfLoggedIn() {
        if (FirstShareTracker.getInstance().hasShareReward()) {
            reportShareReward();
        }
    }

    /**
     * Makes the hidden wide layout visible just long enough to draw its root, and hides it again
     * before checking the result, so it is back to invisible even when drawing fails. onClick
     * calls this only for the weibo button on screens at least 750 pixels wide.
     */
    private void captureWideAndShare(int shareType) {
        shareBitmapView.setVisibility(View.VISIBLE);

        Bitmap bm = null;
        try {
            bm = drawViewToBitmap(shareRootView);
        } catch (Exception ex) {
            DebugLog.logError(ex.getMessage());
        }

        shareBitmapView.setVisibility(View.INVISIBLE);
        if (bm == null) {
            ToastUtil.showMessage("截图数据错误，分享失败");
            return;
        }
        SocialShare.openShareActivity(project.toShareBean(), this,
                shareType);
    }

    // 为xxx项目捐助了
    private void showDonatedText(TextView tv) {
        // Uses the same segment tracking as showShareRewardText. With a four-character project
        // name, startIndex=1, delIndex=5 and endIndex=10, so only the name is orange.
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("为");
        int startIndex = ssb.length();
        ssb.append(donateResult.projectName + "");
        int delIndex = ssb.length();
        ssb.append("项目捐赠了");
        int endIndex = ssb.length();
        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray2)),
                0, startIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.orange1)),
                startIndex, delIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray2)),
                delIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(ssb);
    }
    
    /**
     * Start time of the newest rank request. loadRank's callbacks act only while their own time
     * still matches, and cancelling the loading dialog sets this to 0, so the pending reply is
     * ignored.
     */
    private long lastRankRequestTime;
    
    /**
     * Same upload as trackShareStat, but with request code 1703 and the program id sent as
     * module_id.
     */
    private void trackDonateStat(String shareScene) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("module_id", programId+"");
        params.put("module", "project_donated");
        params.put("s_sc", shareScene);
        params.put("uid", AccountManager.getInstance().getUid());
        if (!ProgramState.quickDonateResult.statsParam.equals("")) {
            params.put("stats_param", ProgramState.quickDonateResult.statsParam);
        }

        ApiClient.getInstance().sendRequest(1703, params, new JsonResponseHandler() {

            @Override
            public void onRequestFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onRequestFailure(statusCode, headers, throwable, errorResponse);
                Log.i("devuser", "Track Statistics upload Fail");

            }

            @Override
            public void onRequestSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onRequestSuccess(statusCode, headers, response);
                try {
                    response.getInt("error");
                } catch (Exception ex) {
                    DebugLog.logError(ex.getMessage());
                }
            }
        });
    }

    /**
     * Binds the page's views, fills them from donateResult, sets the click listeners, and then
     * builds the hidden share layout through fillShareView; it must run after donateResult is set.
     */
    private void initViews() {
        btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
        tvUsername = (TextView) findViewById(R.id.tv_username);
        ivUserImage = (AsyncImageView) findViewById(R.id.iv_user_image);
        tvDonateRice = (TextView) findViewById(R.id.tv_donate_rice);

        tvShareWord = (TextView) findViewById(R.id.tv_share_word);
        tvDonateItem = (TextView) findViewById(R.id.tv_donate_item);
        tvPeopleNum = (TextView) findViewById(R.id.tv_people_num);
        tvRank = (TextView) findViewById(R.id.tv_rank);
        tvProject = (TextView) findViewById(R.id.tv_project);

        tvDonor = (TextView) findViewById(R.id.tv_donor);
        tvRecipient = (TextView) findViewById(R.id.tv_recipient);
        ivBg = (ImageView) findViewById(R.id.iv_bg);
        tvThanks = (TextView) findViewById(R.id.tv_thanks);
        tvThanksContent = (TextView) findViewById(R.id.tv_thanks_content);

        // A non-zero reward from the result takes priority, and zero falls back to the configured
        // amount. Example: shareRewardRice 5 gives "5"; 0 gives whatever ConfigStore returns.
        if (ProgramState.quickDonateResult.shareRewardRice != 0) {
            riceCountText = ProgramState.quickDonateResult.shareRewardRice + "";
        } else {
            riceCountText = ConfigStore.getShareRewardRice();
        }

        // 头部
        tvUsername.setText(donateResult.userName);
        ivUserImage.setImageUrl(donateResult.userImageUrl);
        // Concatenating with "" makes a String, so setText treats the value as text; a bare int
        // would select the overload that looks it up as a string resource id.
        tvDonateRice.setText(donateResult.donateRice + "");
        showShareRewardText(tvShareWord);
        tvDonateItem.setText("相当于" + donateResult.itemCount + donateResult.itemUnit
                + donateResult.itemName);
        tvPeopleNum.setText("有" + donateResult.peopleCount + "人和我一起努力");
        tvRank.setText("第" + donateResult.rank + "名");

        showDonatedText(tvProject);

        tvDonor.setText(donateResult.donorName);
        tvRecipient.setText(donateResult.recipientName);

        tvThanks.setText("感谢你！有爱的" + donateResult.userName);
        tvThanksContent.setText(donateResult.thanksContent);

        // 下半部分
        shareContainer = findViewById(R.id.ll_self);

        bottomBar = findViewById(R.id.rl_bmp_bottom);
        // Kept INVISIBLE so it is laid out and has a size; captureAndShare makes it visible only
        // while drawing it.
        bottomBar.setVisibility(View.INVISIBLE);
        tvBmpBottom = (TextView) findViewById(R.id.tv_bmp_bottom);
        tvBmpBottom.setText("本项目由 " + donateResult.donorName + " 资助");

        tvDonor.setOnClickListener(this);
        tvRecipient.setOnClickListener(this);

        findViewById(R.id.iv_share_timeline).setOnClickListener(this);
        findViewById(R.id.iv_share_qzone).setOnClickListener(this);
        findViewById(R.id.iv_share_weibo).setOnClickListener(this);

        project = ProgramState.quickDonateResult.shareInfo;
        fillShareView();
    }

    /**
     * Shows a cancellable loading dialog and requests the first 30 rank entries for the program
     * with request code 1201. On error 0 it stores the parsed data in ProgramState.rankData and
     * then opens RankActivity; any other outcome is only logged.
     */
    private void loadRank(int programId) {
        LoadingDialog.showLoading(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                lastRankRequestTime = 0L;
            }
        });

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", AccountManager.getInstance().getUid());
        params.put("project_id", String.valueOf(programId));
        params.put("start", String.valueOf(0));
        params.put("limit", String.valueOf(30));

        // Example: a request started at 1000 sets the field to 1000. If the user cancels, the
        // field becomes 0, and the reply's check 1000 == 0 fails, so the reply neither dismisses a
        // newer dialog nor opens the rank screen.
        final long requestTime = System.currentTimeMillis();
        lastRankRequestTime = requestTime;

        ApiClient.getInstance().sendRequest(1201, params,
                new JsonResponseHandler() {
                    @Override
                    public void onRequestFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onRequestFailure(statusCode, headers, throwable, errorResponse);
                        if (requestTime == lastRankRequestTime) {
                            LoadingDialog.dismissLoading();
                            Log.i("devuser", "Track 33333 Fail");

                        }
                    }

                    @Override
                    public void onRequestSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onRequestSuccess(statusCode, headers, response);
                        if (requestTime == lastRankRequestTime) {
                            LoadingDialog.dismissLoading();

                            try {
                                if (response.getInt("error") == 0) {
                                    ProgramState.rankData = RankData
                                            .parse(response.getJSONObject("data"));

                                    startActivity(new Intent(DonateApplication
                                            .getInstance(), RankActivity.class));
                                    Log.i("devuser", "Track Share Success data:" + response);
                                } else {
                                    Log.i("devuser", "Track 11111 Fail");

                                }
                            } catch (Exception ex) {
                                DebugLog.logError(ex.getMessage());
                                Log.i("devuser", "Track 22222 Fail");

                            }

                        }
                    }
                });
    }

    /**
     * Fills the hidden wide layout with the same header and donation texts as the visible page, so
     * captureWideAndShare can draw it without further setup. The views are looked up inside
     * shareBitmapView because that layout reuses the visible page's ids.
     */
    private void fillShareView() {
        shareBitmapView = findViewById(R.id.share_bitmap_750);
        // INVISIBLE keeps the layout measured; GONE would leave it with zero size, and
        // drawViewToBitmap would throw on it.
        shareBitmapView.setVisibility(View.INVISIBLE);

        shareRootView = shareBitmapView.findViewById(R.id.rl_root);

        TextView tvUsernameBmp = (TextView) shareBitmapView
                .findViewById(R.id.tv_username);
        AsyncImageView ivUserImageBmp = (AsyncImageView) shareBitmapView
                .findViewById(R.id.iv_user_image);

        tvUsernameBmp.setText(donateResult.userName);
        ivUserImageBmp.setImageUrl(donateResult.userImageUrl);

        TextView tvDonateRiceBmp = (TextView) shareBitmapView
                .findViewById(R.id.tv_donate_rice);

        tvDonateRiceBmp.setText(donateResult.donateRice + "");

        TextView tvProjectBmp = (TextView) shareBitmapView
                .findViewById(R.id.tv_project);
        showDonatedText(tvProjectBmp);

        TextView tvDonateItemBmp = (TextView) shareBitmapView
                .findViewById(R.id.tv_donate_item);
        tvDonateItemBmp.setText("相当于" + donateResult.itemCount + donateResult.itemUnit
                + donateResult.itemName);

        TextView tvPeopleNumBmp = (TextView) shareBitmapView
                .findViewById(R.id.tv_people_num);
        tvPeopleNumBmp.setText("有" + donateResult.peopleCount + "人和我一起努力");

        TextView tvRank = (TextView) shareBitmapView.findViewById(R.id.tv_rank);
        tvRank.setText("第" + donateResult.rank + "名");

        TextView tvBottomBmp = (TextView) findViewById(R.id.tv_bmp_bottom);
        tvBottomBmp.setText("本项目由 " + donateResult.donorName + " 资助");

    }

    /**
     * Shows the explanation dialog at most once. The preference flag is written before the dialog
     * is shown, and once it reads 1 the check fails on every later visit. Nothing happens when the
     * result's stickTop is 0.
     */
    private void showStickTopDialog() {
        if (ProgramState.quickDonateResult.stickTop != 0) {
            if (PrefsUtil.getInt("first_stick_top",
                    "first_stick_top", 0) != 1) {
                PrefsUtil.putInt(
                        "first_stick_top",
                        "first_stick_top", 1);
                RiceAlertDialog dialog = new RiceAlertDialog.Builder(this)
                        .setTitle("该项目已移至首位")
                        .setMessage("单次捐赠超过" + ProgramState.quickDonateResult.stickTopRice + "粒米的项目将会自动移至列表首位，方便你再次捐赠！")
                        .setIcon(R.drawable.dialog_stick_top)
                        .setPositiveButton("知道了", null)
                        .create();
                DialogManager.getInstance().show(dialog);
            }
        }
    }

    /**
     * Consumes the pending reward so that later shares do not request it again, and removes the
     * reward text from the label.
     */
    private void resetShareButton() {
        FirstShareTracker.getInstance().consumeShareReward();
        tvShareWord.setText("分享");
    }

    /**
     * Requests the share reward with request code 406 and turns every outcome into a handler
     * message. Error 0 gives 148; a non-zero error gives 149 with the code in arg1; a network
     * failure or an unreadable reply gives 149 with arg1 left at 0. The null checks drop the
     * message once onDestroy has run.
     */
    private void reportShareReward() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("from_module",
                String.valueOf(71));
        params.put("uid", AccountManager.getInstance().getUid());
        ApiClient.getInstance().sendRequest(406, params,
                new JsonResponseHandler() {
                    @Override
                    public void onRequestFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onRequestFailure(statusCode, headers, throwable, errorResponse);
                        if (handler != null) {
                            handler.obtainMessage(149)
                                    .sendToTarget();
                        }
                        Log.i("devuser", "Track 333333 Fail");

                    }

                    @Override
                    public void onRequestSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onRequestSuccess(statusCode, headers, response);
                        Log.i("devuser", "Track Share data:" + response);

                        try {
                            int error = response.getInt("error");
                            if (error == 0) {
                                if (handler != null) {
                                    handler.obtainMessage(148)
                                            .sendToTarget();
                                }
                            } else {
                                if (handler != null) {
                                    Message msg = handler
                                            .obtainMessage(149);
                                    msg.arg1 = error;
                                    msg.sendToTarget();
                                }
                                Log.i("devuser", "Track 11111 Fail");

                            }
                        } catch (Exception ex) {
                            DebugLog.logError(ex.getMessage());
                            if (handler != null) {
                                handler.obtainMessage(149)
                                        .sendToTarget();
                            }
                            Log.i("devuser", "Track 22222 Fail");

                        }
                    }
                });
    }

    /**
     * Draws the view's current state, at its laid-out size, into a new ARGB_8888 bitmap of 4 bytes
     * per pixel, so a 750 by 1334 view takes about 4 MB. A view with width or height 0 makes
     * Bitmap.createBitmap throw IllegalArgumentException, which the callers catch.
     */
    public Bitmap drawViewToBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    @Override
    public void onBackPressed() {
        // Plays the same slide animation as the back button in onClick.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left,
                R.anim.slide_out_right);
    }

    @Override
    public void onClick(View v) {
        // Debounces every click on the page with a 500 ms window. Example: a click at 1000 is
        // accepted and stored; one at 1400 is dropped because 1500 > 1400; one at 1600 is
        // accepted.
        if (lastClickTime + 500 > System.currentTimeMillis()) {
            return;
        } else {
            lastClickTime = System.currentTimeMillis();
        }

        switch (v.getId()) {
        case R.id.btn_back:
            finish();
            overridePendingTransition(R.anim.slide_in_left,
                    R.anim.slide_out_right);
            break;

        case R.id.iv_share_timeline:
            captureAndShare(2);
            break;

        case R.id.iv_rank_btn:
            loadRank(programId);
            break;

        case R.id.tv_donor:
            InstitutionNavigator.getInstance().navigate(this,
                    1,
                    donateResult.donorId + "", donateResult.donorLogo, donateResult.donorIntro,
                    donateResult.donorName);
            break;

        case R.id.tv_recipient:
            InstitutionNavigator.getInstance().openRequest(this,
                    donateResult.recipientId + "");
            break;

        case R.id.iv_share_qzone:
            captureAndShare(4);
            break;

        // Screens at least 750 pixels wide share the wide layout, and narrower ones share the page
        // snapshot. Example: a width of 1080 takes the wide path, 720 the other.
        case R.id.iv_share_weibo: {
            WindowManager wm = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);

            DisplayMetrics d = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(d);
            if (d.widthPixels >= 750) {
                captureWideAndShare(0);
            } else {
                captureAndShare(0);
            }
            break;
        }

        default:
            break;
        }
    }

    /**
     * Created in onCreate on the main thread, so its messages are handled there and can update
     * views. The weak reference lets handleMessage skip its work once the page has been collected.
     */
    private class ResultHandler extends Handler {
        private WeakReference<QuickDonateResultPage> ref;

        ResultHandler(QuickDonateResultPage act) {
            ref = new WeakReference<QuickDonateResultPage>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            final QuickDonateResultPage rawAct = ref.get();
            if (rawAct == null) {
                return;
            }

            switch (msg.what) {
            // On success the reward is consumed, cached program state is cleared, a message pull
            // is scheduled, the current time is stored in preferences, and the reward amount is
            // shown in a toast.
            case 148:
                resetShareButton();

                // 清除缓存
                ProgramState.reset();
                //静默唤醒快速拉取消息
                PullAlarmScheduler.scheduleBackLongPull(DonateApplication.getInstance().getApplicationContext());
                PrefsUtil.putValue("wake_up_silence", "back_long_time", System.currentTimeMillis());

                ToastUtil.showCustom("获得" + riceCountText + "粒大米", true);
                break;

            case 149: {
                // Error 12002 also consumes the reward, so the page stops requesting it. Every
                // other code, including the 0 left by a network failure, keeps the reward pending
                // so the next share tries again.
                if (msg.arg1 == 12002) {
                    resetShareButton();
                    ToastUtil.showMessage("今天已经奖励过大米了哦");
                } else {
                    ToastUtil.showMessage("抱歉，奖励大米失败，请再次分享尝试");
                }
                break;
            }

            default:
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes queued reward messages and nulls the handler, so reportShareReward callbacks
        // that arrive later post nothing.
        if (handler != null) {
            handler.removeMessages(148);
            handler.removeMessages(149);
            handler = null;
        }

        // Closes a rank loading dialog that may still be showing when the page goes away.
        LoadingDialog.dismissLoading();

        EventBus.getDefault().unregister(this);

    }

    /**
     * EventBus picks this method by its name and parameter type and calls it on the main thread;
     * nothing is sent while SocialShare reports share type -1.
     */
    public void onEventMainThread(ShareTypeState event) {
        if (SocialShare.getShareType() != -1) {
            trackShareStat(SocialShare.getCurrentChannelName());
        }
    }

    /**
     * Requests the reward if one is pending, then uploads the donation statistics with the current
     * channel name.
     */
    public void onEventMainThread(ShareTypeEvent event) {
        if (SocialShare.getShareType() != -1) {
            reportShareIfLoggedIn();
            trackDonateStat(SocialShare.getCurrentChannelName());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
