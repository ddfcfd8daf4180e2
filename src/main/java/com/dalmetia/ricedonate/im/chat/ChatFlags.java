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
		flagTwo = flag;
	}
	
	public static boolean getFlagTwo() {
		return flagTwo;
	}
	
	public static void setFlagThree(boolean flag) {
		flagThree = flag;
	}
	
	public static boolean getFlagThree() {
		return flagThree;
	}
	
	public static boolean getFlagFour() {
		return flagFour;
	}

	// Named forms used by the message pages and the push code: flag one = the message centre
	// is showing, two = a private chat is showing, three = the chat list is showing, four = the
	// event list is showing.

	public static void setListShowing(boolean flag) {
		flagThree = flag;
	}

	public static void setEventPageVisible(boolean flag) {
		flagFour = flag;
	}

	public static boolean isChatShowing() {
		return flagOne;
	}

	public static boolean isPrivateChatShowing() {
		return flagTwo;
	}

	public static boolean isMessageListShowing() {
		return flagThree;
	}

	public static boolean isEventListShowing() {
		return flagFour;
	}
}
