/*
 * Shows the daily check-in screen from the cached CheckinInfo and sends the check-in request.
 * onCreate reads DonateCache.checkinInfo, fills the counters and picks the button state. When the
 * button's text is not 已签到, a tap shows a loading dialog and calls RequestManager with a
 * CheckinRequestCallback. The static dismissLoadingDialog and onCheckinSuccess take the activity
 * as a parameter and update its views and checkinInfo after the reply. The text 已签到 doubles as the
 * checked-in flag, so onCreate and onCheckinSuccess must both set it.
 */
package com.dalmetia.ricedonate.other.checkin;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.request.RequestManager;
import com.dalmetia.ricedonate.framework.widgets.DialogBuilder;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.help.FaqWebViewActivity;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.dalmetia.ricedonate.program.ProgramNotifier;
import com.dalmetia.ricedonate.program.model.DonateCache;

import java.util.HashMap;

public class CheckinActivity extends MBaseActivity implements OnClickListener {
	Handler handler = new CheckinHandler(this,this);
	LoadingDialog loadingDialog;
	CheckinInfo checkinInfo;

	ImageView tigerImage;  //老虎图片
	TextView checkinButton; //签到按钮
	TextView todayTotalRice; //今日记米数
	TextView continueDays;//连续签到天数
	TextView protectDays;//漏签保护次数

	TextView rocketNum;//火箭数
	private TextView rocketExplain;

	/**
	 * Dismisses the dialog only if it is still showing, then clears the field so the next check-in
	 * tap builds a fresh one through LoadingDialog.create. A dialog that exists but is hidden
	 * keeps its reference and is reused.
	 */
	static void dismissLoadingDialog(CheckinActivity activity) {
		if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
			activity.loadingDialog.dismiss();
			activity.loadingDialog = null;
		}
	}

	static void onCheckinSuccess(CheckinActivity activity, CheckinResult result) {
		activity.continueDays.setText("" + result.continueDays);
		activity.checkinButton.setBackgroundResource(R.drawable.shape_checkin_unavail_bg);
		activity.checkinButton.setText("已签到");
		activity.tigerImage.setVisibility(View.VISIBLE);
		activity.tigerImage.setImageResource(0);
		// Rice in the toast and in today's total is base plus bonus: rice 10 and bonusRice 5 give
		// 15.
		int totalRice = result.rice + result.bonusRice;
		Toast.makeText(activity,
				"获得" + totalRice + " 大米（随机奖励 " + result.bonusRice + "）及 " + result.rocketCount
				+ "个小火箭", Toast.LENGTH_SHORT).show();
		// Adds the new rockets to the held count, so 2 held plus 1 won shows x3. The object read
		// from DonateCache in onCreate is changed in place.
		activity.checkinInfo.rocketCount += result.rocketCount;
		activity.rocketNum.setText("x" + activity.checkinInfo.rocketCount);
		ProgramNotifier.notifyChanged();
		activity.todayTotalRice.setText("" + totalRice);
		if (result.rocketCount > 0) {
			SharedPreferences sharedPreferences = DonateApplication.getInstance().getSharedPreferences("rice_donate", 0);
			boolean firstRocket;
			// A missing key reads as the default 1, meaning no rocket was recorded yet. Writing 0
			// makes the first-rocket dialog appear only once for these stored preferences.
			if (sharedPreferences.getInt("is_first_get_rocket", 1) == 1) {
				sharedPreferences.edit().putInt("is_first_get_rocket", 0).commit();
				firstRocket = true;
			} else {
				firstRocket = false;
			}
			if (firstRocket) {
				new DialogBuilder(activity).setTitle("第一次获得小火箭")
						.setMessage("这是你第一次获得的小火箭， 去 “公益项目”页顶起你喜欢的项目吧!")
						.setPositiveButton("确定", (DialogInterface.OnClickListener) null).create().show();
			}
		}
		// Resets the day counter to white and the protect line to plain text, replacing the orange
		// highlight that onCreate applies when isProtected is set.
		activity.continueDays.setTextColor(Color.parseColor("#FFFFFF"));
		activity.protectDays.setText(String.format("漏签保护次数: %1$d 次", result.protectCount));
		// the stored count is the value before this check-in
		if (activity.checkinInfo.continueDays == 6) {
			activity.checkinButton.setText(R.string.checkin_7_days);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
		{
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		}
		case R.id.ll_rule:
		{
			Intent intent = new Intent(this, CheckinRuleActivity.class);
			// Passes the rule URL under url_key, the extra CheckinRuleActivity reads; that
			// activity finishes when the extra is empty.
			intent.putExtra("url_key", checkinInfo.ruleUrl);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		}
		case R.id.tv_checkin: {
			// The label is the only state checked before sending, so it must be set to 已签到
			// whenever a check-in is known to be done.
			if (!checkinButton.getText().toString().equals("已签到")){
				if(!ToastHelper.isNetworkAvailable(this)){
					Toast.makeText(this, "抱歉，签到失败，请检查你的网络连接", Toast.LENGTH_SHORT).show();
					break;
				}
				if (loadingDialog == null) {
					loadingDialog = LoadingDialog.create(this);
				}
				loadingDialog.show();
				HashMap params = new HashMap();
				params.put("uid", AccountManager.getInstance().getUid());
				RequestManager.getInstance().request(48, params, new CheckinRequestCallback(this));
			}
		}
			break;
		case R.id.iv_help:
			Intent intent = new Intent(this,FaqWebViewActivity.class);
			intent.putExtra("url_name", "rocket_explain_url");
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkin_page);

		// Data comes only from the static cache. Without it the screen finishes before any view or
		// listener is set up, so later handlers never see a null checkinInfo.
		checkinInfo = DonateCache.checkinInfo;
		if(checkinInfo == null){
			Toast.makeText(this, "签到数据错误", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		((TextView) findViewById(R.id.title)).setText("签到");
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.ll_rule).setOnClickListener(this);

		continueDays = (TextView) findViewById(R.id.tv_continue_days);
		AssetManager assetManager= getAssets();
		Typeface typeFace= Typeface.createFromAsset(assetManager, "CheckinFont.ttf");
		continueDays.setTypeface(typeFace);

		findViewById(R.id.iv_gate);
		tigerImage = (ImageView) findViewById(R.id.iv_tiger);
		checkinButton = (TextView) findViewById(R.id.tv_checkin);
		todayTotalRice = (TextView) findViewById(R.id.tv_today_total_rice);
		protectDays = (TextView) findViewById(R.id.tv_protect_days);
		checkinButton.setOnClickListener(this);
		findViewById(R.id.iv_help).setOnClickListener(this);

		rocketNum = (TextView) findViewById(R.id.tv_rocket_num);
		rocketExplain = (TextView) findViewById(R.id.tv_rocket_explain);


		continueDays.setText(checkinInfo.continueDays + "");
		// Already checked in today gives the disabled style, today's rice and the visible tiger.
		// Otherwise the tiger is hidden and the total is left blank.
		if(checkinInfo.checkedIn){
			checkinButton.setBackgroundResource(R.drawable.shape_checkin_unavail_bg);
			checkinButton.setText("已签到");

			tigerImage.setVisibility(View.VISIBLE);
			tigerImage.setImageResource(0);
			todayTotalRice.setText(checkinInfo.todayRice + "");
			// Here continueDays already counts today, so 7 matches the 6 that onCheckinSuccess
			// tests before the new day is added.
			if(checkinInfo.continueDays == 7){
				checkinButton.setText(R.string.checkin_7_days);
			}
		}else{
			checkinButton.setBackgroundResource(R.drawable.shape_checkin_bg);
			checkinButton.setText("签到抽米");

			tigerImage.setVisibility(View.INVISIBLE);
			todayTotalRice.setText("");
		}
		rocketNum.setText("x"+checkinInfo.rocketCount);
		rocketExplain.setText((checkinInfo.rocketExplain));
		// The protected state highlights the protect count with Html.fromHtml font markup and
		// colours the day counter the same orange.
		if(checkinInfo.isProtected){

			protectDays.setText(Html.fromHtml(String.format("漏签保护次数:<font color=\"#F16400\"> %1$d </font>次", checkinInfo.protectCount)));
			continueDays.setTextColor(Color.parseColor("#F16400"));
		}else{
			protectDays.setText(String.format("漏签保护次数: %1$d 次", checkinInfo.protectCount));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops queued messages with what 1 and 2 so that none are handled after the activity is
		// destroyed.
		handler.removeMessages(1);
		handler.removeMessages(2);
	}
}
