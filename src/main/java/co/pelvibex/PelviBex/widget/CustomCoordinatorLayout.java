/*
 * Coordinator layout that can only be built from XML inflation, since its sole constructor takes
 * an AttributeSet.
 */
package co.pelvibex.PelviBex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * This coordinator layout disables the standard touch event interception.
 */
public class CustomCoordinatorLayout extends CoordinatorLayout {

    public CustomCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Never intercepting means a child keeps every gesture it starts.
        return false;
    }
}
