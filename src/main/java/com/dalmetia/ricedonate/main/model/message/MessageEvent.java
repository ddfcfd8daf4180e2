/*
 * Wraps one message event, made of an id, a module and a style number, plus a message whose
 * concrete class is chosen by the style. parseList turns a JSON array into events. Each event's
 * parse hands the nested "message" object to the matching subclass.
 */
package com.dalmetia.ricedonate.main.model.message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.dalmetia.ricedonate.util.DebugLog;

public class MessageEvent {
	public int eventId;
	public int module;
	public int style;
	public BaseMessage message;

	public static MessageEvent parse(JSONObject object) {
		MessageEvent event = new MessageEvent();
		event.eventId = object.optInt("msg_event_id");
		event.module = object.optInt("module");
		event.style = object.optInt("style");
		// Style 1 builds a ReplyMessage, 2 an ArticleMessage, 3 a LinkMessage and 4 a LikeMessage;
		// any other style leaves message null. Example: style 3 builds a LinkMessage from the
		// nested object.
		switch (event.style) {
		case 1:
			event.message = new ReplyMessage();
			event.message.parse(object.optJSONObject("message"));
			break;
		case 2:
			event.message = new ArticleMessage();
			event.message.parse(object.optJSONObject("message"));
			break;
		case 3:
			event.message = new LinkMessage();
			event.message.parse(object.optJSONObject("message"));
			break;
		case 4:
			event.message = new LikeMessage();
			event.message.parse(object.optJSONObject("message"));
			break;
		}

		return event;
	}

	/**
	 * Stops at the first element that is not an object, keeps the events parsed before it, and
	 * only logs the error.
	 */
	public static List<MessageEvent> parseList(JSONArray array) {
		List<MessageEvent> list = new ArrayList<MessageEvent>();
		try {
			for (int i = 0; i < array.length(); i++) {
				list.add(MessageEvent.parse(array.getJSONObject(i)));
			}
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
		}
		return list;
	}
}
