/*
 * Carries a share type in a static field, so each new event overwrites the value every reader
 * sees.
 */
package com.dalmetia.ricedonate.share.helper;

public class ShareTypeEvent {

	public static int type = -1;
	
	public ShareTypeEvent(int type){
		this.type = type;
	}
}
