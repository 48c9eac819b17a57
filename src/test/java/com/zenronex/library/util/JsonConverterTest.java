/*
 * Checks JsonConverter, which turns JSON text into Bundles and ParcelableArrayLists. It keeps each
 * value's Java type, drops null array elements, and survives a Parcel round trip, as it must to
 * travel in an Intent. It also covers the edge inputs: null, empty, malformed or non-JSON text
 * gives null, a top-level array gives a list, and a null JSONObject gives null while a null
 * JSONArray gives an empty list.
 */
package com.zenronex.library.util;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenronex.library.app.LibApp;
import com.zenronex.library.util.JsonConverter.ParcelableArrayList;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibApp.class)
public class JsonConverterTest {

    /**
     * One string covers every value kind: a digit-only string, an int, a number beyond int range,
     * a double, a boolean and a null. It also holds a nested object with an array, and a mixed
     * array containing a nested array, a null and false.
     */
    private static final String JSON = "{\"retCode\":\"0\",\"count\":3,\"big\":3000000000,\"ratio\":1.5,"
            + "\"paid\":true,\"memo\":null,\"profile\":{\"id\":7,\"tags\":[\"a\",\"b\"]},"
            + "\"lessons\":[1,\"two\",{\"id\":3},[4,[5]],null,false,2.5]}";

    @Test
    public void jsonToBundleAndBackThroughParcel() {
        // A top-level JSON object converts to a Bundle.
        Bundle b = (Bundle) JsonConverter.readFromJsonString(JSON);
        assertBundle(b);

        // the Bundle travels in Intents: write it to a Parcel and read it back
        Parcel p = Parcel.obtain();
        b.writeToParcel(p, 0);
        // The position is reset to 0 so reading starts where writing began.
        p.setDataPosition(0);
        Bundle back = Bundle.CREATOR.createFromParcel(p);
        p.recycle();
        // The Bundle holds the library's ParcelableArrayList, and unparcelling needs a class
        // loader that can find that class.
        back.setClassLoader(JsonConverter.class.getClassLoader());
        assertBundle(back);
        // The null element is gone after the round trip, and the nested object prints as a Bundle.
        assertEquals("[1, two, Bundle[{id=3}], [4, [5]], false, 2.5]",
                back.getParcelableArrayList("lessons").toString());
    }

    private static void assertBundle(Bundle b) {
        assertEquals("0", b.get("retCode"));               // a numeric string stays a String
        assertEquals(3, b.get("count"));
        // 3000000000 exceeds the int maximum 2147483647, so it arrives as a Long, while count
        // stays an Integer.
        assertEquals(3000000000L, b.get("big"));
        assertEquals(1.5, (Double) b.get("ratio"), 0);
        assertEquals(true, b.get("paid"));
        // The memo key is kept, holding null.
        assertTrue(b.containsKey("memo"));
        assertNull(b.getString("memo"));
        // The eight keys are retCode, count, big, ratio, paid, memo, profile and lessons.
        assertEquals(8, b.size());

        Bundle profile = b.getBundle("profile");
        assertEquals(7, profile.getInt("id"));
        // The string array becomes a list equal to ["a", "b"].
        assertEquals(Arrays.asList("a", "b"), profile.getParcelableArrayList("tags"));

        ArrayList<Parcelable> lessons = b.getParcelableArrayList("lessons");
        assertTrue(lessons instanceof ParcelableArrayList);
        // the JSON null element is dropped, later elements move up one place
        assertEquals(6, lessons.size());
        assertEquals(1, ((ArrayList) lessons).get(0));
        assertEquals("two", ((ArrayList) lessons).get(1));
        assertEquals(3, ((Bundle) lessons.get(2)).getInt("id"));
        ArrayList inner = (ArrayList) ((ArrayList) lessons).get(3);
        // Nested arrays are also ParcelableArrayList, so they can be parcelled too.
        assertTrue(inner instanceof ParcelableArrayList);
        assertEquals(4, inner.get(0));
        assertEquals(Arrays.asList(5), inner.get(1));
        assertEquals(false, ((ArrayList) lessons).get(4));
        assertEquals(2.5, ((ArrayList) lessons).get(5));
    }

    @Test
    public void nullsAndNonObjectsAndBadText() throws Exception {
        // Null, empty text, text with a leading space before a valid object, truncated JSON and a
        // bare word all give null.
        assertNull(JsonConverter.readFromJsonString(null));
        assertNull(JsonConverter.readFromJsonString(""));
        assertNull(JsonConverter.readFromJsonString(" {\"a\":1}"));
        assertNull(JsonConverter.readFromJsonString("{\"a\":"));
        assertNull(JsonConverter.readFromJsonString("ok"));

        // A top-level array gives a ParcelableArrayList whose objects are Bundles.
        Parcelable list = JsonConverter.readFromJsonString("[{\"a\":1},\"x\"]");
        assertTrue(list instanceof ParcelableArrayList);
        assertEquals(1, ((Bundle) ((ParcelableArrayList) list).get(0)).getInt("a"));

        // A null JSONObject gives null, but a null JSONArray gives an empty list.
        assertNull(JsonConverter.JSONObjectToBundle(null));
        assertTrue(JsonConverter.JSONObjectToBundle(new JSONObject()).isEmpty());
        assertTrue(JsonConverter.JSONArrayToArrayList(null).isEmpty());
        assertTrue(JsonConverter.JSONArrayToArrayList(new JSONArray()).isEmpty());
    }
}
