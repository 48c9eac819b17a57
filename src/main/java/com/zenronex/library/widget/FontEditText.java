/*
 * Makes a Material text input field use the library's custom font when inflated from XML. init
 * reads the CustomFont attributes and, in order of preference, loads the fontPath attribute via
 * setFont. Failing that, setDefaultFont loads the shared normal or bold path from Setting, chosen
 * by the style the superclass already applied. Both setters fall back to system sans-serif when
 * FontUtil returns nothing. Fields created in code or in the layout editor skip init and keep
 * their theme typeface.
 */
package com.zenronex.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;
import com.zenronex.library.R;
import com.zenronex.library.app.LibKey;
import com.zenronex.library.util.FontUtil;
import com.zenronex.library.util.Setting;

/**
 * 客製化字型的EditText
 */

public class FontEditText extends TextInputEditText {
    String TAG = FontEditText.class.getSimpleName();
    /**
     * Path from the fontPath attribute; null when none was given or init was skipped.
     */
    private String fontPath;

    public FontEditText(Context context) {
        super(context);
        // No font is loaded in the layout editor, so the preview uses the default face.
        if (!isInEditMode()) {
            init(null);
        }
    }

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(attrs);
        }
    }

    public FontEditText(Context context, AttributeSet attrs, int defStyle) {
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
                Context context = getContext();
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
                fontPath = a.getString(R.styleable.CustomFont_fontPath);
                // An absent fontPath defers to the inherited style. A face whose style is exactly
                // BOLD selects the bold setting; BOLD_ITALIC and every other style select the
                // normal one.
                if (fontPath == null) {
                    Typeface typeface1 = getTypeface();
                    if (typeface1 != null && typeface1.getStyle() == Typeface.BOLD) {
                        setDefaultFont(true);
                    } else {
                        setDefaultFont(false);
                    }
                } else {
                    setFont(fontPath);
                }
                a.recycle();
            } catch (Exception e) {
                // Any exception is printed only, and the field keeps its current typeface.
                e.printStackTrace();
            }
        }
    }


    /**
     * The path is read from Setting on every call, so a caller can re-run this after the stored
     * fonts change or to switch weight.
     */
    public void setDefaultFont(boolean isBold) {
        try {
            Typeface tf;
            if (isBold) {
                tf = FontUtil.getFont(Setting.getString(LibKey.fontPathBold));
                if (tf != null) {
                    setTypeface(tf);
                } else {
                    // Bold weight is preserved in the fallback by requesting sans-serif BOLD.
                    setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                }
            } else {
                tf = FontUtil.getFont(Setting.getString(LibKey.fontPathNormal));
                if (tf != null) {
                    setTypeface(tf);
                } else {
                    setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the given path. If no typeface comes back, it resets to sans-serif normal rather than
     * keeping the previous one. The fontPath field is not updated here.
     */
    public void setFont(String fontPath) {
        try {
            Typeface tf = FontUtil.getFont(fontPath);
            if (tf != null) {
                setTypeface(tf);
            } else {
                setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
