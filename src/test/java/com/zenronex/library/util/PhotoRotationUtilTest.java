/*
 * Tests PhotoRotationUtil.rotatePhoto, which reads the EXIF orientation tag from a file path and
 * turns a separately passed bitmap to match it. jpeg() writes a real JPEG with a chosen tag into
 * the app cache. photo() supplies a 4x2 bitmap whose single red top-left pixel shows where that
 * corner ends up. Native graphics mode is set so bitmap pixels, JPEG compression and rotation
 * behave as they do on a device.
 */
package com.zenronex.library.util;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import com.zenronex.library.app.LibApp;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoRotationUtilTest {

    /** A 4x2 JPEG, with the EXIF orientation tag when orientation is not null. */
    private static String jpeg(String name, String orientation) throws Exception {
        // Each call uses its own file name because each file carries its own tag.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The written image is blank; the pixels checked later come from the bitmap passed to
            // rotatePhoto, not from this file.
            Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (orientation != null) {
            ExifInterface exif = new ExifInterface(f.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            // Without saveAttributes() the tag is never written back into the file.
            exif.saveAttributes();
        }
        return f.getPath();
    }

    private static Bitmap photo() {
        Bitmap b = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        // Only pixel (0,0) is red, so its position after rotation shows the direction of the turn.
        b.setPixel(0, 0, Color.RED);
        return b;
    }

    @Test
    public void rotatesByExifOrientation() throws Exception {
        Bitmap src = photo();
        Bitmap out = PhotoRotationUtil.rotatePhoto(jpeg("r90.jpg", "6"), src);   // ROTATE_90
        // A 90-degree turn swaps the sides, so the 4x2 input becomes 2 wide and 4 high.
        assertEquals(2, out.getWidth());
        assertEquals(4, out.getHeight());
        assertEquals(Color.RED, out.getPixel(1, 0));    // top-left went to top-right: clockwise
        // When a rotated copy is returned, the input bitmap has been recycled, so callers must not
        // use it afterwards.
        assertTrue(src.isRecycled());

        out = PhotoRotationUtil.rotatePhoto(jpeg("r270.jpg", "8"), photo());
        // For 270 degrees the corner lands at x 0, y 3, the last row of the 2x4 result.
        assertEquals(Color.RED, out.getPixel(0, 3));    // top-left went to bottom-left
    }

    @Test
    public void otherOrientationsAndBadPathsKeepTheBitmap() throws Exception {
        Bitmap src = photo();
        assertSame(src, PhotoRotationUtil.rotatePhoto(jpeg("none.jpg", null), src));
        // A flip value, like a missing tag, returns the very same bitmap instance unchanged.
        assertSame(src, PhotoRotationUtil.rotatePhoto(jpeg("flip.jpg", "2"), src));   // FLIP_HORIZONTAL
        assertSame(src, PhotoRotationUtil.rotatePhoto(null, src));
        // An unreadable path also returns the input instead of throwing.
        assertSame(src, PhotoRotationUtil.rotatePhoto("/nonexistent/x.jpg", src));
        // None of these calls produced a copy, so the input was never recycled.
        assertFalse(src.isRecycled());
        // A null bitmap gives null even when the tag calls for a rotation.
        assertNull(PhotoRotationUtil.rotatePhoto(jpeg("r90b.jpg", "6"), null));
    }
}
