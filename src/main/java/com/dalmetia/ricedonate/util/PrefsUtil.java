/*
 * Reads and writes single int, String, boolean and long values in named private SharedPreferences
 * files of the application. Every call looks up the file by prefName through DonateApplication.
 * Each put commits at once, writing to disk before it returns.
 */
package com.dalmetia.ricedonate.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalmetia.ricedonate.app.DonateApplication;

public class PrefsUtil {
	
    /**
     * Defaults to 0, so a stored 0 and a missing key read the same.
     */
    public static int getIntDefault(String prefName, String sortName) {
        return getInt2(prefName, sortName, 0);
     }

     /**
      * Reading a key that was stored with a different type throws ClassCastException from
      * SharedPreferences.
      */
     public static int getInt2(String prefName, String sortName, int defValue) {
        SharedPreferences sharedPreference = DonateApplication.getInstance().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return sharedPreference.getInt(sortName, defValue);
     }

     public static void putInt2(String prefName,String sortName, int value) {
        SharedPreferences sharedPreference = DonateApplication.getInstance().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putInt(sortName,value);
        // commit writes synchronously on the calling thread, and its boolean result is dropped, so
        // a failed write goes unnoticed.
        editor.commit();
     }

     public static String getString2(String prefName, String sortName, String defValue) {
        SharedPreferences sharedPreference = DonateApplication.getInstance().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return sharedPreference.getString(sortName, defValue);
     }
     
     /**
      * Returns "" for a missing key, the same as a stored empty string.
      */
     public static String getString3(String prefName, String sortName) {
    	 return getString2(prefName, sortName, "");
     }

     /**
      * Here defValue is the value stored, not a default; passing null removes the key.
      */
     public static void putString2(String prefName, String sortName, String defValue) {
        SharedPreferences sharedPreference = DonateApplication.getInstance().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putString(sortName,defValue);
        editor.commit();
     }

     public static boolean getBoolean2(String prefName, String sortName, boolean defValue) {
        SharedPreferences sharedPreference = DonateApplication.getInstance().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return sharedPreference.getBoolean(sortName, defValue);
     }

     public static void putBoolean2(String prefName, String sortName , boolean defValue) {
        SharedPreferences sharedPreference = DonateApplication.getInstance().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putBoolean(sortName, defValue);
        editor.commit();
     }
     
     /**
      * The Long default is unboxed for getLong, so a null defValue throws NullPointerException;
      * the result is boxed again on return.
      */
     public static Long getLong2(String prefName, String sortName, Long defValue) {
        SharedPreferences sharedPreference = DonateApplication.getInstance().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return sharedPreference.getLong(sortName, defValue);
     }
     
     public static Long getLong3(String prefName, String sortName) {
    	 return getLong2(prefName, sortName, 0L);
     }

     /**
      * The Long value is unboxed at putLong, so passing null throws NullPointerException.
      */
     public static void putLong2(String prefName, String sortName , Long defValue) {
        SharedPreferences sharedPreference = DonateApplication.getInstance().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putLong(sortName, defValue);
        editor.commit();
     }
}
