/*
 * Resolves one custom typeface when inflated from XML and pushes it into the TextViews of the tab
 * views. init picks the normal or bold shared font path from Setting according to the CustomFont
 * textStyle attribute and caches the result in customTf. applyTabFont walks the internal tab strip
 * and sets that face, or sans-serif when none was found. setupWithViewPager calls applyTabFont
 * after the superclass has built the tabs, so tabs added any other way need an explicit
 * applyTabFont call.
 */
package com.zenronex.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zenronex.library.R;
import com.zenronex.library.app.LibKey;
import com.zenronex.library.util.FontUtil;
import com.zenronex.library.util.Setting;

public class FontTabLayout extends TabLayout {
    String TAG = TabLayout.class.getSimpleName();
    /**
     * Face shared by all tabs. It stays null for the code-only constructor, in edit mode, or when
     * the lookup fails, and then tabs get sans-serif.
     */
    private Typeface customTf = null;

    public FontTabLayout(Context context) {
        super(context);
        if (!isInEditMode()) {
            init(null);
        }
    }

    public FontTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(attrs);
        }
    }

    public FontTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init(attrs);
        }
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            try {
                TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomFont);
                // Defaults to NORMAL when the attribute is absent. Any value other than BOLD,
                // including bold-italic, uses the normal path.
                int style = a.getInt(R.styleable.CustomFont_textStyle, Typeface.NORMAL);
                // The normal font is loaded first and replaced for bold, so a bold request loads
                // both fonts.
                customTf = FontUtil.getFont(Setting.getString(LibKey.fontPathNormal));
                if (style == Typeface.BOLD) {
                    customTf = FontUtil.getFont(Setting.getString(LibKey.fontPathBold));
                }
                a.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void applyTabFont() {
        try {
            // Child 0 is taken as the strip holding one ViewGroup per tab, and each tab's TextView
            // children get the face. A cast or null failure is swallowed silently, leaving the
            // tabs after that point unchanged.
            ViewGroup vg = (ViewGroup) getChildAt(0);
            int tabsCount = vg.getChildCount();
            for (int j = 0; j < tabsCount; j++) {
                ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
                int tabChildsCount = vgTab.getChildCount();
                for (int i = 0; i < tabChildsCount; i++) {
                    View tabViewChild = vgTab.getChildAt(i);
                    if (tabViewChild instanceof TextView) {
                        TextView tv = (TextView) vgTab.getChildAt(i);
                        if (customTf != null) {
                            tv.setTypeface(customTf);
                        } else {
                            tv.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void setupWithViewPager(ViewPager viewPager) {
        super.setupWithViewPager(viewPager);
        // Runs after super so the tabs created from the pager's adapter already exist.
        applyTabFont();
    }

    /**
     * Sets only the right margin of each tab and zeroes the others. For example, margin 16 leaves
     * a 16 px gap after every tab, the last included. Each tab's layout params must be
     * MarginLayoutParams, or the cast throws.
     */
    public void setTabHorizontalMargin(int margin) {
        for (int i = 0; i < getTabCount(); i++) {
            ViewGroup vg = (ViewGroup) getChildAt(0);
            View tab = vg.getChildAt(i);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
            p.setMargins(0, 0, margin, 0);
            tab.requestLayout();
        }
    }
}
