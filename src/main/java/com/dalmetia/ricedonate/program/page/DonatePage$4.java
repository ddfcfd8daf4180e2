/*
 * fillItems attaches this listener to the whole custom-amount tile. A click selects it through
 * DonatePage.selectItemAt, which also opens the keyboard on the rice input.
 */
package com.dalmetia.ricedonate.program.page;

import android.view.View;

class DonatePage$4 implements View.OnClickListener
{
    DonatePage$4( final DonatePage page, final int position )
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
