/*
 * Handles a click by calling the same static PanelAdapter method as the other panel listener, so
 * both clicks have one effect.
 */
package com.dalmetia.ricedonate.im.adapter;

import android.view.View;

class PanelAdapter$2 implements View.OnClickListener
{

    private PanelAdapter panel;

    PanelAdapter$2(PanelAdapter paneladapter)
    {
        panel = paneladapter;
    }

    @Override
    public void onClick(View view)
    {
        PanelAdapter.access$2500();
    }
}
