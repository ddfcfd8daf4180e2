/*
 * Builds a popup dialog from a DialogInfo. Construction also has side effects: it resets
 * ProgramState, schedules a long pull through PullAlarmScheduler, and stores the current time in
 * preferences. bindViews then copies the info's texts, image URLs, head size and button colors
 * into the inflated layout. The only interaction is the confirm area, which dismisses the dialog.
 */
package com.dalmetia.ricedonate.fetchrice.model;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.roundbackground.RoundRelativeLayout;
import com.dalmetia.ricedonate.message.pullmsg.PullAlarmScheduler;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.PrefsUtil;

public class EggsDialog extends Dialog {
	
	private Context context;
	
	private AsyncImageView headView;
	
	private AsyncImageView titleView;
	
	private DialogInfo dialogInfo;
	
	/**
	 * info must be non-null, because bindViews reads its fields straight away. The reset,
	 * scheduling and timestamp happen when the dialog is constructed, whether or not show() is
	 * ever called.
	 */
	public EggsDialog(final Context context, DialogInfo info) {
		super(context, R.style.FetchriceConsDayDialog);
		this.context = context;
		try{
			dialogInfo = info;
		}catch(Exception ex){
			DebugLog.logError(ex.getMessage());
		}
		// The layout must be set before bindViews, because findViewById returns null until a
		// content view exists.
		setContentView(R.layout.move_eggs_dialog);
		ProgramState.reset();
		PullAlarmScheduler.scheduleBackLongPull(context);
		//记录弹出时间
		PrefsUtil.putLong2("wake_up_silence", "back_long_time", System.currentTimeMillis());
		bindViews();
	}
	
	private void bindViews(){
		((TextView)findViewById(R.id.tv_describe)).setText(dialogInfo.describeText);
		((TextView)findViewById(R.id.tv_title)).setText(dialogInfo.titleText);
		headView = (AsyncImageView)findViewById(R.id.av_head);
		titleView = (AsyncImageView)findViewById(R.id.av_title);
		titleView.setImageUrl(dialogInfo.titleImageUrl);
		
		// The head size is in pixels at density 3.0. At 2.0, width*2/2 leaves it unchanged too. At
		// any other density it scales by density/3, so a width of 200 at density 1.5 becomes 100.
		// The density comparisons are exact float equality.
		if(context.getResources().getDisplayMetrics().density == 3.0){//xxhdpi适配
			headView.setImageUrl(dialogInfo.headImageUrl);		
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)headView.getLayoutParams();
			lp.width = dialogInfo.headWidth;
			lp.height = dialogInfo.headHeight;
			headView.setLayoutParams(lp);
		}else if(context.getResources().getDisplayMetrics().density == 2.0){//xhdpi适配
			headView.setImageUrl(dialogInfo.headImageUrl);		
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)headView.getLayoutParams();
			lp.width = (int)(dialogInfo.headWidth*context.getResources().getDisplayMetrics().density/2);
			lp.height = (int)(dialogInfo.headHeight*context.getResources().getDisplayMetrics().density/2);
			headView.setLayoutParams(lp);
		}else{//其他密度适配
			headView.setImageUrl(dialogInfo.headImageUrl);		
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)headView.getLayoutParams();
			lp.width = (int)(dialogInfo.headWidth*context.getResources().getDisplayMetrics().density/3);
			lp.height = (int)(dialogInfo.headHeight*context.getResources().getDisplayMetrics().density/3);
			headView.setLayoutParams(lp);
		} 	
		
		// The whole rl_know area closes the dialog. The button colors that follow go through
		// Color.parseColor, which throws unless the stored string is six or eight hex digits.
		findViewById(R.id.rl_know).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		((TextView)findViewById(R.id.tv_button)).setTextColor(Color.parseColor("#"+dialogInfo.buttonTextColor));
		((TextView)findViewById(R.id.tv_button)).setText(""+dialogInfo.buttonText);
		((RoundRelativeLayout)findViewById(R.id.rb_button)).setRoundColor(Color.parseColor("#"+dialogInfo.buttonBackgroundColor));
		
	}

}
