/*
 * Subclass that adds nothing; the constructor passes the pull type to PullMessage.
 */
package com.dalmetia.ricedonate.message.pullmsg;

public class PullMessageVariantD extends PullMessage {

    public PullMessageVariantD(int pullType) {
        super(pullType);
    }
}
