// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.mediacontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** The frame a preview thumbnail is shown in: its first ImageView gets the image. */
public class ThumbnailView extends FrameLayout {
    static final int WIDTH_DP = 160;
    static final int HEIGHT_DP = 90;

    public ThumbnailView(Context context) {
        super(context);
    }

    public ThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThumbnailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ImageView getImageView() {
        return findImageView(this);
    }

    /** Width in pixels ({@value #WIDTH_DP} dp). */
    public int getThumbnailWidth() {
        return Math.round(WIDTH_DP * getResources().getDisplayMetrics().density);
    }

    /** Height in pixels ({@value #HEIGHT_DP} dp). */
    public int getThumbnailHeight() {
        return Math.round(HEIGHT_DP * getResources().getDisplayMetrics().density);
    }

    private static ImageView findImageView(View view) {
        if (view instanceof ImageView) return (ImageView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ImageView found = findImageView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
