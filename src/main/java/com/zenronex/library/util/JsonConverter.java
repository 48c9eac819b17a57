/*
 * Turns JSON text into Android Parcelables: a top-level object becomes a Bundle and a top-level
 * array becomes a ParcelableArrayList, with JSONObjectToBundle and JSONArrayToArrayList calling
 * each other for nested values. The file and asset readers load the text and pass it to
 * readFromJsonString. Each of the three readers returns null rather than throwing when the input
 * is missing or fails to parse. A separate helper reorders an array of objects by an integer
 * field.
 */
package com.zenronex.library.util;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConverter {

    static String TAG = JsonConverter.class.getSimpleName() ;

    /**
     * An ArrayList that can be put into a Bundle or Intent. Its elements travel through
     * Parcel.writeArray, which handles the boxed numbers, strings, Bundles and nested lists that
     * the converters produce.
     */
    public static class ParcelableArrayList extends ArrayList implements Parcelable {
        private String inDesc ;
        String TAG = ParcelableArrayList.class.getSimpleName() ;

        public ParcelableArrayList() {}

        public ParcelableArrayList(Parcel in) {
            readFromParcel(in) ;
        }
        @Override
        public int describeContents() {
            return 0 ;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the elements first and then their Arrays.toString text, and readFromParcel
            // reads them back in that same order, so the two methods must change together. For
            // example, a list of 1 and "a" carries the text [1, a], and toString returns that text
            // on the receiving copy.
            Object[] objs = this.toArray() ;
            dest.writeArray(objs) ;
            String str = Arrays.toString(objs) ;
            dest.writeString(str) ;
        }
        private void readFromParcel(Parcel in) {
            Object[] objs = in.readArray(ParcelableArrayList.class.getClassLoader()) ;
            this.addAll(Arrays.asList(objs)) ;
            inDesc = in.readString();
        }

        public static final Parcelable.Creator<ParcelableArrayList> CREATOR =
                new Parcelable.Creator<ParcelableArrayList>() {
                    @Override
                    public ParcelableArrayList createFromParcel(Parcel in) {
                        return new ParcelableArrayList(in);
                    }

                    @Override
                    public ParcelableArrayList[] newArray(int size) {
                        return new ParcelableArrayList[size];
                    }
                };
        @Override
        public String toString() {
            return inDesc!=null?inDesc:super.toString() ;
        }
    }

    /**
     * @param src string type
     * @return Bundle or ParcelableArrayList, or null
     */
    public static Parcelable readFromJsonString(String src) {
        Parcelable bnd = null ;
        try {
            if ( src != null && src.length() != 0 ) {

                // Only the first character decides the type, and no whitespace is skipped. Text
                // with a leading space, or a bare value such as 5, therefore yields null.
                // Malformed JSON throws, and the catch below also turns that into null.
                if ( src.startsWith("{")) {
                    JSONObject oRaw = new JSONObject(src) ;
                    bnd = JSONObjectToBundle(oRaw) ;
                }
                else if ( src.startsWith("["))
                    bnd = JSONArrayToArrayList(new JSONArray(src)) ;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return bnd ;
    }

    /**
     * @param filepath path of src file
     * @return Bundle or ParcelableArrayList, or null
     */
    public static Parcelable readFromJsonFile(String filepath) {
        Parcelable parcelable = null ;
        if ( filepath == null || filepath.isEmpty() )
            return parcelable ;
        try
        {
            // Decodes the file as EUC-KR and gives each line its newline back. The whole text is
            // trimmed so that leading whitespace does not defeat the first-character check in
            // readFromJsonString.
            InputStream is = new FileInputStream(new File(filepath)) ;
            String charset = "euc-kr" ;
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset)) ;

            StringBuffer sb = new StringBuffer() ;
            String readStr = null ;
            while( (readStr = reader.readLine()) != null) {
                sb.append(readStr+"\n");
            }
            reader.close();
            readStr = new String(sb) ;
            parcelable = JsonConverter.readFromJsonString(readStr.trim()) ;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return parcelable ;
    }
    /**
     * @param path path of src file
     * @return Bundle or ParcelableArrayList, or null
     */
    public static Parcelable readFromJsonFileFromAssets(String path) {
        Parcelable parcelable = null ;

        try {
            // Unlike readFromJsonFile, this text is not trimmed, so the asset must begin with { or
            // [ at its very first character.
            String rawStr = FileUtil.loadTextFromAssets(path);

            parcelable = JsonConverter.readFromJsonString(rawStr) ;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return parcelable ;
    }

    /**
     * Stores each key of the object as a Bundle entry of matching type. A null object gives null,
     * and an object with no keys gives an empty Bundle. Each key is converted inside its own try
     * block, so a key that fails is logged and skipped while the rest are still stored.
     */
    public static Bundle JSONObjectToBundle(JSONObject jrRaw) {
        if( jrRaw == null )
            return null ;
        Bundle bnd = new Bundle() ;
        JSONArray oa = jrRaw.names() ;
        if(oa == null)
            return bnd ;
        for(int i = 0; i < oa.length(); i++) {
            try {
                String key = oa.getString(i) ;
                // Arrays and objects are tested first, then the runtime class the parser produced.
                // For example, {"n":3} stores an int, {"n":3000000000} stores a long and {"n":1.5}
                // stores a double.
                if(jrRaw.optJSONArray(key) != null) {
                    ParcelableArrayList arrList = JSONArrayToArrayList(jrRaw.getJSONArray(key)) ;
                    bnd.putParcelableArrayList(key, arrList) ;
                }
                else if(jrRaw.optJSONObject(key) != null) {
                    bnd.putBundle(key, JSONObjectToBundle(jrRaw.getJSONObject(key))) ;
                }
                else if(jrRaw.get(key) instanceof Long) {
                    bnd.putLong(key, jrRaw.getLong(key)) ;
                }
                else if(jrRaw.get(key) instanceof Integer) {
                    bnd.putInt(key, jrRaw.getInt(key)) ;
                }
                else if(jrRaw.get(key) instanceof Double) {
                    bnd.putDouble(key, jrRaw.getDouble(key)) ;
                }
                else if(jrRaw.get(key) instanceof Boolean) {
                    bnd.putBoolean(key, jrRaw.getBoolean(key)) ;
                }
                else if(jrRaw.optString(key) != null) {
                    if ( jrRaw.isNull(key) )
                        bnd.putString(key, null) ;
                    else
                        bnd.putString(key, jrRaw.getString(key)) ;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bnd ;
    }

    /**
     * Converts each element by its runtime type, recursing into nested arrays and objects.
     * Elements that match no branch, such as JSON null, are dropped and later elements shift left,
     * so [1,null,2] becomes a two-element list. A JSONException here propagates to the caller.
     */
    public static ParcelableArrayList JSONArrayToArrayList(JSONArray oa) throws JSONException {
        ParcelableArrayList ret = new ParcelableArrayList() ;
        if (oa == null || oa.length() == 0)
            return ret ;
        for(int i = 0; i < oa.length(); i++) {
            if ( oa.get(i) instanceof Integer ) {
                ret.add(oa.getInt(i)) ;
            }
            else if ( oa.get(i) instanceof Long ) {
                ret.add(oa.getLong(i)) ;
            }
            else if ( oa.get(i) instanceof Double ) {
                ret.add(oa.getDouble(i)) ;
            }
            else if ( oa.get(i) instanceof Boolean ) {
                ret.add(oa.getBoolean(i)) ;
            }
            else if ( oa.get(i) instanceof String) {
                ret.add(oa.getString(i)) ;
            }
            else if ( oa.optJSONObject(i) != null ) {
                ret.add((Object)JSONObjectToBundle(oa.getJSONObject(i))) ;
            }
            else if ( oa.optJSONArray(i) != null ) {
                ret.add((Object)JSONArrayToArrayList(oa.getJSONArray(i))) ;
            }

        }

        return ret ;
    }

    /*** Sorting */
    public static JSONArray sortJSONArrayByInteger(JSONArray jArray, final String key) 
    {
        // The first element that is not an object throws and ends the loop. Only the objects
        // before it are sorted and returned.
        List<JSONObject> strList = new ArrayList<>();
        try 
        {
            for(int i = 0 ; i < jArray.length() ; i++)
            {
                strList.add(jArray.getJSONObject(i));
            }
        } catch (Exception e) { e.printStackTrace(); }
        Collections.sort(strList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) 
            {
                // A missing or non-integer key counts as 0 on either side, so such objects sort
                // alongside real zeros. The order is ascending, and Collections.sort keeps the
                // input order among equal values.
                Integer lhsId = 0;
                Integer rhsId = 0;
                try 
                {
                    lhsId = lhs.getInt(key);
                }
                catch(Exception e){
                    lhsId = 0;
                }
                try 
                {
                    rhsId = rhs.getInt(key);
                }
                catch(Exception e){
                    return lhsId.compareTo(rhsId);
                }
                return lhsId.compareTo(rhsId);
            }
        });
        JSONArray jArrayReturn = new JSONArray(strList);
        return jArrayReturn;
    }
}
