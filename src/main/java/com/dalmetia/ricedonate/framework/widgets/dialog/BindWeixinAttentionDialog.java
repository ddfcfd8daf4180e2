/*
 * Shows a cancelable confirmation dialog whose message colors its second clause red. When a
 * listener is given, the confirm button reports BUTTON_POSITIVE to it and then closes the dialog,
 * and the cancel button only closes it.
 */
package com.dalmetia.ricedonate.framework.widgets.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;

public class BindWeixinAttentionDialog extends Dialog {

    private Context context;

    public BindWeixinAttentionDialog(Context context, final DialogInterface.OnClickListener listener) {
        super(context, R.style.FetchriceConsDayDialog);
        this.context = context;

        setContentView(R.layout.bind_weixin_attention_dialog);
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        TextView tv_msg1 = (TextView) findViewById(R.id.message1);

        SpannableString spannableString = new SpannableString("");
        String string = "";
        string += "该微信账号已经注册过米公益，确认绑定，";
        // start is the length of the first clause, 19 chars, so the colored span begins right
        // after it.
        int start = string.length();
        string += "之前用微信注册的米公益账号将无法再使用。";
        // After the 20-char second clause is appended, end is 39, so the red span covers exactly
        // [19, 39), the whole second clause.
        int end = string.length();
        spannableString = new SpannableString(string);
        ForegroundColorSpan span = new ForegroundColorSpan(context.getResources().getColor(R.color.red1));
        spannableString.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_msg1.setText(spannableString);

        if(listener != null) {
            findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The caller's listener runs before dismiss(), while the dialog is still
                    // showing.
                    listener.onClick(BindWeixinAttentionDialog.this, DialogInterface.BUTTON_POSITIVE);
                    dismiss();
                }
            });
        }

        if(listener != null) {
            findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel only closes the dialog, and the listener is not told.
                    dismiss();
                }
            });
        }
    }
}
