/*
 * Listens for a chosen share way. It builds the share data with LoginStateManager.getShareData,
 * passes it to the captured SocialShareHelper, and logs the share with LoginStateManager.logShare
 * together with the captured FriendViewHolder. It then writes a Logcat line at error level under
 * the tag "shareDebug". The which index is not read.
 */
package com.dalmetia.ricedonate.program.model;

import android.util.Log;

import com.torletor.demo.frame.SocialShareHelper;
import com.torletor.demo.frame.social.content.ShareContent;

class ShareModel2$3 implements SocialShareHelper.ShareWaySelectListener
{
    ShareModel2$3( final SocialShareHelper helper, final FriendViewHolder model )
    {
        this.helper = helper;
        this.model = model;
    }

    private final SocialShareHelper helper;
    private final FriendViewHolder model;

    @Override
    public void onClick( final int which, final ShareContent content )
    {
        helper.share( LoginStateManager.getShareData( content ) );
        LoginStateManager.logShare( content, model );
        Log.e("shareDebug", "back2" );
        
    }
    
}
