/*
 * Reports a row click to RiceDonateAdapter's handler. It obtains a message with what 10 from
 * adapter.handler, puts the position captured at construction into arg1, and queues it with
 * sendToTarget.
 */
package com.dalmetia.ricedonate.program.model2;

import android.os.Message;
import android.view.View;

class RiceDonateAdapter$1 implements View.OnClickListener
{
    RiceDonateAdapter$1( final RiceDonateAdapter adapter, final int position )
    {
        this.adapter = adapter;
        this.position = position;
    }
    private RiceDonateAdapter adapter;
    
    private final int position;
    @Override
    public void onClick( final View view )
    {
        Message msg = adapter.handler.obtainMessage( 10 );

        msg.arg1 = position;

        msg.sendToTarget();
    }
    
}
