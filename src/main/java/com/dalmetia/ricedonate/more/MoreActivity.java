/*
 * Builds the settings screen. Every row uses this activity as its click listener, and onClick
 * routes by view id to other screens, an update check, a rating dialog, a QR scan, cache clearing
 * or logout. The cache size is computed synchronously in refreshCacheSize and shown through
 * CacheHandler, which holds the activity weakly and is dropped in onDestroy. A scan result returns
 * through onActivityResult and is opened in a web view. Logout resets account, push and program
 * state before moving to the register page.
 */
package com.dalmetia.ricedonate.more;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.fetchrice.model.MainNavigator;
import com.dalmetia.ricedonate.fetchrice.ricemove2.MiBandManager;
import com.dalmetia.ricedonate.fetchrice.step.StepSettings;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.account.AutoRegisterPage;
import com.dalmetia.ricedonate.framework.common.ScoreHelper;
import com.dalmetia.ricedonate.framework.file.cache.CacheUtils;
import com.dalmetia.ricedonate.framework.storage.ConfigStore;
import com.dalmetia.ricedonate.framework.update.UpdateChecker;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.dialog.DialogManager;
import com.dalmetia.ricedonate.framework.widgets.dialog.RiceAlertDialog;
import com.dalmetia.ricedonate.login.RegisterActivity;
import com.dalmetia.ricedonate.message.push.PushBindingStore;
import com.dalmetia.ricedonate.more.page.PushSettingActivity;
import com.dalmetia.ricedonate.more.page.RiceGroupActivity;
import com.dalmetia.ricedonate.other.qrcode.CaptureActivity;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.self.page.BlackListActivity;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.PrefsUtil;
import com.dalmetia.ricedonate.web.FaqWebViewActivity;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

/***
 * 更多管理，设置页面
 */
public class MoreActivity extends MBaseActivity implements View.OnClickListener {
    private TextView updateText;
    private UpdateChecker updateManager;
    private TextView cacheSizeText;
    private Handler cacheHandler;
    /**
     * Rating dialog passed to DialogManager. Both button listeners dismiss it through this field,
     * so the field must point at the dialog currently shown.
     */
    private Dialog dialog;
    /**
     * Set by loadAwardFlag from config key award_persistent_k. It is true only when the stored
     * value is exactly "1".
     */
    private boolean awardPersistent = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.morepage);
        // Must exist before initViews runs, because refreshCacheSize at the end of initViews posts
        // to it and skips the update when it is null.
        cacheHandler = new CacheHandler(this);
        initViews();
    }

    /**
     * Static, with a weak reference, so a queued message does not keep the activity reachable;
     * messages are ignored once the activity is gone. 153 carries the formatted size string in
     * obj, and 154 resets the label to "0.0M" and toasts that cleaning is done.
     */
    private static class CacheHandler extends Handler {
        private WeakReference<MoreActivity> activityRef;

        CacheHandler(MoreActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MoreActivity activity = this.activityRef.get();
            if (null != activity) {
                switch (msg.what) {
                    case 153:
                        String size = (String) msg.obj;
                        activity.cacheSizeText.setText(size);
                        break;
                    case 154:
                        activity.cacheSizeText.setText("0.0M");
                        ToastUtil.showMessage("清理完成");
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private void initViews() {
        Button backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.more);

        cacheSizeText = (TextView) findViewById(R.id.tv_cache_size);

        TextView version = (TextView) findViewById(R.id.tv_ver);
        version.setText("当前版本 " + AppUtils.getAppVersionName());

        View msgLayout = findViewById(R.id.rl_pushmsg);
        msgLayout.setOnClickListener(this);
        View questionLayout = findViewById(R.id.rl_question);
        questionLayout.setOnClickListener(this);
        View updatelayout = findViewById(R.id.rl_update);
        updatelayout.setOnClickListener(this);

		View riceGroup = findViewById(R.id.rl_rice_group);
		riceGroup.setOnClickListener(this);

        View projectApplyLayout = findViewById(R.id.rl_project_aply);
        projectApplyLayout.setOnClickListener(this);

        View scoreLayout = findViewById(R.id.rl_score);
        scoreLayout.setOnClickListener(this);
       
        View qcode_layout = findViewById(R.id.rl_qcode);
		qcode_layout.setOnClickListener(this);
		View clean_cache = findViewById(R.id.rl_clean_cache);
		clean_cache.setOnClickListener(this);
		
		View black_list = findViewById(R.id.rl_black_list);
		black_list.setOnClickListener(this);
        View logoutLayout = findViewById(R.id.rl_logout);

        updateText = (TextView) findViewById(R.id.tv_update);
        // The badge reflects UpdateChecker.hasNewVersion at the moment the screen is created.
        if (UpdateChecker.hasNewVersion()) {
            updateText.setVisibility(View.VISIBLE);
        } else {
            updateText.setVisibility(View.GONE);
        }

        // For special users the logout row is hidden and never gets a listener, so rl_logout
        // cannot reach onClick for them.
        if (AccountManager.getInstance().isSpecialUser()) {
            logoutLayout.setVisibility(View.GONE);
        } else {
            logoutLayout.setOnClickListener(this);
        }

        loadAwardFlag();
        refreshCacheSize();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;

            case R.id.rl_pushmsg:
                intent = new Intent(this, PushSettingActivity.class);
                startActivity(intent);
                break;

            case R.id.rl_question:
                intent = new Intent(this, FaqWebViewActivity.class);
                intent.putExtra("url_name", "faq_url");
                startActivity(intent);
                break;

            case R.id.rl_project_aply:
                intent = new Intent(this, FaqWebViewActivity.class);
                intent.putExtra("url_name", "applyfor_project_url");
                startActivity(intent);
                break;

            case R.id.rl_rice_group: // 米友团
                // Special users are sent to registration instead of the group page.
                if (AccountManager.getInstance().isSpecialUser()) {
                    intent = new Intent(this, RegisterActivity.class);
                    startActivity(intent);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                } else {
                    openRiceGroup();
                }
                break;

            case R.id.rl_update:
                StatService.onEvent(this, "moreactivity_click_update", "", 1);
                // Created on the first tap and reused for later taps.
                if (updateManager == null) {
                    updateManager = new UpdateChecker(this);
                }
                updateManager.checkUpdate(false);
                break;

            case R.id.rl_score:
                // Dismisses the dialog, then opens this package's store listing through an
                // ACTION_VIEW intent on a market: URI, in a new task. Any exception, such as no
                // app handling that URI, is only logged.
                DialogInterface.OnClickListener goDaoyouListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            MoreActivity.this.dialog.dismiss();
                            Uri uri = Uri.parse("market://details?id=" + getPackageName());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Exception e) {
                            DebugLog.logError(e.getMessage());
                        }
                    }
                };

                DialogInterface.OnClickListener doNothingListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MoreActivity.this.dialog.dismiss();
                    }
                };

                CharSequence message = "米公益的成长需要你的帮助！去应用市场给我们评分，说说你为什么喜欢我们吧~";

                // Applies a gray colour and a fixed text size across the whole message, from 0 to
                // its length.
                SpannableString msp = new SpannableString(message);
                msp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray1)), 0, message.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                msp.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.text_size2)), 0,
                        message.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                dialog = new RiceAlertDialog.Builder(this).setIconRes(R.drawable.dialog_score).setMessageSpan(msp)
                        .setPositiveButton("去评分", goDaoyouListener).setNegativeButton("取消", doNothingListener).create();
                // Queued through DialogManager rather than shown directly.
                DialogManager.getInstance().enqueue(dialog);
                break;
                
            case R.id.tv_score: // 等级，积分
                ScoreHelper.openScore(this);
                break;
                
            case R.id.rl_qcode:
                intent = new Intent(MoreActivity.this,CaptureActivity.class);
               // Uses request code 0. onActivityResult does not check the code, so any RESULT_OK
               // result is treated as a scan.
               MoreActivity. this.startActivityForResult(intent, 0);
                break;
            case R.id.rl_black_list:
            	
            	Intent  black_intent = new Intent(activity,BlackListActivity.class);
            	activity.startActivity(black_intent);
            	
            	break;
            case R.id.rl_clean_cache:
            	try {
					// Clears the cache and then posts 154 to reset the label. If clearCache
					// throws, the label update and toast are skipped.
					CacheUtils.clearCache(this);
					cacheHandler.sendEmptyMessage(154);
				} catch (Exception e) {
					e.printStackTrace();
				}
            	break;

            case R.id.rl_logout:
                logout();
                break;

            default:
                break;
        }
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       
    	super.onActivityResult(requestCode, resultCode, data);
    	if (resultCode==RESULT_OK) {
			
            // Reads "result" from the returned extras and opens it as web_url, with is_need_token
            // set to true.
            Bundle bundle = data.getExtras();  
            String result = bundle.getString("result");  
            Intent intent = new Intent(this,FaqWebViewActivity.class);
            intent.putExtra("web_url",result);
            intent.putExtra("is_need_token", true);
            startActivity(intent);
		
    	}
    }
   
    private void openRiceGroup() {
        Intent intent = new Intent(this, RiceGroupActivity.class);
        intent.putExtra("is_no_commint", true);
        startActivity(intent);
    }

    /**
     * Clears MiBandManager tokens and the step setting, logs out the account, empties the stored
     * dynamic messages and both push tokens, and starts AutoRegisterPage with no loading screen
     * and forced registration. It then resets ProgramState (currentIndex -1) and the navigator
     * reuse flags before this screen finishes.
     */
    private void logout() {
        MiBandManager.clearTokens();
        StepSettings.setMi(false);
        AccountManager.getInstance().logout();
        PrefsUtil.putString2("message", "dynamic", "");
        PushBindingStore.setXgPushToken("");
        PushBindingStore.setXmPushToken("");
        Intent intent = new Intent(this, AutoRegisterPage.class);
        intent.putExtra("is_show_loading", false);
        intent.putExtra("force_register_mark", true);
        startActivity(intent);
        ProgramState.clearAll();
        ProgramState.currentIndex = -1;
        MainNavigator.resetReuseFlags();
        finish();
    }

    private void loadAwardFlag() {
        String value = ConfigStore.getInstance().getString("award_persistent_k");
        if (null != value && value.equals("1")) {
            awardPersistent = true;
        } else {
            awardPersistent = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing both message types and nulling the field stops pending size updates, because
        // refreshCacheSize checks for null before posting.
        if (cacheHandler != null) {
            cacheHandler.removeMessages(153);
            cacheHandler.removeMessages(154);
            cacheHandler = null;
        }
        EventBus.getDefault().unregister(this);
    }

    private void refreshCacheSize() {
        try {
            // Adds the internal cache dir, plus the external cache dir only when external storage
            // is mounted. Any exception skips the label update entirely.
            long size = CacheUtils.getDirSize(activity.getCacheDir());
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                size += CacheUtils.getDirSize(activity.getExternalCacheDir());
            }
            String formatSize = CacheUtils.formatSize(size);
            if (null != cacheHandler) {
                Message msg = cacheHandler.obtainMessage(153);
                msg.obj = formatSize;
                msg.sendToTarget();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
