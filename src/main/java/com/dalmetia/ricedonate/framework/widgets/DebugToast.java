/*
 * Pretty-prints a JSON string to the log at error level under the "devlog" tag. It breaks the text
 * after each brace and comma and indents four spaces per open brace; show is a plain alias.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.util.Log;

public class DebugToast {

	
	/**
	 * A zero or negative count returns content unchanged.
	 */
	private static String indent(String content, int indentCount){
		for(int i = 0; i < indentCount; i++){
			content = "    " + content;
		}
		return content;
	}
	
	public static void printJson(String content){
		// Without this, the comma after a closing brace would be logged on a line of its own,
		// after the brace's line.
		content = content.replace("}," , "}");
		char[] chars = content.toCharArray();
		int indent = 0;
		String indentStr = "";
		for(int i=0; i<chars.length; i++){
			indentStr += (""+chars[i]);
			if(chars[i] == '{'){
				Log.e("devlog", indent(indentStr, indent));
				indent++;
				indentStr = "";
			}
			if(chars[i] == '}'){
				Log.e("devlog", indent(indentStr, indent));
				indentStr = "";
				indent--;
			}
			if(chars[i] == ','){
				Log.e("devlog", indent(indentStr, indent));
				indentStr = "";
			}
		}
		// Flushes whatever text follows the last brace or comma.
		Log.e("devlog", indent(indentStr, indent));
	}

	/** The same as printJson: callers hand it a server reply to look at while debugging. */
	public static void show(String content){
		printJson(content);
	}
}
