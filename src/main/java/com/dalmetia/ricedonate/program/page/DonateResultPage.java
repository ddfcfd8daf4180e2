/*
 * Shows the outcome of a donation, reading every figure from the static ProgramState.currentRank,
 * and lets the user share it, claim a once-a-day share reward and open the donor ranking. onCreate
 * checks the intent and that shared state, then initViews fills the visible page and an off-screen
 * share card that is later drawn into a bitmap for image-based channels. Share buttons call
 * share(), which hands off to SocialShare; EventBus events from the share flow then either re-run
 * share() or claim the reward and open the ranking. Reward results come back from the network as
 * messages 148 or 149 on ResultHandler, which updates the page on the main thread.
 */
package com.dalmetia.ricedonate.program.page;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.DensityUtil;
import com.dalmetia.ricedonate.util.PrefsUtil;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.app.MBaseActivity;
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
import com.dalmetia.ricedonate.program.model.ShareBean;
import com.dalmetia.ricedonate.program.model.ShareInfo;
import com.dalmetia.ricedonate.share.helper.ShareTypeEvent;
import com.dalmetia.ricedonate.share.helper.ShareTypeState;
import com.dalmetia.ricedonate.share.helper.SocialShare;
import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 捐赠结果页
 */

public class DonateResultPage extends MBaseActivity implements View.OnClickListener {

    private TextView nameText;
    private AsyncImageView avatarView;
    private TextView riceText;
    private TextView shareText;
    private TextView itemText;
    private TextView peopleText;
    private TextView donorText;
    private TextView rankText;
    private TextView recipientText;
    private TextView titleText;
    private TextView thanksText;
    private TextView thanksContentText;
    private Button backButton;

    private View shadowTop;
    private View shadowBottom;
    private View cardTop;
    private View cardBottom;

    /**
     * Stays -1 when the intent carries no program id, which makes onCreate close the page.
     */
    private int programId;
    private RankEntry project;

    private View shareBitmapRoot;
    private View shareRoot;
    /**
     * Created in onCreate and set back to null in onDestroy; the reward callbacks check for null
     * so no message is posted after the page is gone.
     */
    private Handler handler = null;

    private long lastClickTime = 0;
    /**
     * Timestamp of the newest ranking request; a response is acted on only if its own timestamp
     * still equals this value.
     */
    private long lastRequestTime;

    /**
     * Reward amount as text, shown on the share label and in the reward toast.
     */
    private String shareRiceAmount;

    /**
     * Becomes true once the share card has been drawn and saved to the cache, so the card is
     * rendered at most once per page.
     */
    private boolean shareImageReady = false;
    private ShareInfo shareInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donate_result_page);
        programId = -1;
        Intent intent = getIntent();
        programId = intent.getIntExtra("intent_key_program_id", -1);
        // Both the id and the static rank data are required, because initViews and every click
        // handler dereference ProgramState.currentRank and project.
        if (programId < 0 || ProgramState.currentRank == null) {
            ToastUtil.showMessage("抱歉，捐助数据获取失败");
            DonateResultPage.this.finish();
        } else {
            project = ProgramState.currentRank;
            initViews();
            // Runs after initViews has set the reward label, so it replaces that text when today's
            // reward is already used.
            if (!FirstShareTracker.getInstance().isFirstShareToday()) {
                shareText.setText("分享");
            }
            // The handler must exist before events are registered, because an event can start a
            // reward claim whose callback posts to it.
            handler = new ResultHandler(this);
            EventBus.getDefault().register(this);
            showStickTopDialog();

            if(project != null) {
                DialogManager.getInstance().performWindows(project.windows);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (handler != null) {
            // Clearing pending reward messages and the handler stops a late network reply from
            // touching views of a destroyed page.
            handler.removeMessages(148);
            handler.removeMessages(149);
            handler = null;
        }
        LoadingDialog.dismissLoading();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    // 148: share reward granted, 149: share reward failed
    private static class ResultHandler extends Handler {
        /**
         * A weak reference means queued messages do not keep a finished page alive; handleMessage
         * simply drops the message once the page has been collected.
         */
        private WeakReference<DonateResultPage> pageRef;

        ResultHandler(DonateResultPage page) {
            pageRef = new WeakReference<DonateResultPage>(page);
        }

        @Override
        public void handleMessage(Message msg) {
            DonateResultPage pageHolder = pageRef.get();
            if (pageHolder == null) {
                return;
            }

            switch (msg.what) {
                case 148:
                    // Marks today's share as used before clearing ProgramState, so the next check
                    // in checkAndClaimReward returns false. With shareRiceAmount "20" the toast
                    // reads "获得20粒大米".
                    pageHolder.resetShareState();
                    ProgramState.reset();

                    PullAlarmScheduler.scheduleBackLongPull(DonateApplication.getInstance().getApplicationContext());
                    PrefsUtil.putLong2("wake_up_silence", "back_long_time", Long.valueOf(System.currentTimeMillis()));
                    ToastUtil.showToast("获得" + pageHolder.shareRiceAmount + "粒大米", true);
                    break;

                case 149:
                    // Server code 12002 means the reward was already given today, so the page
                    // records the share as used and stops offering the reward; any other code
                    // leaves it claimable for another try.
                    if (msg.arg1 == 12002) {
                        pageHolder.resetShareState();
                        ToastUtil.showMessage("今天已经奖励过大米了哦");
                    } else {
                        ToastUtil.showMessage("抱歉，奖励大米失败，请再次分享尝试");
                    }
                    break;
            }
        }
    }

    public void onEventMainThread(ShareTypeState st) {
        // A share type of -1 means no share is in progress; otherwise the share is retried on the
        // channel SocialShare last used.
        if (SocialShare.getShareType() != -1) {
            share(SocialShare.getCurrentChannel());
        }
    }

    public void onEventMainThread(ShareTypeEvent st) {
        // Once a share finishes, the daily reward is requested and the ranking is opened in
        // parallel; neither waits for the other.
        if (SocialShare.getShareType() != -1) {
            checkAndClaimReward();
            openRank(programId);
        }
    }

    /**
     * Channels 0 and 2 need the rendered card image, so the share stops if the image could not be
     * produced. Any other channel, such as 4 from the QZone button, goes straight to the share
     * screen.
     */
    private void share(int channel) {
        switch (channel) {
            // weibo (0) and WeChat timeline (2) share the rendered card image
            case 0:
            case 2:
                prepareShareImage();

                if (!shareImageReady) {
                    ToastUtil.showMessage("网络连接失败，请检查网络");
                    return;
                }
                break;
        }
        // Both the Weibo and the moments payload point at the same cached image file written by
        // prepareShareImage.
        ShareBean shareBean = shareInfo.toShareBean();
        shareBean.weiboBean.setImagePath(AppUtils.getCacheBitmapPath());
        shareBean.momentsBean.setImagePath(AppUtils.getCacheBitmapPath());
        shareBean.momentsBean.imageOnly = true;
        SocialShare.openShareActivity(shareBean, this, channel);
    }

    /**
     * Shows a loading dialog and fetches the first 30 ranking entries (start 0, limit 30). On a
     * zero error code it stores the parsed page in ProgramState.rankPage and starts RankActivity.
     */
    private void openRank(int projectId) {
        LoadingDialog.showLoading(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog clears the timestamp, so the reply to the cancelled
                // request no longer matches and is ignored.
                lastRequestTime = 0;
            }
        });

        HashMap<String, String> header = new HashMap<String, String>();
        header.put("uid", AccountManager.getInstance().getUid());
        header.put("project_id", String.valueOf(projectId));
        header.put("start", String.valueOf(0));
        header.put("limit", String.valueOf(30));
        // The request time is captured into the callback and also saved as the latest request. If
        // a second request starts before the first one answers, only the second reply dismisses
        // the dialog and opens the ranking.
        final long requestTime = lastRequestTime = System.currentTimeMillis();

        ApiClient.getInstance().sendRequest(1201, header, new JsonResponseHandler() {
            @Override
            public void onSuccess(int httpCode, Header[] headers, JSONObject json) {
                super.onSuccess(httpCode, headers, json);
                // Replies to superseded or cancelled requests skip all of this, including
                // dismissing the loading dialog.
                if (requestTime == lastRequestTime) {
                    LoadingDialog.dismissLoading();

                    try {
                        if (json.getInt("error") == 0) {
                            ProgramState.rankPage = RankData.fromJson(json.getJSONObject("data"));
                            Intent intent = new Intent(DonateApplication.getInstance(), RankActivity.class);
                            startActivity(intent);
                            Log.i("zhangsan", "Track " + "Share Success data:" + json);
                        } else {
                            Log.i("zhangsan", "Track " + "11111 Fail");
                        }
                    } catch (Exception e) {
                        DebugLog.logError(e.getMessage());
                        Log.i("zhangsan", "Track " + "22222 Fail");
                    }
                }
            }

            @Override
            public void onFailure(int httpCode, Header[] headers, Throwable error, JSONObject json) {
                super.onFailure(httpCode, headers, error, json);
                if (requestTime == lastRequestTime) {
                    LoadingDialog.dismissLoading();
                    Log.i("zhangsan", "Track " + "33333 Fail");
                }
            }
        });
    }

    /**
     * Asks for the reward only if today's share has not yet been recorded, which limits successful
     * claims to one per day on this device.
     */
    private void checkAndClaimReward() {
        if (FirstShareTracker.getInstance().isFirstShareToday()) {
            claimShareReward();
        }
    }

    /**
     * Records today's share and drops the reward promise from the share label; used both on
     * success and when the server says the reward was already given.
     */
    private void resetShareState() {
        FirstShareTracker.getInstance().markShared();
        shareText.setText("分享");
    }

    /**
     * Sends request 406 for the share reward and reports back only through the handler. Error 0
     * posts 148, and a non-zero code posts 149 with that code in arg1.
     */
    private void claimShareReward() {
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("from_module", String.valueOf(71));
        header.put("uid", AccountManager.getInstance().getUid());

        ApiClient.getInstance().sendRequest(406, header, new JsonResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(i, headers, jsonObject);
                Log.i("zhangsan", "Track " + "Share data:" + jsonObject);
                try {
                    int error = jsonObject.getInt("error");
                    if (error == 0) {
                        if (handler != null) {
                            handler.obtainMessage(148).sendToTarget();
                        }
                    } else {
                        if (handler != null) {
                            Message m = handler.obtainMessage(149);
                            m.arg1 = error;
                            m.sendToTarget();
                        }
                        Log.i("zhangsan", "Track " + "11111 Fail");
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                    if (handler != null) {
                        // A parse error or a network failure posts 149 with arg1 left at 0, which
                        // shows the generic retry message rather than the already-rewarded one.
                        handler.obtainMessage(149).sendToTarget();
                    }
                    Log.i("zhangsan", "Track " + "22222 Fail");
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(i, headers, throwable, jsonObject);
                if (handler != null) {
                    handler.obtainMessage(149).sendToTarget();
                }
                Log.i("zhangsan", "Track " + "333333 Fail");

            }
        });
    }

    @Override
    public void onClick(View v) {
        // ignore clicks within 500 ms of the previous one
        if (lastClickTime + 500L <= System.currentTimeMillis()) {
            // Only accepted clicks move the stamp. After an accepted click at 1000 ms, a click at
            // 1400 ms is ignored and one at 1500 ms passes; the first click always passes because
            // the stamp starts at 0.
            lastClickTime = System.currentTimeMillis();

            switch (v.getId()) {
                case R.id.btn_back:
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    break;
                case R.id.iv_rank_btn:
                    openRank(programId);
                    break;
                case R.id.tv_donor:
                    // The donor id is passed to the navigator as text, together with the donor's
                    // group, intro URL and title.
                    InstitutionNavigator.getInstance().navigate(this, 1, project.donorId + "",
                            project.donorGroup, project.donorIntroUrl, project.donorTitle);
                    break;
                case R.id.tv_recipient:
                    InstitutionNavigator.getInstance().openRequest(this, project.recipientUid + "");
                    break;
                case R.id.iv_share_weibo:
                    share(0);
                    break;
                case R.id.iv_share_qzone:
                    share(4);
                    break;
                case R.id.iv_share_timeline:
                    share(2);
                    break;
            }
        }
    }

    private void uploadStatistics(String shareChannel) {
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("module", "project_donated");
        header.put("s_sc", shareChannel);
        header.put("uid", AccountManager.getInstance().getUid());
        if (!ProgramState.currentRank.statsParam.equals("")) {
            header.put("stats_param", ProgramState.currentRank.statsParam);
        }
        ApiClient.getInstance().sendRequest(1702, header, new JsonResponseHandler() {
            @Override
            public void onSuccess(int httpCode, Header[] headers, JSONObject json) {
                super.onSuccess(httpCode, headers, json);
                try {
                    json.getInt("error");
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                }
            }

            @Override
            public void onFailure(int httpCode, Header[] headers, Throwable error, JSONObject json) {
                super.onFailure(httpCode, headers, error, json);
                Log.i("zhangsan", "Track " + "Statistics upload Fail");

            }
        });
    }

    private void uploadDonateStatistics(String shareChannel) {
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("module_id",""+ programId);
        header.put("module", "project_donated");
        header.put("s_sc", shareChannel);
        header.put("uid", AccountManager.getInstance().getUid());
        if (!ProgramState.currentRank.statsParam.equals("")) {
            header.put("stats_param", ProgramState.currentRank.statsParam);
        }
        ApiClient.getInstance().sendRequest(1703, header, new JsonResponseHandler() {
            @Override
            public void onSuccess(int httpCode, Header[] headers, JSONObject json) {
                super.onSuccess(httpCode, headers, json);
                try {
                    json.getInt("error");
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                }
            }

            @Override
            public void onFailure(int httpCode, Header[] headers, Throwable error, JSONObject json) {
                super.onFailure(httpCode, headers, error, json);
                Log.i("zhangsan", "Track " + "Statistics upload Fail");

            }
        });
    }

    /**
     * Binds every view of the result page, fills it from the current rank data and attaches the
     * click listener to the back, donor, recipient and share controls.
     */
    private void initViews() {
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        nameText = (TextView) findViewById(R.id.tv_name);
        avatarView = (AsyncImageView) findViewById(R.id.av_self);
        riceText = (TextView) findViewById(R.id.tv_donate_rice);
        shareText = (TextView) findViewById(R.id.tv_share_word);
        itemText = (TextView) findViewById(R.id.tv_donate_item);
        peopleText = (TextView) findViewById(R.id.tv_people_num);
        rankText = (TextView) findViewById(R.id.tv_rank);
        titleText = (TextView) findViewById(R.id.tv_title);
        donorText = (TextView) findViewById(R.id.tv_donor);
        donorText.setOnClickListener(this);
        recipientText = (TextView) findViewById(R.id.tv_recipient);
        recipientText.setOnClickListener(this);
        thanksText = (TextView) findViewById(R.id.tv_thanks);
        thanksContentText = (TextView) findViewById(R.id.tv_thanks_content);

        // A non-zero per-project reward wins. When shareAddRice is 0, the daily amount from
        // ConfigStore is shown instead.
        if (ProgramState.currentRank.shareAddRice != 0) {
            shareRiceAmount = ProgramState.currentRank.shareAddRice + "";
        } else {
            shareRiceAmount = ConfigStore.getSharePerDay();
        }

        nameText.setText(project.nickname);

        avatarView.setImageUrl(project.avatar);
        riceText.setText(project.theDonateRice + " 粒米");
        shareText.setText("分享获 " + shareRiceAmount + " 粒米");
        itemText.setText("相当于" + project.aboutItemCount + project.measureWord + project.aboutItemName);
        peopleText.setText("有 " + project.joinMemberNum + " 人和我一起努力");
        rankText.setText("第 " + project.rank + " 名");
        titleText.setText("为 「" + project.projectTitle + "」 捐赠了");
        donorText.setText(project.donorTitle);
        recipientText.setText(project.recipientTitle);
        thanksText.setText("感谢你！有爱的" + project.nickname + ":");
        thanksContentText.setText(project.donateShowContent);
        donorText.setOnClickListener(this);
        recipientText.setOnClickListener(this);
        findViewById(R.id.iv_share_timeline).setOnClickListener(this);
        findViewById(R.id.iv_share_qzone).setOnClickListener(this);
        findViewById(R.id.iv_share_weibo).setOnClickListener(this);

        // shareInfo is read here and later turned into the share payload in share(), so it must be
        // set before any share button can be pressed.
        shareInfo = ProgramState.currentRank.share;
        initShareCard();

        shadowTop = findViewById(R.id.rl_shadow);
        cardTop = findViewById(R.id.rl_card_top);
        // The card's height is known only after layout, so the shadow is sized in a posted
        // runnable. It becomes the card height plus 70 dp in pixels, for example 300 px plus 140
        // px on a display where 70 dp is 140 px.
        cardTop.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams lp = shadowTop.getLayoutParams();
                lp.height = cardTop.getHeight() + DensityUtil.dpToPx(70.0F);
                shadowTop.setLayoutParams(lp);
            }
        });

    }

    /**
     * Fills the hidden share card with the donor's name, amount, item equivalent, avatar, project
     * title, card image, card text and a 44 dp square QR code for the card URL.
     */
    private void initShareCard() {
        shareBitmapRoot = findViewById(R.id.share_bitmap_750);
        // INVISIBLE rather than GONE keeps the card laid out with a real size, which captureView
        // needs to produce a non-empty bitmap.
        shareBitmapRoot.setVisibility(View.INVISIBLE);
        shareRoot = shareBitmapRoot.findViewById(R.id.rl_root);

        TextView tvRice = (TextView) shareBitmapRoot.findViewById(R.id.tv_rice);
        tvRice.setText(project.nickname + "捐了 " + project.theDonateRice + " 粒米");

        TextView tvItem = (TextView) shareBitmapRoot.findViewById(R.id.tv_donate_item);
        tvItem.setText("相当于" + project.aboutItemCount + project.measureWord + project.aboutItemName);

        AsyncImageView avImg = (AsyncImageView) shareBitmapRoot.findViewById(R.id.av_self);
        avImg.setImageUrl(project.avatar);

        TextView tvTitle = (TextView) shareBitmapRoot.findViewById(R.id.tv_title);
        tvTitle.setText(project.projectTitle);

        AsyncImageView cardImage = (AsyncImageView) shareBitmapRoot.findViewById(R.id.av_image);
        cardImage.setImageUrl(project.cardImg);

        TextView tvCardTitle = (TextView) shareBitmapRoot.findViewById(R.id.tv_content);
        tvCardTitle.setText(project.cardContent);

        ImageView qrv = (ImageView) shareBitmapRoot.findViewById(R.id.iv_qr_code);
        qrv.setImageBitmap(AppUtils.createQrBitmap(project.cardUrl, DensityUtil.dpToPx(44.0F), DensityUtil.dpToPx(44.0F)));

        cardBottom = shareBitmapRoot.findViewById(R.id.rl_card);
        this.shadowBottom = shareBitmapRoot.findViewById(R.id.rl_shadow);
        // The card's shadow is sized after layout in the same way as on the main page, but with 24
        // dp of extra height.
        cardBottom.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams lp = shadowBottom.getLayoutParams();
                lp.height = cardBottom.getHeight() + DensityUtil.dpToPx(24.0F);
                shadowBottom.setLayoutParams(lp);
            }
        });
    }

    /**
     * The notice appears only when the project is stuck to the top and the flag in preferences is
     * not yet 1. The flag is written before the dialog is queued, so it shows at most once even if
     * it is never read.
     */
    private void showStickTopDialog() {
        if (ProgramState.currentRank.stickTop      == 0 ||
            PrefsUtil.getInt2("first_stick_top", "first_stick_top", 0) == 1) {
            return;
        }

        PrefsUtil.putInt2("first_stick_top", "first_stick_top", 1);

        // stickRice is the single-donation threshold that moves a project to the top of the list,
        // and it is shown to the user in the text.
        String message = "单次捐赠超过" + ProgramState.currentRank.stickRice + "粒米的项目将会自动移至列表首位，方便你再次捐赠！";

        DialogManager.getInstance().enqueue(new RiceAlertDialog.Builder(this).setTitle((CharSequence) "该项目已移至首位")
                .setMessage(message).setIconRes(R.drawable.dialog_stick_top).setPositiveButton("知道了", (DialogInterface.OnClickListener) null).create());
    }

    /**
     * Renders the share card once and saves it to the cache. A failed capture leaves the flag
     * false, so the next share attempt tries again.
     */
    private void prepareShareImage() {
        if (!shareImageReady) {
            // The card is made visible only for the capture and hidden again right after, so the
            // user never sees it on screen.
            shareBitmapRoot.setVisibility(View.VISIBLE);
            Bitmap bitmap = null;
            try {
                bitmap = captureView(shareRoot);
            } catch (Exception e) {
                DebugLog.logError(e.getMessage());
            }
            shareBitmapRoot.setVisibility(View.INVISIBLE);

            if (bitmap == null) {
                ToastUtil.showMessage("图片数据错误，分享失败");
            } else {
                // The ready flag follows the result of the save, so an image that fails to write
                // is treated as not ready.
                shareImageReady = AppUtils.saveCacheBitmap(bitmap);
            }
        }
    }

    /**
     * Draws the view at its current laid-out size into a new ARGB_8888 bitmap. If the width or
     * height is 0, Bitmap.createBitmap throws, and prepareShareImage catches that and treats it as
     * a failed capture.
     */
    public Bitmap captureView(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }
}
