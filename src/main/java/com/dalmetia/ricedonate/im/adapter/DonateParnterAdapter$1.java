/*
 * Reports a click on one list row by sending a message with that row's position to the adapter's
 * handler, which decides what the click does.
 */
package com.dalmetia.ricedonate.im.adapter;

import android.view.View;

class DonateParnterAdapter$1 implements View.OnClickListener
{

    private DonateParnterAdapter adapter;
    private final int position;

    DonateParnterAdapter$1(DonateParnterAdapter donatepartneradapter, int i)
    {
        adapter = donatepartneradapter;
        position = i;
    }

    @Override
    public void onClick(View view)
    {
        // With no handler set, the click is ignored.
        if(adapter.handler != null)
        {
            android.os.Message message = adapter.handler.obtainMessage(0x186a3);
            message.arg1 = position;
            message.sendToTarget();
        }
    }
}
