/*
 * Click listener for one comment row: if the adapter currently holds a handler, a click posts
 * message 100002 with the row position in arg1 and the comment item in obj; with no handler the
 * click does nothing.
 */
package com.dalmetia.ricedonate.program.comment;

import android.os.Message;
import android.view.View;

class CommentAdapter$2 implements View.OnClickListener {
    private CommentAdapter adapter;
    private final CommentItem item;
    private final int position;

    CommentAdapter$2(CommentAdapter adapter, int i, CommentItem commentItem) {
        this.adapter = adapter;
        this.position = i;
        this.item = commentItem;
    }

    @Override
    public void onClick(View view) {
        if (this.adapter.handler != null) {
            Message obtainMessage = this.adapter.handler.obtainMessage(100002);
            obtainMessage.arg1 = this.position;
            obtainMessage.obj = this.item;
            obtainMessage.sendToTarget();
        }
    }
}
