/*
 * Hosts a ViewPager as the first child so pages can be drawn outside the pager's own bounds and
 * dragged from anywhere in the container. Clipping is turned off on both views, and touches
 * reaching the container are re-centred and forwarded to the pager. The container registers itself
 * as the pager's page listener, redraws while scrolling and passes each callback on to one outer
 * listener. onFinishInflate must have run for getViewPager and onTouchEvent to have a pager, so
 * the container has to be inflated from XML.
 */
package com.zenronex.library.widget;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {
    String TAG = PagerContainer.class.getSimpleName();
    private ViewPager mPager;
    /**
     * Holds only one outer listener; each addOnPageChangeListener call replaces it.
     */
    private ViewPager.OnPageChangeListener outerPageChangeListener; //原本 ViewPager 的 OnPageChangeListener

    /**
     * True while the pager is dragging or settling. During that time onPageScrolled invalidates
     * the container so the unclipped side pages are redrawn.
     */
    boolean mNeedsRedraw = false;

    private Point mCenter = new Point();
    private Point mInitialTouch = new Point();

    public PagerContainer(@NonNull Context context) {
        super(context);
        init();
    }

    public PagerContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PagerContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setClipChildren(false);
        if (Build.VERSION.SDK_INT < 21) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        try {
            mPager = (ViewPager) getChildAt(0);
            mPager.setClipChildren(false);
            mPager.addOnPageChangeListener(this);
        } catch (Exception e) {
            // Any failure here, such as no child or a child that is not a ViewPager, surfaces as
            // this state error.
            throw new IllegalStateException("The root child of PagerContainer must be a ViewPager");
        }
    }

    public ViewPager getViewPager() {
        return mPager;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.e(TAG, "+ onSizeChanged(): w/h=" + w + "/" + h);
        // Centre used to map outside touches into the pager. For example, a 1080x600 container
        // gives (540, 300).
        mCenter.x = w / 2;
        mCenter.y = h / 2;
    }

    // 如果要在 ViewPager 外面加上觸控功能，重寫 onTouchEvent()
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        //We capture any touches not already handled by the ViewPager
        // to implement scrolling from a touch outside the pager bounds.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mInitialTouch.x = (int) ev.getX();
            mInitialTouch.y = (int) ev.getY();
        }

        // Shifts every event by the offset from the down point to the centre, so the gesture
        // starts at the pager's middle and keeps its relative motion. For example, a down at (100,
        // 300) with centre (540, 300) moves each event 440 px right.
        ev.offsetLocation(mCenter.x - mInitialTouch.x, mCenter.y - mInitialTouch.y);
        // The pager's dispatch result tells the parent whether the gesture was consumed.
        return mPager.dispatchTouchEvent(ev);
    }

    // PagerContainer implement OnPageChangeListener
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mNeedsRedraw) {
            invalidate();
        }

        if (outerPageChangeListener != null) {
            outerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (outerPageChangeListener != null) {
            outerPageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Redraw stays on through DRAGGING and SETTLING and stops only at IDLE.
        mNeedsRedraw = (state != ViewPager.SCROLL_STATE_IDLE);
        if (outerPageChangeListener != null) {
            outerPageChangeListener.onPageScrollStateChanged(state);
        }
    }

    /**
     * Does not register with the pager. It replaces the single listener the container forwards to,
     * and null stops the forwarding.
     */
    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        outerPageChangeListener = listener;
    }

}
