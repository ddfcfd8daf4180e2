/*
 * Clickable text span that posts message 100003 to the adapter's handler with the span's text as
 * obj, and draws that text in the orange color resource with no underline.
 */
package com.dalmetia.ricedonate.fetchrice.ricecard;

import android.os.Message;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.dalmetia.ricedonate.R;

class RiceCardAdapter$4 extends ClickableSpan {
    private RiceCardAdapter adapter;
    private final String text;

    RiceCardAdapter$4(RiceCardAdapter riceCardAdapter, String str) {
        this.adapter = riceCardAdapter;
        this.text = str;
    }

    @Override // android.text.style.ClickableSpan
    public void onClick(View view) {
        Message obtainMessage = this.adapter.handler.obtainMessage(100003);
        obtainMessage.obj = this.text;
        obtainMessage.sendToTarget();
    }

    @Override // android.text.style.CharacterStyle
    public void updateDrawState(TextPaint textPaint) {
        // The base call applies the default link color and underline first, and the two lines
        // after it replace both.
        super.updateDrawState(textPaint);
        textPaint.setColor(this.adapter.context.getResources().getColor(R.color.orange));
        textPaint.setUnderlineText(false);
    }
}
