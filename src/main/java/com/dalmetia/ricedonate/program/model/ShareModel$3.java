/*
 * Listens for a chosen share way. When an option is picked, it converts the ShareContent through
 * ShareUtil.getShareData, hands the result to the captured SocialShareHelper, and then logs it
 * with ShareUtil.logShare. The which index is not read.
 */
package com.dalmetia.ricedonate.program.model;

import com.torletor.demo.frame.SocialShareHelper;
import com.torletor.demo.frame.social.content.ShareContent;

class ShareModel$3 implements SocialShareHelper.ShareWaySelectListener
{
    ShareModel$3( final SocialShareHelper helper )
    {
        this.helper = helper;
    }

    private final SocialShareHelper helper;
@Override
    public void onClick( final int which, final ShareContent content )
    {
        helper.share( ShareUtil.getShareData(  content ) );
        ShareUtil.logShare( content );
    }
}
