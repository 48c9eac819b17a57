/*
 * Seek bar that shows a floating thumbnail preview while the user drags. Progress and tracking
 * callbacks from the base seek bar are passed on to every registered preview listener.
 * attachPreviewFrameLayout puts the thumbnail view into a frame layout, builds the animator and
 * installs a default listener. That listener shows, moves and hides the thumbnail and asks the
 * current PreviewLoader for the image at each position. reset undoes the attachment, and until
 * attach runs, showPreview and hidePreview do nothing because no animator exists.
 */
package com.brightcove.player.mediacontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.brightcove.player.mediacontroller.animator.PreviewAnimator;
import com.brightcove.player.mediacontroller.animator.PreviewAnimatorImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An override of {@link BrightcoveSeekBar} that implements {@link PreviewThumbnailView}.
 *
 */
public class BrightcovePreviewSeekBar extends BrightcoveSeekBar implements PreviewThumbnailView {

    /**
     * Preview flag only, separate from the view's own enabled state; the default listener reads it
     * before showing.
     */
    private boolean mEnabled;
    /**
     * Tracks whether the animator last showed or hid the preview, so repeated show or hide calls
     * are ignored.
     */
    private boolean mShowing;
    private ViewGroup mPreviewParent;
    private List<OnPreviewChangeListener> mOnPreviewChangeListeners;
    private final ThumbnailView mThumbnailView;
    /**
     * Held here so a loader set before attach reaches the default listener created later; never
     * null.
     */
    private PreviewLoader mPreviewLoader;
    private DefaultPreviewChangeListener mDefaultPreviewChangeListener;
    private PreviewAnimator mPreviewAnimator;

    public BrightcovePreviewSeekBar(Context context) {
        this(context, null, 0);
    }

    public BrightcovePreviewSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrightcovePreviewSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflated once and reused; getParent is null during construction, so the view is not
        // added to any parent until attachPreviewFrameLayout.
        mThumbnailView = (ThumbnailView)LayoutInflater.from(context).inflate(R.layout.thumbnail_layout, (ViewGroup)getParent(), false);
        mOnPreviewChangeListeners = new ArrayList<OnPreviewChangeListener>();
        // The preview flag starts from the view's enabled state at construction.
        setPreviewEnabled(isEnabled());
        mPreviewLoader = PreviewLoader.EMPTY;
    }

    /**
     * Every progress change, including ones from playback, goes to all listeners; fromUser lets
     * them ignore non-drag updates.
     */
    @Override
    public void onBrightcoveProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
        for (OnPreviewChangeListener listener : mOnPreviewChangeListeners) {
            listener.onPreview(this, progress, fromUser);
        }
    }

    @Override
    public void onBrightcoveStartTrackingTouch(SeekBar seekBar) {
        for (OnPreviewChangeListener listener : mOnPreviewChangeListeners) {
            listener.onStartPreview(this, seekBar.getProgress());
        }
    }

    @Override
    public void onBrightcoveStopTrackingTouch(SeekBar seekBar) {
        for (OnPreviewChangeListener listener : mOnPreviewChangeListeners) {
            listener.onStopPreview(this, seekBar.getProgress());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void attachPreviewFrameLayout(FrameLayout previewParent, BrightcoveControlBar controlBar) {
        mPreviewParent = previewParent;
        // Size comes from the thumbnail view; its position is changed later by the animator's
        // move.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mThumbnailView.getThumbnailWidth(), mThumbnailView.getThumbnailHeight());
        // addView throws if the thumbnail view still has a parent, so reset must run before
        // attaching again.
        previewParent.addView(mThumbnailView, layoutParams);
        mPreviewAnimator = new PreviewAnimatorImpl(previewParent, this, controlBar);
        // Replaces any earlier default listener so only the one bound to the new animator stays
        // registered; other listeners are kept.
        if (mDefaultPreviewChangeListener != null) {
            removeOnPreviewChangeListener(mDefaultPreviewChangeListener);
        }

        mDefaultPreviewChangeListener = new DefaultPreviewChangeListener(mThumbnailView, mPreviewAnimator);
        // Hands over the loader set so far, which may still be PreviewLoader.EMPTY.
        mDefaultPreviewChangeListener.setPreviewLoader(mPreviewLoader);
        addOnPreviewChangeListener(mDefaultPreviewChangeListener);
        // Hidden until a drag starts, matching mShowing, which is false after construction or
        // reset.
        mThumbnailView.setVisibility(View.INVISIBLE);
        // Enables the seek bar itself; reset disables it again.
        setEnabled(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ThumbnailView getThumbnailView() {
        return mThumbnailView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isShowingPreview() {
        return mShowing;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPreviewEnabled() {
        return mEnabled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showPreview() {
        // Does nothing before attach or after reset, since the animator is null then.
        if (!mShowing && mPreviewAnimator != null) {
            mPreviewAnimator.show();
            mShowing = true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only INVISIBLE hides the preview here; GONE and VISIBLE just pass to the base view.
        if (visibility == BrightcovePreviewSeekBar.INVISIBLE) {
            hidePreview();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void hidePreview() {
        if (mShowing && mPreviewAnimator != null) {
            mPreviewAnimator.hide();
            mShowing = false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPreviewEnabled(boolean enabled) {
        // Only stores the flag: a preview already showing stays visible, and the flag is checked
        // at the next drag start.
        mEnabled = enabled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPreviewLoader(PreviewLoader previewLoader) {
        // Null is rejected; PreviewLoader.EMPTY clears the loader. An attached default listener
        // gets the new loader at once.
        Objects.requireNonNull(previewLoader, "PreviewLoader must not be null");
        mPreviewLoader = previewLoader;
        if (mDefaultPreviewChangeListener != null) {
            mDefaultPreviewChangeListener.setPreviewLoader(mPreviewLoader);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addOnPreviewChangeListener(OnPreviewChangeListener listener) {
        Objects.requireNonNull(listener,"OnPreviewChangeListener must not be null");
        // Duplicates are ignored, and listeners are called in the order they were added.
        if (!mOnPreviewChangeListeners.contains(listener)) {
            mOnPreviewChangeListeners.add(listener);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeOnPreviewChangeListener(OnPreviewChangeListener listener) {
        Objects.requireNonNull(listener, "OnPreviewChangeListener must not be null");
        mOnPreviewChangeListeners.remove(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        // Undoes attachPreviewFrameLayout: disables the bar, detaches the thumbnail view and drops
        // the default listener and animator; custom listeners and the preview flag are kept.
        setEnabled(false);
        if (mPreviewParent != null) {
            mPreviewParent.removeView(mThumbnailView);
            mPreviewParent = null;
        }

        if (mDefaultPreviewChangeListener != null) {
            removeOnPreviewChangeListener(mDefaultPreviewChangeListener);
            mDefaultPreviewChangeListener = null;
        }
        mPreviewAnimator = null;
        mShowing = false;
        // The loader falls back to EMPTY too, so a loader must be set again after each reset.
        mPreviewLoader = PreviewLoader.EMPTY;
    }

    // Inner classes

    /**
     * The default implementation of {@link PreviewThumbnailView.OnPreviewChangeListener} used to animate the {@link ThumbnailView} and load
     * the time appropriate <i>thumbnail</i> into the {@link ThumbnailView}'s {@link ImageView}.
     */
    private class DefaultPreviewChangeListener implements OnPreviewChangeListener {

        /**
         * The {@link ThumbnailView} that contains the {@link ImageView} to load the
         * timed <i>thumbnail</i> into
         */
        private final ThumbnailView thumbnailView;

        /**
         * The {@link PreviewLoader} to use when displaying the <i>preview thumbnails</i>.
         * Defaults to {@link PreviewLoader#EMPTY}.
         */
        private PreviewLoader previewLoader;

        /**
         * The {@link PreviewAnimator} used to move and show the {@link ThumbnailView}
         * that contains the {@link ImageView} to load the {@link TimedThumbnail}'s {@link Uri} into
         */
        private final PreviewAnimator previewAnimator;

        /**
         * Constructor
         *
         * @param thumbnailView  The {@link ThumbnailView} containing the {@link ImageView}
         * being used to display the {@link TimedThumbnail}'s {@link Uri}. Must not be null
         * @param previewAnimator The {@link PreviewAnimator} to use to move and show the
         * {@link ThumbnailView} containing the {@link ImageView} being used to display the
         * {@link TimedThumbnail}'s {@link Uri} image. Must not be null
         */
        private DefaultPreviewChangeListener(ThumbnailView thumbnailView, PreviewAnimator previewAnimator) {
            // Both arguments are required; the loader starts as EMPTY until setPreviewLoader is
            // called.
            Objects.requireNonNull(previewAnimator, "PreviewAnimator must not be null");
            this.previewAnimator = previewAnimator;
            Objects.requireNonNull(thumbnailView, "ThumbnailView must not be null");
            this.thumbnailView = thumbnailView;
            this.previewLoader = PreviewLoader.EMPTY;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onStartPreview(PreviewThumbnailView previewView, int progress) {
            Objects.requireNonNull(previewView, "PreviewView must not be null");
            // Gated on the preview flag, not on the seek bar's enabled state; the first thumbnail
            // loads at once so it matches the touch point before any move.
            if (previewView.isPreviewEnabled()) {
                previewView.showPreview();
                // The loader gets the raw progress and the bar's max so it can map the position to
                // a thumbnail.
                previewLoader.loadPreview(thumbnailView, progress, BrightcovePreviewSeekBar.this.getMax());
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onStopPreview(PreviewThumbnailView previewView, int progress) {
            Objects.requireNonNull(previewView, "PreviewView must not be null");
            if (previewView.isShowingPreview()) {
                previewView.hidePreview();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPreview(PreviewThumbnailView previewView, int progress, boolean fromUser) {
            Objects.requireNonNull(previewView, "PreviewView must not be null");
            // Playback-driven progress (fromUser false) and moves while the preview is hidden are
            // ignored, so the thumbnail follows only an active drag.
            if (fromUser) {
                if (previewView.isShowingPreview()) {
                    // Position updates on every user step, while DefaultPreviewLoader skips
                    // reloading when the same thumbnail is selected again.
                    previewAnimator.move();
                    previewLoader.loadPreview(thumbnailView,
                            progress,
                            BrightcovePreviewSeekBar.this.getMax());
                }
            }
        }

        /**
         * Set The new {@link PreviewLoader} to used to display the <i>preview thumbnails</i>
         *
         * @param previewLoader The new {@link PreviewLoader} to use
         */
        private void setPreviewLoader(PreviewLoader previewLoader) {
            Objects.requireNonNull(previewLoader, "PreviewLoader must not be null");
            this.previewLoader = previewLoader;
        }
    }
}
