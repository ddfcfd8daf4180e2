/*
 * Logs warnings, errors and debug messages, each tagged with the caller's file name, method and
 * line. isDebug always returns false, so every log call returns without logging. The caller
 * details pass from updateCallerInfo to buildMessage through static fields.
 */
package com.dalmetia.ricedonate.util;

import android.util.Log;

public class DebugLog{
	static String methodName;
	static int lineNumber;
	static String tag;
	
	public static boolean isDebug(){
	    return false;
	}
	
	public static void logWarn(String message){
		if(isDebug()){
			updateCallerInfo(new Throwable().getStackTrace());
			Log.w(tag, buildMessage(message));
		}
	}
	
	public static void logError(String message){
		if(isDebug()){
			updateCallerInfo(new Throwable().getStackTrace());
			Log.e(tag, buildMessage(message));
		}
	}
	
	public static void logDebug(String message){
		if(isDebug()){
			updateCallerInfo(new Throwable().getStackTrace());
			Log.d(tag, buildMessage(message));
		}
	}
	
    private static String buildMessage(String msg){
        StringBuffer buffer = new StringBuffer();
        // Gives, for example, "[onCreate:42]" followed by the message.
        buffer.append("[").append(methodName).append(":").append(lineNumber).append("]");
        buffer.append(msg);
        return buffer.toString();
    }
    
    private static void updateCallerInfo(StackTraceElement[] stackTraceElements){
		// Index 0 of a stack trace made inside logWarn, logError or logDebug is that method
		// itself, so index 1 is its caller.
		tag = stackTraceElements[1].getFileName();
		
		methodName = stackTraceElements[1].getMethodName();
		lineNumber = stackTraceElements[1].getLineNumber();
	}
}
