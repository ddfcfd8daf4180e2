/*
 * Delegates to SignUtil.md5, so the result is 32 lowercase hex characters, or "" when MD5 is
 * unavailable.
 */
package com.dalmetia.ricedonate.framework.storage.codec;

import com.dalmetia.ricedonate.framework.net.sign.SignUtil;

/**
 * Turns a random id into the guid form the server takes: its md5 in hex.
 */
public class GuidEncoder {

	public static String encode(String text) {
		return SignUtil.md5(text);
	}
}
