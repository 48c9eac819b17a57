/*
 * Applies the library's custom typeface to a radio button inflated from XML. init reads CustomFont
 * and sends an explicit fontPath to setFont. Without one, it calls setDefaultFont with the weight
 * taken from the typeface the superclass set from textStyle, and that method uses the normal or
 * bold path held in Setting. Both setters drop to system sans-serif when FontUtil returns null.
 * The code-only constructor and edit mode leave the theme font in place.
 */
package com.zenronex.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.zenronex.library.R;
import com.zenronex.library.app.LibKey;
import com.zenronex.library.util.FontUtil;
import com.zenronex.library.util.Setting;

public class FontRadioButton extends AppCompatRadioButton {
    String TAG = FontRadioButton.class.getSimpleName();
    /**
     * Filled by init from the fontPath attribute; null if the attribute is missing or init did not
     * run.
     */
    private String fontPath;

    public FontRadioButton(Context context) {
        super(context);
        // Edit mode skips the font lookup, so the preview renders with the default face.
        if (!isInEditMode()) {
            init(null);
        }
    }

    public FontRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(attrs);
        }
    }

    public FontRadioButton(Context context, AttributeSet attrs, int defStyle) {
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
                // The weight comes from the existing typeface's style. Only BOLD picks the bold
                // setting; for example, bold-italic has style BOLD_ITALIC and gets the normal
                // font.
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
                // Failures are printed and ignored; the button keeps its current face.
                e.printStackTrace();
            }
        }
    }


    /**
     * Looks up the stored path each time it runs, so a later call picks up a changed setting. It
     * can also be called directly to switch weight.
     */
    public void setDefaultFont(boolean isBold) {
        try {
            Typeface tf;
            if (isBold) {
                tf = FontUtil.getFont(Setting.getString(LibKey.fontPathBold));
                if (tf != null) {
                    setTypeface(tf);
                } else {
                    // When no bold font loads, sans-serif with BOLD style keeps the text bold.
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
     * Uses the face for an explicit path. A null result resets to sans-serif normal instead of
     * keeping the previous typeface. The fontPath field is not updated.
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
