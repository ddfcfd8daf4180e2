/*
 * Alert dialog whose views come from the alert_dialog layout and whose context and button
 * callbacks come from an AlertDialogBuilder. The constructor inflates the layout and looks up each
 * part once. show attaches the content at full width and wrapped height, but only when the context
 * is a live Activity. onClick forwards positive and negative clicks to the builder's listeners
 * before dismissing.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;

public class RiceAlertDialog extends Dialog implements DialogInterface, View.OnClickListener {
  private RelativeLayout contentView;
  private AlertDialogBuilder builder;
  ImageView iconView;
  TextView titleView;
  TextView messageView;
  RelativeLayout customPanel;
  Button positiveButton;
  Button negativeButton;
  TextView moreView;
  View buttonLine;

  public RiceAlertDialog(AlertDialogBuilder builder)
  {
    super(builder.getContext(), R.style.RiceDialog);
    this.builder = builder;
    // Touches outside the dialog do not close it.
    setCanceledOnTouchOutside(false);
    this.contentView = ((RelativeLayout)LayoutInflater.from(builder.getContext()).inflate(R.layout.alert_dialog, null));
    this.iconView = ((ImageView)this.contentView.findViewById(R.id.alertIcon));
    this.titleView = ((TextView)this.contentView.findViewById(R.id.alertTitle));
    this.messageView = ((TextView)this.contentView.findViewById(R.id.message));
    this.customPanel = ((RelativeLayout)this.contentView.findViewById(R.id.customPanel));
    this.contentView.findViewById(R.id.buttonPanel);
    this.positiveButton = ((Button)this.contentView.findViewById(R.id.positiveButton));
    this.negativeButton = ((Button)this.contentView.findViewById(R.id.negativeButton));
    this.moreView = ((TextView)this.contentView.findViewById(R.id.tv_more));
    this.buttonLine = this.contentView.findViewById(R.id.button_line);
  }

  public void show()
  {
    Context ctx = this.builder.getContext();
    // The context must be an Activity for this cast; a null or finishing Activity makes show do
    // nothing.
    boolean isShow = (ctx != null) && (!((Activity)ctx).isFinishing());
    if (isShow) {
      // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, and the content view is attached on each show
      // rather than in the constructor.
      setContentView(this.contentView, new ViewGroup.LayoutParams(-1, -2));
      super.show();
    }
  }

  public void onClick(View view)
  {
    // Dispatches by view id; any other id does nothing.
    switch (view.getId() ) {
   
    case R.id.negativeButton:
      if (this.builder.negativeListener != null) {
        // -2 and -1 match DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE, so a listener can
        // tell which button fired.
        this.builder.negativeListener.onClick(this, -2);
      }
      // The dialog is dismissed whether or not a listener is set.
      dismiss();
      break;
    case R.id.positiveButton:
      if (this.builder.positiveListener != null) {
        this.builder.positiveListener.onClick(this, -1);
      }
      dismiss();
      break;
    }
  }
}
