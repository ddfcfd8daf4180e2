/*
 * fillItems attaches this listener to the custom-amount EditText. Tapping the field calls
 * DonatePage.selectItemAt with that tile's position, so typing always happens with the custom tile
 * selected.
 */
package com.dalmetia.ricedonate.program.page;

import android.view.View;

class DonatePage$3 implements View.OnClickListener
{
    DonatePage$3( final DonatePage page, final int position )
    {
        this.page = page;
        this.position = position;
    }
    
    private DonatePage page;
    private final int position;
    
    @Override
    public void onClick( final View view )
    {
        DonatePage.selectItemAt( page, position );
    }
}
