/*
 * Shows the outcome of a quick donation from the shared DonateCache.donateInfo record and turns
 * part of the screen into a shareable image. onCreate checks the intent's program id and the
 * cached record, fills the texts and colored spans, registers with EventBus and may show a
 * one-time dialog. A share button snapshots the card area and a hidden footer, stacks them with
 * mergeBitmap and hands the image to ShareUtil. EventBus callbacks then post share statistics and,
 * while a reward is available, a share-record request. The rank button shows a loading dialog and
 * sends a rank request stamped into lastRequestTime, and onDestroy clears handler messages, the
 * dialog, the subscription and the share helper.
 */
package com.dalmetia.ricedonate.program.page;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.config.DefaultsHelper;
import com.dalmetia.ricedonate.util.ToastUtil;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.request.RequestManager;
import com.dalmetia.ricedonate.framework.widgets.AlertDialogBuilder;
import com.dalmetia.ricedonate.framework.widgets.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.dalmetia.ricedonate.institution.navigation.InstitutionNavigator;
import com.dalmetia.ricedonate.program.model.DonateCache;
import com.dalmetia.ricedonate.program.model.ProgramEvent;
import com.dalmetia.ricedonate.program.model.ProgramInfo2;
import com.dalmetia.ricedonate.program.model.ShareChannel;
import com.dalmetia.ricedonate.program.model.ShareInfo;
import com.dalmetia.ricedonate.program.model.ShareResultEvent;
import com.dalmetia.ricedonate.program.model.ShareUtil;
import com.dalmetia.ricedonate.program.model.LoginStateManager;
import com.torletor.demo.frame.ShareResult;
import com.torletor.demo.frame.SocialShareHelper;
import com.torletor.demo.frame.social.content.ImageShareContent;
import com.torletor.demo.frame.social.content.MomentsShareResponse;
import com.torletor.demo.frame.social.content.ShareFileContent;
import de.greenrobot.event.EventBus;

import java.util.HashMap;

public class QuickDonateResultPage2 extends MBaseActivity implements View.OnClickListener {
    /**
     * Same object as DonateCache.donateInfo, assigned in onCreate only after the null check; the
     * donor and recipient clicks read their ids from it.
     */
    private ProgramInfo2 program;
    private AsyncImageView userImage;
    private TextView usernameText;
    private TextView riceText;

    TextView shareWordText;
    private TextView bmpBottomText;

    private TextView donateItemText;
    private TextView peopleNumText;
    private TextView rankText;
    private TextView projectText;
    private TextView donorText;
    private TextView recipientText;

    private TextView thanksText;
    private TextView thanksContentText;

    private Button backButton;
    private View captureArea;
    private View bmpBottomLayout;

    private ImageView bgImage;

    /**
     * Read from the intent extra, -1 when absent; any negative value makes onCreate finish early.
     */
    private int programId;

    private LoadingDialog loadingDialog;
    private ShareInfo shareContent;
    private SocialShareHelper shareHelper;

    /**
     * Stays null when onCreate finishes early, which is why onDestroy checks it before removing
     * messages.
     */
    Handler handler = null;

    /**
     * Runs on the main thread for each ProgramEvent posted while registered. Every channel posts
     * the click statistic as request 301, but only qzone also goes through reportShare here; weibo
     * and moments reach reportShare through the ShareResultEvent handler instead.
     */
    public void onEventMainThread(ProgramEvent event) {
        Log.e("rowan", "share:" + event.channel);
        ShareChannel shareTag = event.channel;
        if (event.channel == ShareChannel.qzone) {
            reportShare(ShareChannel.qzone);
        }
        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("module", "project_donated");
        postParams.put("s_sc", "" + shareTag);
        postParams.put("uid", AccountManager.getInstance().getUid());
        if (!DonateCache.donateInfo.statsParam.equals("")) {
            postParams.put("stats_param", DonateCache.donateInfo.statsParam);
        }

        RequestManager.getInstance().sendRequest(301, postParams, new ShareClickStatCallback());
    }
    /**
     * Reward amount as text: the cached shareRice when nonzero, else the configured default; used
     * only to build the share label.
     */
    String riceAmount;
    /**
     * Posts the completed-share statistic as request 302 with the same fields as the click
     * statistic; static because it uses no page state.
     */
    private static void reportShareStat(final String tag) {
        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("module", "project_donated");
        postParams.put("s_sc", tag);
        postParams.put("uid", AccountManager.getInstance().getUid());
        if (!DonateCache.donateInfo.statsParam.equals("")) {
            postParams.put("stats_param", DonateCache.donateInfo.statsParam);
        }

        RequestManager.getInstance().sendRequest(302, postParams, new ShareStatDefaultCallback());
    }

    /**
     * A ShareFileContent platform counts as weibo, and MomentsShareResponse or ImageShareContent
     * counts as moments. Only RES_OK results are reported, each through both reportShare and
     * statistic 302; any other platform or result is ignored.
     */
    public void onEventMainThread(ShareResultEvent event) {
        if (event.platform instanceof ShareFileContent && event.result == ShareResult.RES_OK) {
            reportShare(ShareChannel.weibo);
            reportShareStat("" + ShareChannel.weibo);
        }
        else if ((event.platform instanceof MomentsShareResponse || event.platform instanceof ImageShareContent)
                && event.result == ShareResult.RES_OK) {
            reportShare(ShareChannel.moments);
            reportShareStat("" + ShareChannel.moments);
        }
    }

    /**
     * The channel is a ShareChannel ordinal minus one, as computed in onClick, and is passed
     * unchanged to ShareUtil.shareBitmap. Nothing happens when the capture area was not found.
     */
    private void shareToPlatform(final int channel) {
        if (captureArea != null) {
            // Puts the screen into its snapshot look before drawing: the back button is hidden but
            // still takes space, the background image is shown and a solid gray sits behind the
            // card. The same settings are undone after both captures.
            backButton.setVisibility(View.INVISIBLE);
            bgImage.setVisibility(View.VISIBLE);
            captureArea.setBackgroundColor(getResources().getColor(R.color.gray7));
            captureArea.setDrawingCacheEnabled(true);
            Bitmap imgBmp = null;
            try {
                // createBitmap throws when the view has zero width or height, for example before
                // layout. The exception is swallowed, and the null bitmap ends the share with a
                // toast.
                imgBmp = captureView(captureArea);
            }
            catch (Exception e) {

            }
            if(imgBmp == null){
                ToastHelper.show(this, "截图数据错误，分享失败", false);
                return;
            }
            // The footer was made INVISIBLE rather than GONE in onCreate, so it already has a
            // measured size. Showing it just for the draw puts its text into the second snapshot
            // without shifting the rest of the layout.
            bmpBottomLayout.setVisibility(View.VISIBLE);
            bmpBottomLayout.setDrawingCacheEnabled(true);

            Bitmap shareBmp = null;
            try{
                shareBmp = captureView(bmpBottomLayout);
            }catch (Exception e) {

            }
            if(shareBmp == null){
                ToastHelper.show(this, "截图数据错误，分享失败", false);
                return;
            }
            bmpBottomLayout.setVisibility(View.INVISIBLE);
            
            backButton.setVisibility(View.VISIBLE);
            bgImage.setVisibility(View.GONE);
            captureArea.setBackgroundColor(getResources().getColor(R.color.none));

            // The footer image goes below the card image, so the shared picture is the card with
            // the sponsor line underneath.
            ShareUtil.shareBitmap(shareHelper, shareContent, mergeBitmap(imgBmp, shareBmp), this, channel, shareContent.title);
        }
    }
    // Stacks bottomBitmap below topBitmap in one image
    private static Bitmap mergeBitmap(Bitmap topBitmap , Bitmap bottomBitmap ){

        // Width comes from the top image only: a wider bottom image is clipped, and a narrower one
        // leaves transparent pixels to its right. For a 720x1000 card and a 720x200 footer, the
        // result is 720x1200 with the footer drawn from y=1000.
        int width = topBitmap.getWidth();
        int height = topBitmap.getHeight() + bottomBitmap.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap ( topBitmap , 0, 0, null);
        canvas.drawBitmap (bottomBitmap, 0, topBitmap.getHeight(), null);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();

        return bitmap;
    }
    /**
     * Sends request 46 for this user, with ShareRecordCallback holding the page, only while
     * LoginStateManager reports a share reward available. The toast naming the channel is shown
     * either way.
     */
    private void reportShare(final ShareChannel channel) {
        LoginStateManager.getInstance();
        if (LoginStateManager.isShareRewardAvailable()) {
            HashMap<String, String> postParams = new HashMap<String, String>();
            postParams.put("from_module", String.valueOf(71));
            postParams.put("uid", AccountManager.getInstance().getUid());

            RequestManager.getInstance().sendRequest(46, postParams, new ShareRecordCallback(this));
        }

        ToastUtil.showToast(this, "" + channel);
    }

    // Share reward was used up: show the plain share label
    static void clearShareReward(QuickDonateResultPage2 page) {
        // Clears the reward state in LoginStateManager before replacing the colored reward label
        // with the same plain text onCreate uses when no reward is available.
        LoginStateManager.getInstance();
        LoginStateManager.clearShareReward();
        page.shareWordText.setText("分享");
    }

    // Invalidates the pending rank request
    static void resetLastRequestTime(QuickDonateResultPage2 page) {
        // Zero is never a System.currentTimeMillis stamp handed out by the rank click, so after
        // this the field no longer equals the stamp of any request already sent.
        page.lastRequestTime = 0L;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.iv_share_timeline:
                // Each share icon passes its ShareChannel ordinal minus one as the channel number
                // that ShareUtil receives.
                shareToPlatform(ShareChannel.moments.ordinal() - 1);
                break;
            case R.id.iv_share_weibo:
                shareToPlatform(ShareChannel.weibo.ordinal() - 1);
                break;
            case R.id.iv_share_qzone:
                shareToPlatform(ShareChannel.qzone.ordinal() - 1);

                break;
            case R.id.btn_back:
                // Uses the same slide animation as onBackPressed, so both ways out look alike.
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;

            case R.id.tv_donor:
                // The donor and recipient names open InstitutionNavigator with the cached ids as
                // strings, passing 11 for the donor and 1 for the recipient.
                InstitutionNavigator.getInstance().open(this, 11, program.donorId + "");
                break;
            case R.id.tv_recipient:
                InstitutionNavigator.getInstance().open(this, 1, program.recipientId + "");
                break;
            case R.id.iv_rank_btn:
                int pId = programId;
                RankDialogCancelListener cancelListener = new RankDialogCancelListener(this);
                // The dialog is created lazily and reused. dismissLoadingDialog nulls it after
                // dismissing, so the next click after a dismissal builds a new one. The cancel
                // listener is attached again on every click.
                if (loadingDialog == null) {
                    loadingDialog = LoadingDialog.create(this);
                }
                loadingDialog.setOnCancelListener(cancelListener);
                loadingDialog.show();

                HashMap<String, String> postParams = new HashMap<String, String>();
                postParams.put("uid", AccountManager.getInstance().getUid());
                postParams.put("project_id", String.valueOf(pId));
                // Asks for the first page of the ranking: 30 entries starting at offset 0.
                postParams.put("start", String.valueOf(0));
                postParams.put("limit", String.valueOf(30));

                // The same stamp is stored in lastRequestTime and given to the callback, so the
                // field always holds the stamp of the latest rank click unless
                // resetLastRequestTime zeroes it.
                long currentRequestTime = System.currentTimeMillis();
                lastRequestTime = currentRequestTime;
                RequestManager.getInstance().sendRequest(131, postParams,
                        new RankRequestCallback(this, currentRequestTime));

                break;
        }
    }

    long lastRequestTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_donate_result_page2);
        // Result code 1 is set before validation, so the caller receives it even when the page
        // finishes at once.
        setResult(1);

        programId = -1;
        programId = getIntent().getIntExtra("intent_key_program_id", -1);
        // On a negative id or a null cached record, the page leaves before any view, listener,
        // handler or EventBus registration is set up.
        if ((programId < 0) || (DonateCache.donateInfo == null)) {
            ToastHelper.show(this, "抱歉，捐助数据获取失败", false);
            finish();
            return;
        }
        program = DonateCache.donateInfo;

        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        usernameText = (TextView) findViewById(R.id.tv_username);
        userImage = (AsyncImageView) findViewById(R.id.iv_user_image);

        riceText = (TextView) findViewById(R.id.tv_donate_rice);
        shareWordText = (TextView) findViewById(R.id.tv_share_word);
        donateItemText = (TextView) findViewById(R.id.tv_donate_item);
        peopleNumText = (TextView) findViewById(R.id.tv_people_num);
        rankText = (TextView) findViewById(R.id.tv_rank);
        projectText = (TextView) findViewById(R.id.tv_project);
        donorText = (TextView) findViewById(R.id.tv_donor);
        recipientText = (TextView) findViewById(R.id.tv_recipient);

        bgImage = (ImageView) findViewById(R.id.iv_bg);
        thanksText = (TextView) findViewById(R.id.tv_thanks);
        thanksContentText = (TextView) findViewById(R.id.tv_thanks_content);

        if (DonateCache.donateInfo.shareRice != 0) {
            riceAmount = DonateCache.donateInfo.shareRice + "";
        }
        else {
            riceAmount = DefaultsHelper.getDefaultShareRice();
        }

        usernameText.setText(program.userName);
        userImage.setImageUrl(program.userImageUrl);

        riceText.setText(program.donateRice + "");
        // Three spans color the reward label. With riceAmount "10", "分享获" ends at j=3, "10粒" at
        // k=6 and "大米" at l=8. This gives gray over [0,3), orange over [3,6) and gray over [6,8).
        SpannableStringBuilder ssb7 = new SpannableStringBuilder();
        ssb7.append("分享获");
        int j = ssb7.length();

        ssb7.append(riceAmount + "粒");
        int k = ssb7.length();

        ssb7.append("大米");
        int l = ssb7.length();
        ssb7.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray4)), 0, j,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ssb7.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange1)), j, k,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb7.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray4)), k, l,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        shareWordText.setText(ssb7);

        donateItemText.setText("相当于" + program.itemCount + program.itemUnit + program.itemName);
        peopleNumText.setText("有" + program.peopleNum + "人和我一起努力");
        rankText.setText("第" + program.rank + "名");

        // Same span pattern for the project line: "为" gives i2=1, a four-character project name
        // ends at j2=5, and "项目捐赠了" ends at k2=10, so only the name is orange.
        SpannableStringBuilder ssb8 = new SpannableStringBuilder();
        ssb8.append("为");
        int i2 = ssb8.length();

        ssb8.append(program.projectName + "");
        int j2 = ssb8.length();

        ssb8.append("项目捐赠了");
        int k2 = ssb8.length();
        ssb8.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray2)), 0, i2,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ssb8.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange1)), i2, j2,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb8.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray2)), j2, k2,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        projectText.setText(ssb8);

        donorText.setText(program.donorName);
        recipientText.setText(program.recipientName);

        thanksText.setText("感谢你！有爱的" + program.userName);
        thanksContentText.setText(program.thanksContent);

        // captureArea is the region snapshotted for sharing, and bmpBottomLayout is the footer
        // added below it in the shared image.
        captureArea = findViewById(R.id.ll_self);
        findViewById(R.id.rl_card_down);
        bmpBottomLayout = findViewById(R.id.rl_bmp_bottom);
        bmpBottomLayout.setVisibility(View.INVISIBLE);
        bmpBottomText = (TextView) findViewById(R.id.tv_bmp_bottom);
        bmpBottomText.setText("本项目由 " + program.donorName + " 资助");

        donorText.setOnClickListener(this);
        recipientText.setOnClickListener(this);

        findViewById(R.id.iv_share_timeline).setOnClickListener(this);
        findViewById(R.id.iv_share_qzone).setOnClickListener(this);
        findViewById(R.id.iv_share_weibo).setOnClickListener(this);

        // shareContent supplies the share metadata, including the title passed on each share. The
        // helper is tied to this activity and released in onDestroy.
        shareContent = DonateCache.donateInfo.shareInfo;
        shareHelper = new SocialShareHelper();
        shareHelper.attachActivity(this);

        LoginStateManager.getInstance();
        // Replaces the span label set above with plain text when no share reward remains.
        if (!LoginStateManager.isShareRewardAvailable()) {
            shareWordText.setText("分享");
        }
        handler = new ResultPageHandler(this, this);

        // From here on, ProgramEvent and ShareResultEvent posts reach the onEventMainThread
        // methods until onDestroy unregisters.
        EventBus.getDefault().register(this);

        // For a stickTop project, the explanatory dialog appears only once. The flag in private
        // preferences is written with commit before the dialog is shown, and any later visit
        // returns at the flag check.
        if (DonateCache.donateInfo.stickTop != 0) {
            SharedPreferences sp = getSharedPreferences("first_stick_top", Activity.MODE_PRIVATE);
            int i = sp.getInt("first_stick_top", 0);
            if (i == 1) {
                return;
            }

            getSharedPreferences("first_stick_top", Activity.MODE_PRIVATE).edit()
                    .putInt("first_stick_top", 1).commit();

            new AlertDialogBuilder(this).setTitle("该项目已移至首位").setMessage("单次捐赠超过1000粒米的项目将会自动移至列表首位，方便你再次捐赠！")
                    .setIcon(R.drawable.dialog_stick_top)
                    .setPositiveButton("知道了", (DialogInterface.OnClickListener) null)
                    .create().show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued handler messages of both kinds so none run against the destroyed page. The
        // checks on handler and shareHelper cover the early-finish path in onCreate.
        if (handler != null) {
            handler.removeMessages(MSG_REMOVE_SHARE_DIALOG);
            handler.removeMessages(MSG_CAPTURE);
        }
        dismissLoadingDialog();
        EventBus.getDefault().unregister(this);
        if (shareHelper != null) {
            shareHelper.release();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private static final int MSG_REMOVE_SHARE_DIALOG = 1;
    private static final int MSG_CAPTURE = 2;

    /**
     * Only a showing dialog is dismissed and dropped; one that exists but is hidden is kept for
     * reuse by the rank click.
     */
    void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * The bitmap matches the view's current size. view.draw renders the view and its children from
     * the view's own top-left corner, with whatever visibility they have at that moment.
     */
    private static final Bitmap captureView(View view) {
        final Bitmap captureBitmap = Bitmap.createBitmap(
                (int) (view.getWidth()),
                (int) (view.getHeight()),
                Bitmap.Config.ARGB_8888);

        // 保存View内容到bitmap
        Canvas canvas = new Canvas(captureBitmap);
        view.draw(canvas);

        return captureBitmap;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (shareHelper != null) {
            // Every activity result is forwarded to the share helper once the helper exists.
            shareHelper.handleActivityResult(requestCode, resultCode, data);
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
