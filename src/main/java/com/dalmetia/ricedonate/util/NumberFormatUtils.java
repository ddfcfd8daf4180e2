package com.dalmetia.ricedonate.util;

/**
 * Text helpers for emoji: a code point written in hex (e.g. "1F601") to its number, and a code
 * point to the string that shows it.
 */
public class NumberFormatUtils {

	/**
	 * "1F601" gives 0x1F601.
	 */
	public static int toCodePoint(String hex) {
		return Integer.parseInt(hex, 16);
	}

	public static String toEmojiString(int codePoint) {
		return new String(Character.toChars(codePoint));
	}

	/**
	 * Text going to the server: each character outside the basic plane (the emoji the keyboard
	 * inserts, e.g. U+1F601) becomes "[e]1f601[/e]", so the text travels as plain 3-byte UTF-8.
	 * formatContent turns it back.
	 */
	public static String encodeContent(String content) {
		if (content == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < content.length()) {
			int codePoint = content.codePointAt(i);
			if (codePoint > 0xFFFF) {
				sb.append("[e]").append(Integer.toHexString(codePoint)).append("[/e]");
			} else {
				sb.append((char) codePoint);
			}
			i += Character.charCount(codePoint);
		}
		return sb.toString();
	}

	/**
	 * Text from the server for display: each "[e]hex[/e]" written by encodeContent becomes the
	 * emoji again; anything else is left as it is.
	 */
	public static String formatContent(String content) {
		if (content == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < content.length()) {
			int start = content.indexOf("[e]", i);
			int end = start < 0 ? -1 : content.indexOf("[/e]", start + 3);
			if (start < 0 || end < 0) {
				sb.append(content.substring(i));
				break;
			}
			sb.append(content, i, start);
			String hex = content.substring(start + 3, end);
			try {
				sb.append(toEmojiString(toCodePoint(hex)));
			} catch (IllegalArgumentException e) {
				sb.append(content, start, end + 4);
			}
			i = end + 4;
		}
		return sb.toString();
	}
}
