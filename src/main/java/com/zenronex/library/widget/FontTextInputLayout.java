/*
 * Sets the typeface of a Material TextInputLayout, used for texts it draws itself such as the
 * floating hint, when the layout is inflated from XML. The face is the shared normal or bold font
 * path from Setting, chosen by the CustomFont textStyle attribute, with plain sans-serif when
 * FontUtil returns null.
 */
package com.zenronex.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputLayout;
import com.zenronex.library.R;
import com.zenronex.library.app.LibKey;
import com.zenronex.library.util.FontUtil;
import com.zenronex.library.util.Setting;

public class FontTextInputLayout extends TextInputLayout {
    String TAG = FontTextInputLayout.class.getSimpleName();

    public FontTextInputLayout(Context context) {
        super(context);
        if (!isInEditMode()) {
            // Layouts created in code skip init and keep the Material default typeface.
            init(null);
        }
    }

    public FontTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(attrs);
        }
    }

    public FontTextInputLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init(attrs);
        }
    }

    /**
     * 配置自訂義字型
     */
    private void init(AttributeSet attrs) {
        if (attrs != null) {
            try {
                TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomFont);
                // A missing textStyle means NORMAL. Only an exact BOLD value switches to the bold
                // path, and the normal font is loaded first either way.
                int style = a.getInt(R.styleable.CustomFont_textStyle, Typeface.NORMAL);
                Typeface tf = FontUtil.getFont(Setting.getString(LibKey.fontPathNormal));
                if (style == Typeface.BOLD) {
                    tf = FontUtil.getFont(Setting.getString(LibKey.fontPathBold));
                }
                if (tf != null) {
                    setTypeface(tf);
                } else {
                    // The fallback is sans-serif with no style, so a bold request with no bold
                    // font available ends up regular weight.
                    setTypeface(Typeface.SANS_SERIF);
                }
                a.recycle();
            } catch (Exception e) {
                // Errors are printed only, and the layout keeps its existing typeface.
                e.printStackTrace();
            }
        }
    }

}
