/*
 * Closes the captured DonateTopMaskDialog when the view it is attached to is clicked.
 */
package com.dalmetia.ricedonate.program.page;

import android.view.View;

class DonatePage$DonateTopMaskDialog$1 implements View.OnClickListener
{
    DonatePage$DonateTopMaskDialog$1( final DonateTopMaskDialog dialog )
    {
        this.dialog = dialog;
    }

    private DonateTopMaskDialog dialog;
    
    @Override
    public void onClick( final View v )
    {
        dialog.dismiss();
    }
    
}
