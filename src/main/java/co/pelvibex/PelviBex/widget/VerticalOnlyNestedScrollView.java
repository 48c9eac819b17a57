/*
 * Nested scroll view that compares each move event with its oldest batched sample and lets the
 * parent class scroll only when the vertical change is larger than the horizontal one.
 */
package co.pelvibex.PelviBex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

public class VerticalOnlyNestedScrollView extends NestedScrollView {

    private float startX;
    private float startY;

    private static final String TAG = "VOnlyNestedScrollView";

    public VerticalOnlyNestedScrollView(Context context) {
        super(context);
    }

    public VerticalOnlyNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalOnlyNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Consumes mostly horizontal moves so that only vertical moves scroll
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Down events and moves without batched history skip the check, since there is no earlier
        // sample to compare against.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getHistorySize() <= 0)
            return super.onTouchEvent(event);

        float deltaY = event.getY() - event.getHistoricalY(0);
        float deltaX = event.getX() - event.getHistoricalX(0);
        Log.d(TAG, "onInterceptTouchEvent: " + deltaX + "--" + deltaY);

        // Example: dx 30, dy 10 returns true without scrolling; dx 10, dy 30 scrolls. Equal
        // changes count as horizontal.
        return !(Math.abs(deltaY) > Math.abs(deltaX)) || super.onTouchEvent(event);
    }
}
