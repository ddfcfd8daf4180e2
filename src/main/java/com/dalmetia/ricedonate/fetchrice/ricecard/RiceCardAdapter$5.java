/*
 * Clickable text span for one list position. A click posts message 100004 with the item at that
 * position in obj and the position in arg1, and the text is drawn in the gray_67 color with no
 * underline.
 */
package com.dalmetia.ricedonate.fetchrice.ricecard;

import android.os.Message;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.dalmetia.ricedonate.R;

class RiceCardAdapter$5 extends ClickableSpan {
    private RiceCardAdapter adapter;
    private final int position;

    RiceCardAdapter$5(RiceCardAdapter riceCardAdapter, int i) {
        this.adapter = riceCardAdapter;
        this.position = i;
    }

    @Override // android.text.style.ClickableSpan
    public void onClick(View view) {
        Message obtainMessage = this.adapter.handler.obtainMessage(100004);
        // The item is read from the adapter's list when the span is clicked, not when the span is
        // built, so it reflects the list at that moment.
        obtainMessage.obj = this.adapter.items.get(this.position);
        obtainMessage.arg1 = this.position;
        obtainMessage.sendToTarget();
    }

    @Override // android.text.style.CharacterStyle
    public void updateDrawState(TextPaint textPaint) {
        super.updateDrawState(textPaint);
        textPaint.setColor(this.adapter.context.getResources().getColor(R.color.gray_67));
        textPaint.setUnderlineText(false);
    }
}
