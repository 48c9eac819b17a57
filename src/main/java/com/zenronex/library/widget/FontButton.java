/*
 * Applies a custom typeface to a button inflated from XML, using the CustomFont attributes. An
 * explicit fontPath attribute wins. Otherwise the shared normal or bold font path stored in
 * Setting is used, chosen by whether the typeface the superclass already applied is bold. Each
 * constructor calls init only outside the layout editor, and init hands off to setFont or
 * setDefaultFont. Both of those fall back to system sans-serif when FontUtil returns no typeface.
 * The code-only constructor passes null, so such buttons keep the theme font until a setter is
 * called.
 */
package com.zenronex.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.zenronex.library.R;
import com.zenronex.library.app.LibKey;
import com.zenronex.library.util.FontUtil;
import com.zenronex.library.util.Setting;

public class FontButton extends AppCompatButton {
    String TAG = FontButton.class.getSimpleName();
    /**
     * Value of the fontPath attribute read in init; null when the XML does not set it or init did
     * not run.
     */
    private String fontPath;

    public FontButton(Context context) {
        super(context);
        // Skipping init in edit mode lets the layout preview render with the default typeface
        // instead of loading fonts.
        if (!isInEditMode()) {
            init(null);
        }
    }

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(attrs);
        }
    }

    public FontButton(Context context, AttributeSet attrs, int defStyle) {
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
                // With no explicit path, the style applied from android:textStyle picks the
                // weight. For example, textStyle="bold" yields style BOLD and so the fontPathBold
                // setting. A bold-italic face has style BOLD_ITALIC and takes the normal path.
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
                // A failure is only printed, and the view keeps whatever typeface it had at that
                // point.
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the normal or bold path from Setting on every call, so a changed setting takes effect
     * the next time this runs. It is public so callers can switch weight after inflation.
     */
    public void setDefaultFont(boolean isBold) {
        try {
            Typeface tf;
            if (isBold) {
                tf = FontUtil.getFont(Setting.getString(LibKey.fontPathBold));
                if (tf != null) {
                    setTypeface(tf);
                } else {
                    // The fallback keeps the requested weight by asking for sans-serif with BOLD
                    // style.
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
     * Applies a typeface from the given path. When FontUtil returns null, it resets to plain
     * sans-serif instead of keeping the previous face. The fontPath field is left unchanged.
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
