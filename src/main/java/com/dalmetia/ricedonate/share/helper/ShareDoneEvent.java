package com.dalmetia.ricedonate.share.helper;

/**
 * Posted by SocialShare when a share is over without a success to report (failed or cancelled),
 * so ShareActivity closes.
 */
public class ShareDoneEvent {
}
