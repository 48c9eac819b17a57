/*
 * Tests Setting, a static key-value store backed by SharedPreferences. The first test round-trips
 * string, int, long, float and boolean values, checks that they land in the app's shared
 * preferences, and checks overwrites. The second test covers absent keys, which yield type
 * defaults or caller-given defaults, and the contains and remove calls.
 */
package com.zenronex.library.util;

import static org.junit.Assert.*;

import android.content.Context;

import com.zenronex.library.app.LibApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibApp.class)
public class SettingTest {

    @Test
    public void storesEachTypeInAppPrefs() {
        Setting.putString("accessToken", "tok-1");
        Setting.putInt("memberType", 2);
        // This value is larger than the int range, so the check fails if the long is narrowed
        // anywhere on the way.
        Setting.putLong("accessTokenExpiredAt", 1_700_000_000_123L);
        Setting.putFloat("player_speed", 1.25f);
        Setting.putBoolean("allowPush", true);

        assertEquals("tok-1", Setting.getString("accessToken"));
        assertEquals(2, Setting.getInt("memberType"));
        assertEquals(1_700_000_000_123L, Setting.getLong("accessTokenExpiredAt"));
        // A delta of 0 is fine because 1.25 is exact in binary floating point.
        assertEquals(1.25f, Setting.getFloat("player_speed"), 0f);
        assertTrue(Setting.getBoolean("allowPush"));
        // the values live in the app's private "APP_PREF" file
        assertEquals("tok-1", RuntimeEnvironment.getApplication()
                .getSharedPreferences("APP_PREF", Context.MODE_PRIVATE).getString("accessToken", null));

        // Writing an existing key replaces its value, and the read that follows sees the new value
        // at once.
        Setting.putString("accessToken", "tok-2");
        assertEquals("tok-2", Setting.getString("accessToken"));
    }

    @Test
    public void missingKeysGiveDefaultsAndRemoveForgets() {
        // The one-argument getters fall back to null, 0, 0L, 0f and false, while the two-argument
        // overloads return the given default.
        assertNull(Setting.getString("none"));
        assertEquals("ko", Setting.getString("none", "ko"));
        assertEquals(0, Setting.getInt("none"));
        assertEquals(7, Setting.getInt("none", 7));
        assertEquals(0L, Setting.getLong("none"));
        assertEquals(9L, Setting.getLong("none", 9L));
        assertEquals(0f, Setting.getFloat("none"), 0f);
        assertEquals(1.0f, Setting.getFloat("none", 1.0f), 0f);
        assertFalse(Setting.getBoolean("none"));
        assertTrue(Setting.getBoolean("none", true));
        assertFalse(Setting.contains("none"));

        Setting.putString("userInfo", "{}");
        assertTrue(Setting.contains("userInfo"));
        // After remove, the key behaves like one never written: contains is false and getString
        // returns null.
        Setting.remove("userInfo");
        assertFalse(Setting.contains("userInfo"));
        assertNull(Setting.getString("userInfo"));
    }
}
