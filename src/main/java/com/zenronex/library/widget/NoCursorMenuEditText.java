/*
 * On each touch-down, uses reflection to switch off the insertion controller of the framework
 * editor, the part that shows the cursor handle and its paste popup. This happens before normal
 * touch handling runs, so tapping places the cursor without that handle.
 */
package com.zenronex.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import java.lang.reflect.Field;

public class NoCursorMenuEditText extends AppCompatEditText {
    public NoCursorMenuEditText(Context context) {
        super(context);
    }

    public NoCursorMenuEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoCursorMenuEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // Repeated on every ACTION_DOWN before super handles the touch, so the flag is already
            // false when the editor decides whether to show the handle.
            setInsertionDisabled();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Reads TextView's private mEditor and sets Editor.mInsertionControllerEnabled to false. If a
     * field is missing or access is refused, the exception is ignored and the default behaviour
     * remains.
     */
    private void setInsertionDisabled() {
        try {
            Field editorField = TextView.class.getDeclaredField("mEditor");
            editorField.setAccessible(true);
            Object editorObject = editorField.get(this);
            Class editorClass = Class.forName("android.widget.Editor");
            Field mInsertionControllerEnabledField = editorClass.getDeclaredField("mInsertionControllerEnabled");
            mInsertionControllerEnabledField.setAccessible(true);
            mInsertionControllerEnabledField.set(editorObject, false);
        } catch (Exception ignored) {
        }
    }
}
