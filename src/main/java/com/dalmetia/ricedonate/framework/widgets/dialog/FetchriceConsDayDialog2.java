/*
 * Shows a share dialog filled from ShareDialogInfo and, when a share icon is tapped, turns a
 * hidden share card into a PNG. initViews binds the text fields and click handlers, and
 * initConsRoot builds the card into rl_cons_root and hides it. A tap picks a channel code;
 * shareScreenshot then captures the card with captureView, saves it to the external cache and
 * posts a ShareEvent on EventBus for a subscriber to share. reportEntry is a static request that,
 * on a zero error code, reports the rice awarded through onShareSuccess.
 */
package com.dalmetia.ricedonate.framework.widgets.dialog;

import de.greenrobot.event.EventBus;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.imageview.RoundImageView;
import com.dalmetia.ricedonate.fetchrice.model.ShareCardBuilder;
import com.dalmetia.ricedonate.message.pullmsg.PullAlarmScheduler;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.PrefsUtil;

import java.io.File;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class FetchriceConsDayDialog2 extends Dialog implements View.OnClickListener {

    private Context context;

    private TextView titleView;

    private TextView contentView;

    private TextView moreView;

    private TextView conNumView;

    private ShareDialogInfo info;

    private RoundImageView avatarView;

    private RelativeLayout consRoot;

    private int shareChannel = 0; 

    public FetchriceConsDayDialog2(Context context, ShareDialogInfo info) {
        super(context, R.style.FetchriceConsDayDialog);
        this.context = context;
        this.info = info;

        setContentView(R.layout.fetchrice_cons_day_dialog2);
        setCanceledOnTouchOutside(true);
        initViews();
    }

    private void initViews() {

        avatarView = (RoundImageView) findViewById(R.id.av_head);
        avatarView.setImageUrl(info.mainPic);

        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText("" + info.title);

        contentView = (TextView) findViewById(R.id.tv_content);
        contentView.setText(info.content);

        moreView = (TextView) findViewById(R.id.tv_more);
        moreView.setText(info.button);

        conNumView = (TextView) findViewById(R.id.tv_con_num);
        // total is an int. Concatenating it with "" turns it into text, because setText(int) would
        // treat the number as a resource id.
        conNumView.setText("" + info.total);
        // Totals of three or more digits, for example 100, get text size 27 instead of 30.
        if(info.total > 99) {
            conNumView.setTextSize(27);
        } else {
            conNumView.setTextSize(30);
        }

        findViewById(R.id.rl_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // An empty listener still makes the view clickable, so taps on root and rl_body are
        // consumed and do nothing.
        findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        findViewById(R.id.rl_body).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        findViewById(R.id.iv_share_weibo).setOnClickListener(this);
        findViewById(R.id.iv_share_space).setOnClickListener(this);
        findViewById(R.id.iv_share_timeline).setOnClickListener(this);

        initConsRoot();
    }

    /**
     * Static and independent of any dialog instance. It sends request 406 with from_module set to
     * fromModule plus 72 (so 3 becomes "75") and the current uid. Only a response with error 0 and
     * a data.rice value reaches onShareSuccess; failures and parse errors are only logged.
     */
    public static void reportEntry(int fromModule){
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("from_module", String.valueOf(fromModule + 72));
        String uid = AccountManager.getInstance().getUid();
        params.put("uid", uid);
        ApiClient.getInstance().sendRequest(406, params, new JsonResponseHandler(){
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);
                Log.i("zhangsan", "Track 333333 Fail");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try{
                    int error = response.getInt("error");
                    if(error == 0){
                        JSONObject data = response.getJSONObject("data");
                        int rice = data.getInt("rice");
                        onShareSuccess(rice);
                    }else{
                        Log.i("zhangsan", "Track 11111 Fail");
                    }
                }catch (Exception e){
                    Log.i("zhangsan", "Track 22222 Fail");
                    DebugLog.logError(e.getMessage());
                }
            }
        });
    }

    /**
     * ShareCardBuilder receives the container and info, and the builder object is not kept.
     * INVISIBLE, unlike GONE, keeps the card laid out, so captureView later reads its real width
     * and height.
     */
    private void initConsRoot() {
        consRoot = (RelativeLayout) findViewById(R.id.rl_cons_root);
        new ShareCardBuilder(context, consRoot, info);
        consRoot.setVisibility(View.INVISIBLE);
    }

    /**
     * Makes the card visible, draws it into a bitmap and writes it to share_pic.png in the
     * external cache, overwriting the previous image. A null bitmap, including one left by a
     * caught exception, only shows an error toast, and the card then stays visible.
     */
    private void shareScreenshot(int channel) {

        consRoot.setVisibility(View.VISIBLE);
        consRoot.setDrawingCacheEnabled(true);

        Bitmap bitmap = null;

        try{
            bitmap = captureView(consRoot);
        }catch (Exception e){
            DebugLog.logError(e.getMessage());
        }

        if(bitmap == null){
            ToastUtil.showMessage("截图数据错误，分享失败");
        }else{
            consRoot.setVisibility(View.INVISIBLE);
            // 存储照片用于分享
            File dir = DonateApplication.getInstance().getExternalCacheDir();
            String dstPath = dir.getAbsolutePath().concat("/share_pic.png");
            AppUtils.saveBitmapAsPng(bitmap, dstPath);

            // The event carries the file path rather than the bitmap, which is recycled right
            // after posting.
            EventBus.getDefault().post(new ShareEvent(channel, dstPath, info.weiboSummary, info.url));

            if(bitmap != null && !bitmap.isRecycled()){
                bitmap.recycle();
            }
        }
    }

    /**
     * Carries the channel code, image path, text and url to an EventBus subscriber; the
     * constructor overwrites every default.
     */
    public static class ShareEvent {

        public int channel = -1;
        public String picPath = "";
        public String text = "";
        public String url = "";

        public ShareEvent(int channel, String picPath, String text, String url) {
            this.channel = channel;
            this.picPath = picPath;
            this.text = text;
            this.url = url;
        }
    }

    /**
     * Resets ProgramState, toasts the rice count, schedules the back long pull, and records the
     * current time in milliseconds under wake_up_silence / back_long_time.
     */
    private static void onShareSuccess(int rice) {
        ProgramState.reset();
        ToastUtil.showToast("分享成功，获得" + rice + "粒大米", true);
        PullAlarmScheduler.scheduleBackLongPull(DonateApplication.getInstance().getApplicationContext());
        PrefsUtil.putLong2("wake_up_silence", "back_long_time",
                System.currentTimeMillis());
    }

    /**
     * The bitmap takes the view's current size in ARGB_8888. A view with zero width or height
     * makes createBitmap throw IllegalArgumentException, which shareScreenshot catches.
     */
    public Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(),
                view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Maps each share icon to a channel code (weibo 0, space 4, timeline 2) that ends up in
     * ShareEvent.channel; other ids do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_share_weibo:
                shareScreenshot(0);
                break;
            case R.id.iv_share_space:
                shareScreenshot(4);
                break;
            case R.id.iv_share_timeline:
                shareScreenshot(2);
                break;
        }
    }
}
