/*
 * Choice dialog that slides up from the bottom, with a title and up to three buttons. Callers
 * record labels, listeners and highlight flags through setButton or addButton, then call
 * buildContent to apply them to the views; setSimpleButton writes straight to the views instead. A
 * button tap runs its listener and closes the dialog at once. A tap on the background or on cancel
 * plays a slide-out animation and closes the dialog when it ends.
 */
package com.dalmetia.ricedonate.framework.widgets.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;

/**
 * 从底部向上浮起的选择窗口，多功能选择窗口
 * 
 */
public class SelectDialog extends Dialog implements DialogInterface {
	private Context context;
	private View bodyView;
	private View backgroundView;
	private View cancelButton;
	private View titleLayout;
	private TextView titleView;
	/**
	 * MAX_BUTTONS is static, so it is set at class initialization, before this instance field is
	 * created, and the array gets length 3.
	 */
	private ButtonHolder[] buttons = new ButtonHolder[MAX_BUTTONS];
	private static int MAX_BUTTONS = 3;
	private String message = "";

	private class ButtonHolder {
		public View layout;
		public TextView labelView;
		public String label = "";
		public OnClickListener listener = null;
		public boolean highlighted = false;
	}

	public SelectDialog(Context context) {
		super(context, R.style.SelectDialog);
		this.context = context;

		setContentView(R.layout.select_dialog);

		initViews();
	}

	private void initViews() {
		bodyView = findViewById(R.id.ll_body);
		backgroundView = findViewById(R.id.tv_bg);
		// dismissListener is an instance field initializer, and these run before the constructor
		// body, so it is already set here.
		backgroundView.setOnClickListener(dismissListener);
		cancelButton = findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(dismissListener);
		titleLayout = findViewById(R.id.ll_title);
		titleView = (TextView) findViewById(R.id.tv_title);

		// The three holders match MAX_BUTTONS and the three button layouts. The setters write into
		// them, and they are created in the constructor.
		buttons[0] = new ButtonHolder();
		buttons[1] = new ButtonHolder();
		buttons[2] = new ButtonHolder();

		buttons[0].layout = findViewById(R.id.ll_btn_0);
		buttons[1].layout = findViewById(R.id.ll_btn_1);
		buttons[2].layout = findViewById(R.id.ll_btn_2);

		buttons[0].labelView = (TextView) findViewById(R.id.tv_btn_0);
		buttons[1].labelView = (TextView) findViewById(R.id.tv_btn_1);
		buttons[2].labelView = (TextView) findViewById(R.id.tv_btn_2);

		setOnShowListener(new OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				animateIn();
			}
		});

	}

	private void animateIn() {
		backgroundView.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.push_bottom_in);
		bodyView.startAnimation(animation);
	}

	private void animateOut() {
		// The background hides at once while the body slides out; dismiss waits for the animation
		// to end.
		backgroundView.setVisibility(View.INVISIBLE);
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.push_bottom_out);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				dismiss();
			}
		});
		bodyView.startAnimation(animation);
	}

	/**
	 * 根据前面设置的参数，组装button以及其它内容
	 */
	public SelectDialog buildContent() {

		// When message is empty, the title row is left in its layout default state.
		if (!message.equals("")) {
			titleLayout.setVisibility(View.VISIBLE);
			titleView.setText("" + message);
		}

		// Buttons are wired only when slot 0 has a label; without it, slots 1 and 2 are skipped
		// too.
		if (!buttons[0].label.equals("")) {
			for (int i = 0; i < MAX_BUTTONS; i++) {
				final String label = buttons[i].label;
				final OnClickListener listener = buttons[i].listener;
				// Slots with an empty label or no listener are left untouched, so gaps can occur,
				// for example only slots 0 and 2 set up.
				if (TextUtils.isEmpty(label) || listener == null) {
					continue;
				}
				buttons[i].layout.setVisibility(View.VISIBLE);
				buttons[i].layout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Every button reports which=0, so callers must tell buttons apart by
						// listener, not by this argument.
						listener.onClick(SelectDialog.this, 0);
						dismiss();
					}
				});
				buttons[i].labelView.setText(label);
				if (buttons[i].highlighted) {
					buttons[i].labelView.setTextColor(context.getResources().getColor(R.color.red1));
				}

			}

		}

		return this;
	}

	/**
	 * 给指定按钮设置相关文本以及响应事件
	 * 
	 * @param index 0~2，三个按钮的位置
	 * @param highlight 是否强调按钮
	 */
	public SelectDialog setButton(int index, String label, OnClickListener listener, boolean highlight) {
		// An out-of-range index is ignored, and the method still returns this for chaining.
		if (index < 0 || index >= MAX_BUTTONS) {
			return this;
		} else {
			buttons[index].label = label;
			buttons[index].listener = listener;
			buttons[index].highlighted = highlight;
		}

		return this;
	}

	public SelectDialog setMessage(String message) {
		this.message = message;
		return this;
	}

	private View.OnClickListener dismissListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			animateOut();
		}
	};

	public void setSimpleButton(int index, String label, final DialogInterface.OnClickListener listener) {
		if (index < 0 || index >= MAX_BUTTONS) {
			return;
		}
		// Writes to the views right away, not to the holder fields, so buildContent neither needs
		// nor sees this button.
		buttons[index].layout.setVisibility(View.VISIBLE);
		buttons[index].layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onClick(SelectDialog.this, 0);
				dismiss();
			}
		});
		buttons[index].labelView.setText(label);
	}

	/**
	 * 设置不强调的按钮
	 * 
	 * @param index 按钮的位置
	 */
	public SelectDialog addButton(int index, String label, DialogInterface.OnClickListener listener) {
		// Same as setButton with highlight off, so the label keeps its layout color.
		return setButton(index, label, listener, false);
	}

}
