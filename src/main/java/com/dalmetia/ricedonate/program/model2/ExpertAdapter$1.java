/*
 * Reports a row click to the adapter's handler. It obtains a message with what 8 from
 * adapter.handler, so that handler becomes its target, and stores the row position captured at
 * construction in arg1. sendToTarget then queues it on that handler.
 */
package com.dalmetia.ricedonate.program.model2;

import android.os.Message;
import android.view.View;

class ExpertAdapter$1 implements View.OnClickListener
{
    ExpertAdapter$1( final ExpertAdapter adapter, final int position )
    {
        this.adapter = adapter;
        this.position = position;
    }

    private ExpertAdapter adapter;
    private final int position;
    
    @Override
    public void onClick( final View view )
    {
        Message msg = adapter.handler.obtainMessage( 8 );
        msg.arg1 = position;
        msg.sendToTarget();
    }
}
