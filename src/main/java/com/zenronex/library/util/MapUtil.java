/*
 * Location helpers: reverse-geocoding a coordinate into a one-line address, and measuring the
 * distance between two fixes.
 */
package com.zenronex.library.util;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import com.zenronex.library.app.LibApp;

import java.util.List;

public class MapUtil {

    static String TAG = MapUtil.class.getSimpleName();

    /**
     * Built when the class first loads, so LibApp.get() must already return a context by then.
     */
    private static Geocoder geoCoder = new Geocoder(LibApp.get());

    public static String getAddress(double lat, double lng) {
        try {
            List<Address> listAddr = geoCoder.getFromLocation(lat, lng, 1);
            Address addr = listAddr.isEmpty()? null : listAddr.get(0);
            Log.i(TAG, "+ getAddress(): "+addr);

            // No match gives an empty string, while a geocoder failure reaches the catch and gives
            // null.
            if(addr == null) return "";

            String sRet = addr.getAddressLine(0) ;
            return sRet!=null ? sRet.replace("대한민국", "").trim() : sRet ;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
    public static double distanceBetweenLocations(Location loc1, Location loc2) {
        if (loc1 == null || loc2 == null)
            return 0 ;
        // Location.distanceTo measures in metres; a missing location reads as 0.
        double dist = loc1.distanceTo(loc2) ;
        return dist ;
    }

}
