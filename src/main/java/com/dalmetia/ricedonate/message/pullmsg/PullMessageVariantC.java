/*
 * Subclass that adds nothing; the constructor passes the pull type to PullMessage.
 */
package com.dalmetia.ricedonate.message.pullmsg;

public class PullMessageVariantC extends PullMessage {

    public PullMessageVariantC(int pullType) {
        super(pullType);
    }
}
