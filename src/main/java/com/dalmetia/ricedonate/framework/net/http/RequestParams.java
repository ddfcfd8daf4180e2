/*
 * HttpClientWrapper.get uses toString as the query, and post uses getEntity as the body. getEntity
 * builds a URL-encoded form while no file has been added, and a multipart body once one has. Both
 * maps are HashMaps, so fields come out in no fixed order, and a repeated key replaces the earlier
 * value.
 */
package com.dalmetia.ricedonate.framework.net.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;

/**
 * The params of one request: text fields, and files that turn a post into a multipart one.
 */
public class RequestParams {
	private final HashMap<String, String> params = new HashMap<String, String>();
	private final HashMap<String, File> files = new HashMap<String, File>();

	/**
	 * The map is copied, so later changes to the caller's map are not seen. A null source gives
	 * empty params.
	 */
	public RequestParams(Map<String, String> source) {
		if (source != null) {
			params.putAll(source);
		}
	}

	public void addFile(String key, File file) throws FileNotFoundException {
		if (file == null || !file.exists()) {
			// The message is the file's path, or "null" for a null file.
			throw new FileNotFoundException("" + file);
		}
		// The file's existence is checked only now, not when the request is sent.
		files.put(key, file);
	}

	private List<NameValuePair> pairs() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return list;
	}

	HttpEntity getEntity() {
		Charset utf8 = Charset.forName("UTF-8");
		if (files.isEmpty()) {
			// UTF-8 is used when percent-encoding names and values.
			return new UrlEncodedFormEntity(pairs(), utf8);
		}
		MultipartEntityBuilder builder = MultipartEntityBuilder.create().setCharset(utf8);
		ContentType text = ContentType.create("text/plain", utf8);
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// A null value is sent as an empty text part.
			builder.addTextBody(entry.getKey(), entry.getValue() == null ? "" : entry.getValue(), text);
		}
		for (Map.Entry<String, File> entry : files.entrySet()) {
			builder.addBinaryBody(entry.getKey(), entry.getValue());
		}
		return builder.build();
	}

	/**
	 * The text fields as a url query string, without the leading "?".
	 */
	@Override
	public String toString() {
		// For example, a=1 and b="x y" give "a=1&b=x+y", in no fixed order. Files are never part
		// of it.
		return URLEncodedUtils.format(pairs(), "UTF-8");
	}
}
