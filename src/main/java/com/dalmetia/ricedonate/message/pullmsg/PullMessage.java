/*
 * Holds a pull type integer in a public field set by the constructor.
 */
package com.dalmetia.ricedonate.message.pullmsg;

public class PullMessage {
    public int type;
    
    public PullMessage(int pullType){
    	type = pullType;
    }
}
