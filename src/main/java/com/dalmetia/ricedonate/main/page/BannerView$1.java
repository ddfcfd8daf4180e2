/*
 * Turns a click on a banner item into handler message 12 carrying that item's Program, with both
 * int arguments zero, leaving the handler to act on the program.
 */
package com.dalmetia.ricedonate.main.page;

import android.view.View;
import com.dalmetia.ricedonate.program.model.Program;

class BannerView$1
    implements android.view.View.OnClickListener
{

    private BannerView banner;
    private final Program program;

    BannerView$1(BannerView bannerview, Program program1)
    {
        banner = bannerview;
        program = program1;
    }

    @Override
    public void onClick(View view)
    {
        banner.handler.obtainMessage(12, 0, 0, program).sendToTarget();
    }
}
