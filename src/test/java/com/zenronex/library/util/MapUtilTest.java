/*
 * Tests MapUtil's reverse geocoding and distance helpers under Robolectric. The geocoder() helper
 * reaches MapUtil's static geocoder through reflection and wraps it in a ShadowGeocoder, so each
 * test can set what the lookup returns before calling MapUtil.getAddress. The distance test builds
 * two Location objects and checks the result in metres within a tolerance.
 */
package com.zenronex.library.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.zenronex.library.app.LibApp;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowGeocoder;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibApp.class)
public class MapUtilTest {

    /**
     * The field is read by its private name, so renaming geoCoder in MapUtil breaks every address
     * test. f.get(null) works only because the field is static, and the cast needs it to hold an
     * android.location.Geocoder.
     */
    private static ShadowGeocoder geocoder() throws Exception {
        Field f = MapUtil.class.getDeclaredField("geoCoder");
        f.setAccessible(true);
        return shadowOf((Geocoder) f.get(null));
    }

    @Test
    public void addressDropsTheCountryName() throws Exception {
        Address a = new Address(Locale.KOREA);
        a.setAddressLine(0, "대한민국 서울특별시 중구 세종대로 110");
        // The shadow returns this list for any coordinates, so the latitude and longitude below
        // only need to be in range, not match the address.
        geocoder().setFromLocation(Collections.singletonList(a));
        // The expected text is the address line with its leading country word and the space after
        // it removed.
        assertEquals("서울특별시 중구 세종대로 110", MapUtil.getAddress(37.5663, 126.9779));
    }

    @Test
    public void addressNotFoundIsEmptyAndLookupErrorIsNull() throws Exception {
        geocoder().setFromLocation(Collections.emptyList());
        // An empty result list gives the empty string, which is different from the null returned
        // when the lookup itself fails.
        assertEquals("", MapUtil.getAddress(37.5663, 126.9779));
        assertNull(MapUtil.getAddress(91, 0));          // the lookup throws: latitude out of range
    }

    @Test
    public void distanceInMetresAndZeroWithoutLocation() {
        Location cityHall = new Location("test");
        cityHall.setLatitude(37.5663);
        cityHall.setLongitude(126.9779);
        Location north = new Location("test");
        north.setLatitude(37.5753);                     // 0.009 degrees of latitude, about 1 km
        north.setLongitude(126.9779);
        // The delta of 5 metres allows for the earth model used by the distance calculation, which
        // does not give exactly 1000.
        assertEquals(1000, MapUtil.distanceBetweenLocations(cityHall, north), 5);
        // A null first location yields 0 rather than an exception, and the delta of 0 demands an
        // exact match.
        assertEquals(0, MapUtil.distanceBetweenLocations(null, north), 0);
    }
}
