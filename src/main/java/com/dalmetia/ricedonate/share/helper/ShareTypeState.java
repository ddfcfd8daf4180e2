/*
 * Holds a share type statically, so each construction replaces the shared value.
 */
package com.dalmetia.ricedonate.share.helper;

public class ShareTypeState {
   
	public static int type = -1;
	
	public ShareTypeState(int type){
		this.type = type;
	}
}
