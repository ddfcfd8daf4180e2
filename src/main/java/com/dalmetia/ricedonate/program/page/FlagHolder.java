/*
 * Holds one mutable boolean flag, false unless the constructor sets it.
 */
package com.dalmetia.ricedonate.program.page;

public class FlagHolder {
	
	boolean enabled = false;

	public FlagHolder(boolean _enabled) {
		enabled = _enabled;
	}
}
