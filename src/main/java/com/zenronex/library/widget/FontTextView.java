package com.zenronex.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.zenronex.library.R;
import com.zenronex.library.app.LibKey;
import com.zenronex.library.util.FontUtil;
import com.zenronex.library.util.Setting;

/**
 * TextView whose typeface comes from the fontPath attribute, or else from the normal or bold
 * default path in Setting.
 */
public class FontTextView extends AppCompatTextView {
    String TAG = FontTextView.class.getSimpleName();
    private String fontPath;

    public FontTextView(Context context) {
        super(context);
        // Font loading is skipped in the layout editor preview.
        if (!isInEditMode()) {
            init(null);
        }
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(attrs);
        }
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init(attrs);
        }
    }

    /**
     * 配置自訂義字型
     */
    private void init(AttributeSet attrs) {
        // A TextView built in code has no attributes and keeps the theme typeface.
        if (attrs != null) {
            try {
                Context context = getContext();
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
                fontPath = a.getString(R.styleable.CustomFont_fontPath);
                // Without fontPath, the bold default applies only when the inherited typeface
                // style is exactly BOLD. Bold italic uses the normal path.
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
                e.printStackTrace();
            }
        }
    }

    /**
     * A null result from FontUtil falls back to sans-serif in the requested weight. Exceptions
     * leave the typeface unchanged.
     */
    public void setDefaultFont(boolean isBold) {
        try {
            Typeface tf;
            if (isBold) {
                tf = FontUtil.getFont(Setting.getString(LibKey.fontPathBold));
                if (tf != null) {
                    setTypeface(tf);
                } else {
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
     * A failed load always falls back to normal-weight sans-serif.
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
