/*
 * Handles a click by calling a static PanelAdapter method with no arguments, so every clicked view
 * gets the same effect.
 */
package com.dalmetia.ricedonate.im.adapter;

import android.view.View;

class PanelAdapter$1 implements View.OnClickListener
{

    private PanelAdapter panel;

    PanelAdapter$1(PanelAdapter paneladapter)
    {
        panel = paneladapter;
    }

    @Override
    public void onClick(View view)
    {
        PanelAdapter.access$2500();
    }
}
