/*
 * Subclass that adds nothing; the constructor passes the pull type to PullMessage.
 */
package com.dalmetia.ricedonate.message.pullmsg;

public class PullMessageVariantB extends PullMessage {

    public PullMessageVariantB(int pullType) {
        super(pullType);
    }
}
