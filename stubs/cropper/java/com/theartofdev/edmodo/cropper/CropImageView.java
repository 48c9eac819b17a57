// A stand-in for the Android Image Cropper library (not the real library): written from this project's callers.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Shows an image and crops it: the crop window is the largest centred rectangle of the aspect
 * ratio (the whole image when none is set); {@link #getCroppedImage()} returns that part as a new
 * bitmap, with everything outside the inscribed oval transparent for {@link CropShape#OVAL}.
 */
public class CropImageView extends ImageView {
    public enum CropShape {
        RECTANGLE, OVAL
    }

    /** Told on the main thread when {@link #setImageUriAsync} has finished; error is null on success. */
    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CropShape cropShape = CropShape.RECTANGLE;
    private int aspectRatioX;
    private int aspectRatioY;
    private Bitmap bitmap;
    private OnSetImageUriCompleteListener onSetImageUriCompleteListener;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CropShape getCropShape() {
        return cropShape;
    }

    public void setCropShape(CropShape cropShape) {
        this.cropShape = cropShape;
    }

    /** Fixes the crop window's width:height ratio. */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        if (aspectRatioX <= 0 || aspectRatioY <= 0) {
            throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
        }
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        onSetImageUriCompleteListener = listener;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    /** Decodes uri on a background thread, then shows it and tells the listener on the main thread. */
    public void setImageUriAsync(final Uri uri) {
        final Context context = getContext();
        Thread thread = new Thread(() -> {
            Bitmap decoded = null;
            Exception error = null;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                decoded = BitmapFactory.decodeStream(in);
                if (decoded == null) error = new IllegalArgumentException("Cannot decode image: " + uri);
            } catch (Exception e) {
                error = e;
            }
            final Bitmap result = decoded;
            final Exception failure = error;
            mainHandler.post(() -> {
                if (result != null) setImageBitmap(result);
                if (onSetImageUriCompleteListener != null) {
                    onSetImageUriCompleteListener.onSetImageUriComplete(this, uri, failure);
                }
            });
        }, "crop-image-load");
        thread.setDaemon(true);
        thread.start();
    }

    /** A new bitmap of the crop window, or null when no image is set. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) return null;
        Rect window = cropWindow(bitmap.getWidth(), bitmap.getHeight());
        Bitmap cropped = Bitmap.createBitmap(window.width(), window.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cropped);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Rect target = new Rect(0, 0, window.width(), window.height());
        if (cropShape == CropShape.OVAL) {
            canvas.drawOval(new RectF(target), paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }
        canvas.drawBitmap(bitmap, window, target, paint);
        return cropped;
    }

    private Rect cropWindow(int width, int height) {
        if (aspectRatioX <= 0 || aspectRatioY <= 0) return new Rect(0, 0, width, height);
        int cropWidth = width;
        int cropHeight = (int) ((long) width * aspectRatioY / aspectRatioX);
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = (int) ((long) height * aspectRatioX / aspectRatioY);
        }
        cropWidth = Math.max(cropWidth, 1);
        cropHeight = Math.max(cropHeight, 1);
        int left = (width - cropWidth) / 2;
        int top = (height - cropHeight) / 2;
        return new Rect(left, top, left + cropWidth, top + cropHeight);
    }
}
