/*
 * Runs one social share, either from a bottom panel of platform buttons or, when a "share_type"
 * extra is present, straight away behind a loading dialog. Button taps map to platform codes (0
 * Weibo, 1 WeChat, 2 timeline, 3 QQ, 4 Qzone) passed to SocialShare.shareWithShortLink. Results
 * come back through onActivityResult for QQ, onNewIntent and the WbShareCallback methods for
 * Weibo, and EventBus events, and each path ends in dismiss. A timeout handler posts a stop
 * message 10 seconds after a share starts and dismisses the page unless it is paused. The flags
 * shown, interactive and paused decide how back presses, taps and the timeout behave.
 */
package com.dalmetia.ricedonate.share;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.program.model.ShareBean;
import com.dalmetia.ricedonate.share.helper.ShareDoneEvent;
import com.dalmetia.ricedonate.share.helper.ShareTypeEvent;
import com.dalmetia.ricedonate.share.helper.ShareTypeEvent2;
import com.dalmetia.ricedonate.share.helper.SocialShare;
import com.dalmetia.ricedonate.util.DensityUtil;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.tencent.tauth.Tencent;

import java.lang.ref.WeakReference;

public class ShareActivity extends Activity implements View.OnClickListener,
        WbShareCallback {

    protected View background;
    protected View weixinButton;
    protected View timelineButton;
    protected View sinaButton;
    protected View qqButton;
    protected View qzoneButton;
    protected View dialogLayout;
    /**
     * True from the start of the slide-in until the slide-out ends, so a back press while the
     * panel is up animates it away instead of leaving at once.
     */
    protected boolean shown = false;
    protected ShareActivity activity;
    protected ShareBean shareBean = null;
    /**
     * Cleared in direct-share mode: onClick then ignores taps, and dismiss finishes at once
     * without the slide-out.
     */
    protected boolean interactive = true;
    /**
     * Tracks onPause and onResume, so the timeout does not close the page while another app's
     * share screen is in front.
     */
    private boolean paused = false;
    /**
     * Created only by the first initShare and set to null in onDestroy, so timeouts are posted
     * only while the page is alive.
     */
    private TimeoutHandler handler = null;

    /**
     * 初始化分享页面：读取分享数据并绑定按钮，传入分享类型时直接分享，否则弹出分享面板。
     */
    protected void initShare(){
        activity = this;
        // onDestroy removes this registration. DynamicShareActivity calls this again on its own
        // layout after onCreate did: that call binds the new views but neither registers nor
        // starts a direct share again.
        boolean again = EventBus.getDefault().isRegistered(this);
        if (!again) {
            EventBus.getDefault().register(this);
            handler = new TimeoutHandler(this);
        }

        // The share data arrives as a Parcelable under "share_bean".
        shareBean = getIntent().getParcelableExtra("share_bean");
        if (shareBean == null){
            ToastUtil.showMessage("没有分享数据");
            LoadingDialog.dismissLoading();
            // 重置状态
            SocialShare.resetShareType();
            this.finish();
        }

        bindViews();

        // The default of -1 means no type was passed, which selects panel mode.
        int shareType = getIntent().getIntExtra("share_type", -1);
        if(shareType != -1){
            if (again) {
                return;
            }
            // 传入非-1的分享类型时直接分享，不显示分享面板
            interactive = false;
            LoadingDialog.showLoading(activity, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    ShareActivity.this.finish();
                }
            });
            // 设置分享超时提示时间
            if (handler != null)
                handler.sendMessageDelayed(handler.obtainMessage(TimeoutHandler.WHAT_TIMEOUT_STOP), TimeoutHandler.DURATION_TIMEOUT_LOGIN);
            SocialShare.shareWithShortLink(shareBean, activity, shareType);
        }else{
            background.setVisibility(View.VISIBLE);
            dialogLayout.setVisibility(View.VISIBLE);

            showDialog();
        }
    }

    public void showDialog(){
        // Slides the panel up from 254 dp below its resting place to 0 over 300 ms.
        TranslateAnimation animation = new TranslateAnimation(0, 0,
                DensityUtil.dp2px(254f),0);
        animation.setDuration(300);
        dialogLayout.startAnimation(animation);
        shown = true;
    }

    public void dismiss(){
        LoadingDialog.dismissLoading();

        if(!interactive){
            finish();
        }else{
            // Runs the slide-in in reverse. setFillAfter keeps the panel off-screen after the
            // animation, so it does not jump back before onAnimationEnd finishes the page.
            TranslateAnimation animation = new TranslateAnimation(0, 0,
                    0, DensityUtil.dp2px(254f));
            animation.setDuration(300);
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    shown = false;
                    ShareActivity.this.finish();
                }
            });
            dialogLayout.startAnimation(animation);
        }
    }

    /**
     * 绑定按钮。
     */
    protected void bindViews(){
        qqButton = findViewById(R.id.tv_share_qq_click);
        qzoneButton = findViewById(R.id.tv_share_qzone_click);
        sinaButton = findViewById(R.id.tv_share_sina_click);
        weixinButton = findViewById(R.id.tv_share_weixin_click);
        timelineButton = findViewById(R.id.tv_share_timeline_click);

        qqButton.setOnClickListener(this);
        qzoneButton.setOnClickListener(this);
        sinaButton.setOnClickListener(this);
        weixinButton.setOnClickListener(this);
        timelineButton.setOnClickListener(this);
        findViewById(R.id.root).setOnClickListener(this);
        findViewById(R.id.tv_share_cancel).setOnClickListener(this);

        background = findViewById(R.id.tv_bg);
        dialogLayout = findViewById(R.id.rl_share_dialog);
    }

    @Override
    public void finish() {
        // Every exit path reaches this override, including dismiss, the loading-dialog cancel, the
        // timeout and a plain back press, so the cleanup below always runs.
        super.finish();
        LoadingDialog.dismissLoading();
        // 重置状态
        SocialShare.resetShareType();
        // 去掉finish时候的切换动画。
        this.overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The QQ result is handed to the Tencent SDK with SocialShare's listener before the page
        // closes.
        Tencent.onActivityResultData(requestCode, resultCode, data, SocialShare.tencentShare);
        dismiss();
    }

    @Override
    public void onBackPressed() {
        if (shown) {
            dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // In direct-share mode the share has already started, so taps do nothing.
        if(!interactive)
            return;

        // The loading dialog is shown before the switch even for root and cancel taps, but their
        // dismiss call removes it again at once.
        LoadingDialog.showLoading(activity, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                ShareActivity.this.finish();
            }
        });

        // 设置分享超时提示时间
        if (handler != null)
            handler.sendMessageDelayed(handler.obtainMessage(TimeoutHandler.WHAT_TIMEOUT_STOP), TimeoutHandler.DURATION_TIMEOUT_LOGIN);

        // Each platform button passes its code, for example the QQ button passes 3. Taps on the
        // root or the cancel view close the panel.
        switch (v.getId()) {
            case R.id.tv_share_qq_click:
                SocialShare.shareWithShortLink(shareBean, activity, 3);
                break;
            case R.id.tv_share_qzone_click:
                SocialShare.shareWithShortLink(shareBean, activity, 4);
                break;
            case R.id.tv_share_sina_click:
                SocialShare.shareWithShortLink(shareBean, activity, 0);
                break;
            case R.id.tv_share_weixin_click:
                SocialShare.shareWithShortLink(shareBean, activity, 1);
                break;
            case R.id.tv_share_timeline_click:
                SocialShare.shareWithShortLink(shareBean, activity, 2);
                break;
            case R.id.root:
            case R.id.tv_share_cancel:
                dismiss();
                break;
            default:
                dismiss();break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_dialog);
        initShare();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in initShare.
        EventBus.getDefault().unregister(this);
        if(handler != null){
            // Dropping pending timeouts keeps a stop message from reaching a destroyed page.
            handler.removeMessages(TimeoutHandler.WHAT_TIMEOUT_STARTSHARE);
            handler.removeMessages(TimeoutHandler.WHAT_TIMEOUT_STOP);
            handler = null;
        }
    }

    /**
     * 未安装对应客户端时提示并关闭页面
     */
    public void onEventMainThread(ShareTypeEvent2 event){
        // The switch reads the event class's static shareType rather than the event object. Codes
        // with no case skip the toast and only dismiss.
        switch(ShareTypeEvent2.shareType) {
            case 0:
                ToastUtil.showMessage("请先安装微博");
                break;
            case 1:
            case 2:
                ToastUtil.showMessage("请先安装微信");
                break;
            case 3:
            case 4:
                ToastUtil.showMessage("请先安装QQ");
                break;
        }
        dismiss();
    }

    /**
     * 分享结束后关闭页面。
     */
    public void onEventMainThread(ShareDoneEvent event){
        dismiss();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Weibo returns its result as a new intent, which SocialShare's handler reports back
        // through this page's WbShareCallback methods.
        SocialShare.shareHandler.doResultIntent(intent, this);
        dismiss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onWbShareCancel(){
        dismiss();
    }

    @Override
    public void onWbShareFail(){
        dismiss();
    }

    @Override
    public void onWbShareSuccess(){
        // 0 is the Weibo code, matching the Sina button.
        EventBus.getDefault().post(new ShareTypeEvent(0));
        dismiss();
    }

    /* ***********************************************************
     * 超时提示相关逻辑
     *********************************************************** */
    private class TimeoutHandler extends Handler {
        /**
         * The weak reference lets the activity be collected while messages are pending, and
         * handleMessage returns early once it is gone.
         */
        private WeakReference<ShareActivity> activityRef;
        /**
         * Message codes 180 and 181 tell start from stop, and the delay is 10000 ms.
         */
        final static int WHAT_TIMEOUT_STARTSHARE = 180;
        final static int WHAT_TIMEOUT_STOP = 181;
        final static int DURATION_TIMEOUT_LOGIN = 10000;

        TimeoutHandler(ShareActivity activity) {
            activityRef = new WeakReference<ShareActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ShareActivity theActivity = activityRef.get();
            if (theActivity == null)
                return;
            switch (msg.what) {
                case WHAT_TIMEOUT_STOP:
                    // While paused, the stop message is dropped and the page stays open.
                    if (paused == false) {
                        dismiss();
                    }
                    break;
                case WHAT_TIMEOUT_STARTSHARE:
                    // A start message schedules a stop 10 seconds later.
                    if (handler != null)
                        handler.sendMessageDelayed(handler.obtainMessage(WHAT_TIMEOUT_STOP), DURATION_TIMEOUT_LOGIN);
                    break;
            }
        }
    }
}
