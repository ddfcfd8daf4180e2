/*
 * Alert dialog with an optional icon, remote picture, title, message, custom view, "more" link and
 * up to two buttons, assembled through Builder. create() constructs the dialog, which inflates
 * alert_dialog and looks up its views, then sets each view's content and visibility from what the
 * builder holds. Button taps go to the dialog's onClick, which calls the builder's listener and
 * then dismisses. show() attaches the inflated layout and shows only while the owning Activity is
 * not finishing.
 */
package com.dalmetia.ricedonate.framework.widgets.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.web.FaqWebViewActivity;

public class RiceAlertDialog  extends Dialog  implements DialogInterface, View.OnClickListener {

	private RelativeLayout mRootView;
 
	private ImageView iconView;
	private TextView titleView;
	private TextView messageView;
	private RelativeLayout customPanel;
	private Button positiveButton;
	private Button negativeButton;
	private TextView moreView;
	private View buttonLine;

	private AsyncImageView pictureView;
	
	/**
	 * Kept so onClick can reach the listeners and show() can check the context.
	 */
	private Builder builder;
	
	public static class Builder {

		private Context mContext;

		private CharSequence positiveText;
		
		private CharSequence negativeText;
		
		private CharSequence title;

		/**
		 * Defaults to "" because create() calls equals on it; for the same reason, setMessage and
		 * setTitleAndMessage must not be given null.
		 */
		private CharSequence messageText = "";

		private Spannable messageSpan;

		private String iconUrl;
		
		/**
		 * 0 means no resource icon, and iconView then keeps its layout visibility.
		 */
		private int iconRes = 0;
		
		private View customView;

		private OnDismissListener dismissListener;

		private OnCancelListener cancelListener;

		private OnKeyListener keyListener;

		private OnClickListener positiveListener;
		
		private OnClickListener negativeListener;
		
		/**
		 * An empty moreText hides the link. moreUrl and moreJumpName are read only when the link
		 * is tapped.
		 */
		private String moreUrl = "";
		
		private String moreText = "";
		
		private String moreJumpName = "";
		
		public Builder(Context context) {
			mContext = context;
		}

		public Context getContext() {
			return mContext;
		}
		
		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}
		
		public Builder setTitleRes(int title) {
			this.title = mContext.getText(title);
			return this;
		}
		
		public Builder setTitleAndMessage(CharSequence title, CharSequence message) {
			this.messageText = message;
			this.title = title;
			return this;
		}
		
		public Builder setIconUrl(String url) {
			this.iconUrl = url;
			return this;
		}
		
		public Builder setIconRes(int icon) {
			this.iconRes = icon;
			return this;
		}

		/**
		 * Set the display message.
		 *
		 * @param message
		 *            The message to display in the dialog.
		 */
		public Builder setMessage(CharSequence message) {
			this.messageText = message;
			return this;
		}
		
		public Builder setMessageSpan(Spannable span) {
			this.messageSpan = span;
			return this;
		}

		/**
		 * A null view is ignored, which leaves any view set earlier in place.
		 */
		public Builder setCustomView(View view) {
			if (view != null) {
				this.customView = view;
			}
			return this;
		}

		public Builder setPositiveButtonRes(int textId,
				OnClickListener listener) {
			this.positiveText = mContext.getText(textId);
			this.positiveListener = listener;
			return this;
		}
		
		public Builder setPositiveButton(CharSequence text,
				OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}
		
		public Builder setNegativeButton(CharSequence text,
				OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}
		
		/**
		 * Tapping the link opens FaqWebViewActivity with url as web_url and jumpName as
		 * jump_back_name, then dismisses the dialog.
		 */
		public Builder setMoreLink(String text, String url, String jumpName) {
			this.moreJumpName = jumpName;
			this.moreText = text;
			this.moreUrl = url;
			return this;
		}
		
		/**
		 * A set field makes its view VISIBLE and fills it, and an absent one mostly hides its view
		 * with GONE. Each call builds a new dialog from the current settings.
		 */
		public RiceAlertDialog create() {
			final RiceAlertDialog dialog = new RiceAlertDialog(this, R.style.RiceDialog);
			
			// iconRes is independent of iconUrl, so both the icon and the picture can show at
			// once.
			if(iconRes != 0) {
				dialog.iconView.setImageResource(iconRes);
				dialog.iconView.setVisibility(View.VISIBLE);
			}
			
			if(iconUrl != null && !iconUrl.equals("")) {
				dialog.pictureView.setImageUrl(iconUrl);
				dialog.pictureView.setVisibility(View.VISIBLE);
			} else {
				dialog.pictureView.setVisibility(View.GONE);
			}
			
			if(title != null) {
				dialog.titleView.setText(title);
				dialog.titleView.setVisibility(View.VISIBLE);
			} else {
				dialog.titleView.setVisibility(View.GONE);
			}
			
			// Plain text wins over the span. With the default "" text, a span from setMessageSpan
			// is used; showProjectSuccess relies on this by setting only the span.
			if(!messageText.equals("")) {
				dialog.messageView.setText(messageText);
			} else if(messageSpan != null) {
				dialog.messageView.setText(messageSpan);
			}
			
			if(messageText.equals("") && messageSpan == null) {
				dialog.messageView.setVisibility(View.GONE);
			}

			// A custom view replaces the panel's children and hides the message view even if a
			// message was set.
			if (customView != null) {
				dialog.customPanel.removeAllViews();
				dialog.customPanel.addView(
						customView,
						new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
				dialog.customPanel.setVisibility(View.VISIBLE);
				dialog.messageView.setVisibility(View.GONE);
			}
			
			// Null listeners are allowed here. DialogManager later replaces the dismiss listener
			// of dialogs it queues.
			dialog.setOnCancelListener(cancelListener);
			dialog.setOnDismissListener(dismissListener);
			if (keyListener != null) {
				dialog.setOnKeyListener(keyListener);
			}

			if(!moreText.equals("")) {
				dialog.moreView.setVisibility(View.VISIBLE);
				dialog.moreView.setText(moreText);
				
				dialog.moreView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, FaqWebViewActivity.class);
						intent.putExtra("web_url", moreUrl);
						intent.putExtra("jump_back_name", moreJumpName);
						mContext.startActivity(intent);
						dialog.dismiss();
					}
				});
			} else {
				dialog.moreView.setVisibility(View.GONE);
			}
			
			// Both buttons use the dialog itself as their click listener, so taps reach onClick
			// below, which ignores other ids.
			if (positiveText != null) {
				dialog.positiveButton.setText(positiveText);
				dialog.positiveButton.setOnClickListener(dialog);
				dialog.positiveButton.setVisibility(View.VISIBLE);
			} else {
				dialog.positiveButton.setVisibility(View.GONE);
			}
			
			if (negativeText != null) {
				dialog.negativeButton.setText(negativeText);
				dialog.negativeButton.setOnClickListener(dialog);
				dialog.negativeButton.setVisibility(View.VISIBLE);
			} else {
				// Without a negative button the divider line is hidden too, which leaves the
				// positive button alone.
				dialog.negativeButton.setVisibility(View.GONE);
				dialog.buttonLine.setVisibility(View.GONE);
			}
			
			return dialog;
		}
	}
	
	/**
	 * The context must be null or an Activity; any other Context makes the cast throw
	 * ClassCastException.
	 */
	private boolean isContextAlive(Context ctx) {
		if(ctx == null || ((Activity)ctx).isFinishing()) {
			return false;
		}
		return true;
	}
	
    public RiceAlertDialog(Builder builder, int theme) {
    	
        super(builder.getContext(), theme);  
        
        this.builder = builder;
        
        // Only outside touches are blocked; the back key can still cancel the dialog.
        setCanceledOnTouchOutside(false); 

		// Inflated without a parent; the view becomes the content only in show().
		mRootView = (RelativeLayout) LayoutInflater.from(builder.getContext()).inflate(R.layout.alert_dialog, null);
		
		iconView = (ImageView) mRootView.findViewById(R.id.alertIcon);
		titleView = (TextView) mRootView.findViewById(R.id.alertTitle);
		messageView = (TextView) mRootView.findViewById(R.id.message);
		customPanel = (RelativeLayout) mRootView.findViewById(R.id.customPanel);
		positiveButton = (Button) mRootView.findViewById(R.id.positiveButton);
		negativeButton = (Button) mRootView.findViewById(R.id.negativeButton);
		moreView = (TextView) mRootView.findViewById(R.id.tv_more);
		buttonLine = mRootView.findViewById(R.id.button_line);
		
		pictureView = (AsyncImageView) mRootView.findViewById(R.id.av_pic_url);
		
    }  
    
	/**
	 * The listener runs before dismiss(), so it sees the dialog still showing. dismiss then fires
	 * the dismiss listener, which for queued dialogs shows the next one.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.positiveButton:
			if(builder.positiveListener != null)
				builder.positiveListener.onClick(this, BUTTON_POSITIVE);
			dismiss();
			break;
			
		case R.id.negativeButton:
			if(builder.negativeListener != null)
				builder.negativeListener.onClick(this, BUTTON_NEGATIVE);
			dismiss();
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * When the Activity is null or finishing, show() silently does nothing.
	 */
	@Override
	public void show() {
		if(isContextAlive(builder.getContext())) {
			setContentView(mRootView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			
			super.show();			
		}
	}
}
