/*
 * sign joins the params into one text and passes it through md5, which gives 32 lowercase hex
 * characters. GuidEncoder reuses md5 on its own.
 */
package com.dalmetia.ricedonate.framework.net.sign;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Signs request params: the md5 of the params sorted by name as "k=v&..." followed by the key.
 */
public class SignUtil {

	public static String sign(HashMap<String, String> params, String key) {
		List<String> names = new ArrayList<String>(params.keySet());
		// Sorting by name makes the result independent of HashMap order.
		Collections.sort(names);
		StringBuilder text = new StringBuilder();
		for (String name : names) {
			// Params with null values are left out entirely, while empty strings still add
			// "name=&". For example, {b=2, a=1} with key K hashes "a=1&b=2&K".
			if (params.get(name) != null) {
				text.append(name).append('=').append(params.get(name)).append('&');
			}
		}
		text.append(key);
		return md5(text.toString());
	}

	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// The mask turns the signed byte into 0..255, so every byte becomes exactly two
				// hex digits.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			// Any failure gives "" instead of an exception.
			return "";
		}
	}
}
