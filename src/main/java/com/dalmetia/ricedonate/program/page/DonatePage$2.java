/*
 * fillItems attaches this listener to each regular item tile. A click calls
 * DonatePage.selectItemAt with the tile's grid position, which makes that tile the selected one.
 */
package com.dalmetia.ricedonate.program.page;

import android.view.View;

class DonatePage$2 implements View.OnClickListener
{
    DonatePage$2( final DonatePage page, final int position )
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
