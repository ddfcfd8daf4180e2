package com.dalmetia.ricedonate.im.chat;

/**
 * Process-wide static flags. They are not synchronized and reset to false only when the process
 * restarts.
 */
public class ChatFlags {
	private static boolean flagOne = false;
	private static boolean flagTwo = false;
	private static boolean flagThree = false;
	private static boolean flagFour = false;
	
	public static void setFlagOne(boolean flag) {
		flagOne = flag;
	}
	
	public static boolean getFlagOne() {
		return flagOne;
	}
	
	public static void setFlagTwo(boolean flag) {
		flagThree = flag;
	}
	
	public static boolean getFlagTwo() {
		return flagTwo;
	}
	
	public static void setFlagThree(boolean flag) {
		flagFour = flag;
	}
	
	public static boolean getFlagThree() {
		return flagThree;
	}
	
	public static boolean getFlagFour() {
		return flagFour;
	}
}
