/*
 * Static wrappers over one private SharedPreferences file named by NAME, so every key written here
 * shares a single namespace. Each writer opens an editor, stores or removes values, and calls
 * apply, which updates memory at once and writes to disk in the background. Readers return the
 * caller's default, or 0, false or null, for absent keys. LibApp.get() must return a context
 * before any call is made.
 */
package com.zenronex.library.util;

import android.content.SharedPreferences;
import android.util.Log;

import com.zenronex.library.app.LibApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public class Setting {
    private static final String NAME = "APP_PREF" ;
    public static String TAG = Setting.class.getSimpleName() ;

    public static void putString(String key, String value) {

        // Mode 0 is MODE_PRIVATE. Every method here uses this same name and mode, so they all read
        // and write the same data.
        SharedPreferences pref = LibApp.get().getSharedPreferences(NAME, 0) ;
        SharedPreferences.Editor edit = pref.edit() ;

        edit.putString(key, value) ;
        // apply returns before the disk write finishes, but a read made right after already sees
        // the new value from memory.
        edit.apply() ;

    }
    /**
     * The flag is not used; this behaves exactly like the two-argument putString.
     */
    public static void putString(String key, String value, boolean updateUrl) {
        putString(key, value);
    }

    /**
     * Writes every pair through one editor, so they all take effect together when apply runs. A
     * null or empty table writes nothing.
     */
    public static void putStringArray(Hashtable<String, String> paramHash) {
        if ( paramHash == null || paramHash.isEmpty() ) return ;

        StringBuilder sb = new StringBuilder() ;
        SharedPreferences pref = LibApp.get().getSharedPreferences(NAME, 0) ;
        SharedPreferences.Editor edit = pref.edit() ;

        Enumeration<String> e = paramHash.keys();
        while( e.hasMoreElements() ) {
            String k = e.nextElement();
            String v = paramHash.get(k);
            edit.putString(k, v);
            sb.append(k+": "+v+",");
        }

        // remove last comma
        sb.deleteCharAt(sb.length()-1);

        edit.apply() ;
    }
    
    public static void putInt(String key, int value) {
        SharedPreferences pref = LibApp.get().getSharedPreferences(NAME, 0) ;
        SharedPreferences.Editor edit = pref.edit() ;

        edit.putInt(key, value) ;
        edit.apply() ;

    }
    public static void putLong(String key, long value) {
        SharedPreferences pref = LibApp.get().getSharedPreferences(NAME, 0) ;
        SharedPreferences.Editor edit = pref.edit() ;
        edit.putLong(key, value) ;
        edit.apply() ;
    }
    public static void putFloat(String key, float value) {
        SharedPreferences pref = LibApp.get().getSharedPreferences(NAME, 0) ;
        SharedPreferences.Editor edit = pref.edit() ;
        edit.putFloat(key, value) ;
        edit.apply() ;
    }
    public static void putBoolean(String key, boolean value) {
        SharedPreferences pref = LibApp.get().getSharedPreferences(NAME, 0) ;
        SharedPreferences.Editor edit = pref.edit() ;
        edit.putBoolean(key, value) ;
        edit.apply() ;
    }

    public static void remove(String key) {
        SharedPreferences pref = LibApp.get().getSharedPreferences(NAME, 0) ;
        SharedPreferences.Editor edit = pref.edit() ;
        edit.remove(key) ;
        edit.apply() ;
    }

    /**
     * Removes every key in this file, including keys written by any other caller of this class.
     */
    public static void clearAll() {
        SharedPreferences pref = LibApp.get().getSharedPreferences(NAME, 0) ;
        SharedPreferences.Editor edit = pref.edit() ;
        edit.clear() ;
        edit.apply() ;
    }

    public static String getString(String key) {
        SharedPreferences pref = LibApp.get().getSharedPreferences(NAME, 0) ;
        if ( pref == null )
            return null ;
        return pref.getString(key, null) ;
    }
    /**
     * If the preferences object is null, this returns null instead of defValue. The other
     * defaulted getters below do the same, returning 0 or false.
     */
    public static String getString(String key, String defValue) {
    	SharedPreferences pref = LibApp.get().getSharedPreferences(NAME, 0) ;
        if ( pref == null )
            return null ;
        return pref.getString(key, defValue) ;
    }
    /**
     * Reading a key that was stored under a different type throws ClassCastException, for example
     * getInt on a key saved with putString.
     */
    public static int getInt(String key) {
        SharedPreferences pref = LibApp.get().getSharedPreferences(NAME, 0) ;
        if ( pref == null )
            return 0;
        return pref.getInt(key, 0) ;
    }
    public static int getInt(String key, int defValue) {
    	SharedPreferences pref = LibApp.get().getSharedPreferences(NAME, 0) ;
        if ( pref == null )
            return 0;
        return pref.getInt(key, defValue) ;
    }
    public static long getLong(String key) {
        SharedPreferences pref = LibApp.get().getSharedPreferences(NAME, 0) ;
        if ( pref == null )
            return 0;
        return pref.getLong(key, 0) ;
    }
    public static long getLong(String key, long defValue) {
    	SharedPreferences pref = LibApp.get().getSharedPreferences(NAME, 0) ;
        if ( pref == null )
            return 0;
        return pref.getLong(key, defValue) ;
    }
    public static float getFloat(String key) {
        SharedPreferences pref = LibApp.get().getSharedPreferences(NAME, 0) ;
        if ( pref == null )
            return (float) 0.0;
        return pref.getFloat(key, (float) 0.0) ;
    }
    public static float getFloat(String key, float defValue) {
    	SharedPreferences pref = LibApp.get().getSharedPreferences(NAME, 0) ;
        if ( pref == null )
            return (float) 0.0;
        return pref.getFloat(key, defValue) ;
    }
    public static boolean getBoolean(String key) {
        SharedPreferences pref = LibApp.get().getSharedPreferences(NAME, 0) ;
        if ( pref == null )
            return false;
        return pref.getBoolean(key, false) ;
    }
    public static boolean getBoolean(String key, boolean defValue) {
        SharedPreferences pref = LibApp.get().getSharedPreferences(NAME, 0) ;
        if ( pref == null )
            return false;
        return pref.getBoolean(key, defValue) ;
    }

    public static boolean contains(String inKey) {
        SharedPreferences pref = LibApp.get().getSharedPreferences(NAME, 0) ;
        if ( pref == null )
            return false;
        // The lookup is logged only when LibApp.onDebug is set.
        if(LibApp.onDebug) Log.i(TAG, "+ contains: "+inKey+":"+pref.contains(inKey));
        return pref.contains(inKey) ;
    }


    /**
     * Writes all entries as "key: value" lines, sorted by that whole text, to the error log in one
     * message. For example, keys b and a print as a, then b.
     */
    public static void print() {
        Map<String,?> allEntries = LibApp.get().getSharedPreferences(NAME, 0).getAll();
        ArrayList<String> content = new ArrayList<String>();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            content.add(entry.getKey()+": "+entry.getValue().toString()+"\n");
        }
        Collections.sort(content, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        });
        StringBuilder sb = new StringBuilder();
        for(String s : content) {
            sb.append(s);
        }
        Log.e(TAG, "+ print(): \n"+sb.toString().trim());
    }
}
