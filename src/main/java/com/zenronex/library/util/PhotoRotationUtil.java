/*
 * Rotates a decoded photo upright using the EXIF orientation stored in its source file. The input
 * bitmap is returned unchanged when no rotation applies or an early step fails.
 */
package com.zenronex.library.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

public class PhotoRotationUtil {
    static String TAG = PhotoRotationUtil.class.getSimpleName() ;

    public static Bitmap rotatePhoto(String photoPath, Bitmap bmp) {
        Bitmap rotatedBmp = null ;
        try {
            if(photoPath == null || photoPath.isEmpty())
                return bmp ;
            if(bmp == null)
                return bmp ;

            ExifInterface exif = null ;
            exif = new ExifInterface(photoPath) ;

            String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION) ;
            int orientation = orientString != null ? Integer.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL ;
            Log.e(TAG, "+ rotatePhoto(): orientation=" + orientation) ;

            int rotDegrees = 0 ;
            // Only the three plain rotations are handled; mirrored or unknown orientations leave
            // rotDegrees at 0. A non-numeric tag throws and lands in the catch, which returns the
            // input.
            switch(orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: rotDegrees = 90 ; break ;
                case ExifInterface.ORIENTATION_ROTATE_180: rotDegrees = 180 ; break ;
                case ExifInterface.ORIENTATION_ROTATE_270: rotDegrees = 270 ; break ;
            }

            // rotate
            if(rotDegrees != 0) {
                Matrix mtx = new Matrix() ;
                // Rotating about the centre lets createBitmap size the result to the rotated
                // bounds, so a 400x300 bitmap turned 90 degrees comes back as 300x400.
                mtx.setRotate(rotDegrees, (float)bmp.getWidth()/2, (float)bmp.getHeight()/2) ;
                rotatedBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, true) ;
                Log.e(TAG, "+ rotatePhoto(): created rotatedBmp="+rotatedBmp) ;
                // The input is recycled once a separate rotated copy exists, so callers must use
                // only the returned bitmap afterwards.
                if(bmp != rotatedBmp)
                    bmp.recycle() ;
            }
            else {
                return bmp ;
            }
            return rotatedBmp ;
        } catch (OutOfMemoryError | Exception e) {
            // once the rotated bitmap exists it is returned even if a later step failed
            return rotatedBmp != null ? rotatedBmp : bmp ;
        }
    }

}
