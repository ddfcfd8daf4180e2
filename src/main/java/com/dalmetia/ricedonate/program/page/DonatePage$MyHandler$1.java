/*
 * Dialog button listener that sets the result of handler.page. The result code is -1, the value of
 * Activity.RESULT_OK, and the Intent carries the boolean extra "intent_extra_should_close" set to
 * true. The calling activity receives it once that page finishes.
 */
package com.dalmetia.ricedonate.program.page;

import android.content.DialogInterface;
import android.content.Intent;

class DonatePage$MyHandler$1 implements DialogInterface.OnClickListener
{
    DonatePage$MyHandler$1( final DonateHandler handler )
    {
        this.handler = handler;
    }

    private DonateHandler handler;
    
    @Override
    public void onClick( final DialogInterface dialog, final int which )
    {
        final Intent intent = new Intent();
        intent.putExtra( "intent_extra_should_close", true );
        handler.page.setResult( -1, intent );
    }
}
