/*
 * Shows app-styled toasts from any thread. showToast inflates the toast_style layout with the
 * application context, then fills and animates one of its two text views. It then posts to the
 * main looper to build the Toast and hand it to displayToast. displayToast cancels the previous
 * toast, so only the newest one stays on screen.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.util.DensityUtil;

public class ToastUtil {
	private static Toast currentToast = null;
	
	public static void showMessage(int msgId) {
		showMessage(DonateApplication.getInstance().getString(msgId));
	}
	
	public static void showMessage(String s) {
		showToast(s, false);
	}
	
	public static void showToast(final String text, boolean isOrange){
		final Context context = DonateApplication.getInstance();
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View layout = inflater.inflate(R.layout.toast_style, null);
		TextView toastView;
		// The flag only picks which of the layout's two text views carries the text; the other
		// view keeps whatever visibility the layout gives it.
		if(isOrange){
			toastView = (TextView) layout.findViewById(R.id.tv_toast_orange1);
		}else{
			toastView = (TextView) layout.findViewById(R.id.tv_toast_gray2);
		}
		toastView.setVisibility(View.VISIBLE);
		toastView.setText(text);

		//fade down
		Animation animation = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.toast_down);
		// Keeps the view in the animation's end state instead of snapping back when the animation
		// finishes.
		animation.setFillAfter(true);
		toastView.startAnimation(animation);
		
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				Toast toast = new Toast(context);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(layout);
				// Places the toast top-centre, 49 dp below the top edge, converted to pixels.
				toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP, 0, DensityUtil.dp2px(49.0F));
				ToastUtil.displayToast(toast);
			}
		});
	}
	
	private static void displayToast(Toast toast) {
		// currentToast is only read and written inside the posted runnable, so always on the main
		// thread.
		if (currentToast != null) {
			currentToast.cancel();
		}
		currentToast = toast;
		currentToast.show();
	}
	
}
