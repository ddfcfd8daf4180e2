/*
 * Carries no data; AccountManager posts it each time it saves an account.
 */
package com.dalmetia.ricedonate.framework.account;

public class AccountChangedEvent {
	
	public AccountChangedEvent() {
		
	}
	
}
