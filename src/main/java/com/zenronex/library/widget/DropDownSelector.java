/*
 * Shows one selected entry, with an optional sub-entry, as a compact control, and opens a list
 * pop-up of all entries when touched. Entries come from XML attributes in init or from setEntries
 * and are kept in items and subItems, while selIdx holds the selected position, or -1 when the
 * hint is shown instead. The pop-up's ListAdapter draws rows from the same lists and highlights
 * selIdx; tapping a row closes the pop-up and calls selectItem, which updates the labels and tells
 * the DropDownSelectorListener. setEnabled swaps all text colours and the arrow tint between
 * normal and disabled values.
 */
package com.zenronex.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenronex.library.R;
import com.zenronex.library.util.DisplayUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 下拉框类
 */
public class DropDownSelector extends LinearLayout {
    String TAG = DropDownSelector.class.getSimpleName();

    /**
     * popMaxH is 308 dp in pixels, set in init; height caches the control's height after its first
     * layout.
     */
    protected int popMaxH, height;
    /**
     * -1 means nothing is selected; any other value is an index into items, and into subItems when
     * they are present.
     */
    protected int selIdx = -1;
    /**
     * subItems is either empty or the same length as items, because setEntries rejects arrays of
     * different lengths.
     */
    protected ArrayList<String> items, subItems;
    protected PopupWindow popWin;
    protected ListAdapter adapter;
    protected ImageView btnToggleImg;
    protected DropDownSelectorListener listener;
    protected TextView mainTitleTxt, subTitleTxt, hintTxt;
    protected View buttonView;
    /**
     * ARGB colours; the constructors set defaults that XML attributes may override in init.
     */
    protected int text_color_disabled, main_title_text_color_normal, hint_text_color_normal;

    public interface DropDownSelectorListener {
        public abstract void onItemSelected(DropDownSelector selector, int itemIndex);
    }

    public DropDownSelector(Context context) {
        super(context);
        items = new ArrayList<>();
        subItems = new ArrayList<>();
        main_title_text_color_normal = 0xcc000000;
        hint_text_color_normal = 0x8a000000;
        text_color_disabled = 0xffc9caca;

        init(null);
    }

    public DropDownSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        items = new ArrayList<>();
        subItems = new ArrayList<>();
        main_title_text_color_normal = 0xcc000000;
        hint_text_color_normal = 0x8a000000;
        text_color_disabled = 0xffc9caca;

        init(attrs);
    }

    public DropDownSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        items = new ArrayList<>();
        subItems = new ArrayList<>();
        main_title_text_color_normal = 0xcc000000;
        hint_text_color_normal = 0x8a000000;
        text_color_disabled = 0xffc9caca;

        init(attrs);
    }

    protected void init(AttributeSet attrs) {
        try {
            inflate(getContext(), R.layout.drop_down_selector, this);

            // The size is only known after layout, so it is read from a one-shot layout listener.
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Removed on the first call, so height is read once, after the first layout
                    // gives the view a size.
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    height = getHeight();
                }
            });

            popMaxH = DisplayUtil.DpToPx(308.0F);

            // 选项按钮
            buttonView = findViewById(R.id.buttonView);
            // 标题文本控件
            mainTitleTxt = (TextView) findViewById(R.id.mainTitleTxt);
            // 副标题文本控件
            subTitleTxt = (TextView) findViewById(R.id.subTitleTxt);
            // 提示文本控件
            hintTxt = (TextView) findViewById(R.id.hintTxt);
            // 显示图片控件
            btnToggleImg = (ImageView) findViewById(R.id.toggleImg);

            // With no XML attributes the control starts empty and only the adapter is made.
            if (attrs == null) {
                initAdapter();
                return;
            }
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DropDownSelector);

            // The border is buttonView's layout background; drawBorder false, the default, removes
            // it.
            if (!a.getBoolean(R.styleable.DropDownSelector_drawBorder, false)) {
                findViewById(R.id.buttonView).setBackgroundResource(0);
            }

            main_title_text_color_normal = a.getColor(R.styleable.DropDownSelector_main_title_textColor_normal, main_title_text_color_normal);
            hint_text_color_normal = a.getColor(R.styleable.DropDownSelector_hint_textColor_normal, hint_text_color_normal);
            text_color_disabled = a.getColor(R.styleable.DropDownSelector_hint_text_color_disabled, text_color_disabled);
            hintTxt.setTextColor(hint_text_color_normal);
            mainTitleTxt.setTextColor(main_title_text_color_normal);

            String[] entries = null;
            String[] subEntries = null;
            int entrySize = 0;
            int subEntrySize = 0;

            // Attribute arrays come back as CharSequence and are copied to String arrays for
            // setEntries.
            CharSequence[] _entries = a.getTextArray(R.styleable.DropDownSelector_entries);
            if (_entries != null) {
                entrySize = _entries.length;
                entries = new String[entrySize];
                for (int i = 0; i < _entries.length; i++) {
                    entries[i] = _entries[i].toString();
                }
            }
            CharSequence[] _subEntries = a.getTextArray(R.styleable.DropDownSelector_subEntries);
            if (_subEntries != null) {
                subEntrySize = _subEntries.length;
                subEntries = new String[subEntrySize];
                for (int i = 0; i < _subEntries.length; i++) {
                    subEntries[i] = _subEntries[i].toString();
                }
            }

            String hint = a.getString(R.styleable.DropDownSelector_hint);
            // Only the visibility is set here; setEntries below sets the hint text.
            if (hint != null) {
                hintTxt.setVisibility(View.VISIBLE);
            }

            // Defaults to -1, so nothing is selected unless the select attribute names a position.
            int selected_number = a.getInt(R.styleable.DropDownSelector_select, selIdx);
            setEntries(hint, entries, subEntries, selected_number);

            a.recycle();

            initAdapter();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Subclasses may override this to supply a different adapter.
     */
    protected void initAdapter() {
        adapter = new ListAdapter();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabled state greys all three labels and tints the arrow; enabling restores the normal
        // colours, with the subtitle taking the main title colour.
        if (enabled) {
            hintTxt.setTextColor(hint_text_color_normal);
            mainTitleTxt.setTextColor(main_title_text_color_normal);
            subTitleTxt.setTextColor(main_title_text_color_normal);
            btnToggleImg.setColorFilter(null);
        } else {
            hintTxt.setTextColor(text_color_disabled);
            mainTitleTxt.setTextColor(text_color_disabled);
            subTitleTxt.setTextColor(text_color_disabled);
            btnToggleImg.setColorFilter(text_color_disabled, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * 设置下拉列表框
     */
    synchronized public void setEntries(String hint, String[] entries, String[] subEntries, int selected_number) {
        setEntries(entries, subEntries, selected_number);
        hintTxt.setText(hint);
    }

    synchronized public void setEntries(String[] entries, String[] subEntries, int selected_number) {
        // Labels, selection and both lists are reset first, so a null entries array or a length
        // mismatch leaves the control empty.
        mainTitleTxt.setText(null);
        subTitleTxt.setText(null);
        selIdx = -1;
        items.clear();
        subItems.clear();

        if (entries == null) {
            return;
        }

        // For example 3 entries with 2 sub-entries are rejected and the lists stay empty.
        if (entries != null && subEntries != null && entries.length != subEntries.length) {
            Log.d(TAG, "+ updateSelectorEntries(): entries's length not matches with subEntries's length !");
            return;
        }

        if (subEntries != null) {
            subTitleTxt.setVisibility(View.VISIBLE);
        } else {
            subTitleTxt.setVisibility(View.GONE);
        }

        items.clear();
        items.addAll(Arrays.asList(entries));
        if (subEntries != null) {
            subItems.clear();
            subItems.addAll(Arrays.asList(subEntries));
        }

        // Out-of-range values fall back to -1: with 3 items, 0 to 2 select a row, while 5 or -2
        // mean none.
        if (selected_number >= -1 && selected_number <= items.size() - 1) {
            selIdx = selected_number;
        } else {
            selIdx = -1;
        }

        if (selIdx == -1) {
            setHintVisible(true);
        } else {
            setHintVisible(false);
            mainTitleTxt.setText(items.get(selIdx));
            if (subEntries != null) {
                // Reads the array, which holds the same values just copied into subItems.
                subTitleTxt.setText(subEntries[selIdx]);
            }
        }

    }

    /**
     * Showing the hint clears both titles; hiding it keeps them, and INVISIBLE keeps the hint's
     * space in the layout.
     */
    protected void setHintVisible(boolean visible) {
        if (visible) {
            hintTxt.setVisibility(View.VISIBLE);
            mainTitleTxt.setText(null);
            subTitleTxt.setText(null);
        } else {
            hintTxt.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 查询某项目的位置
     */
    public int getIndexOf(String item) {
        if (items.isEmpty()) {
            return -1;
        }
        if (item == null || item.isEmpty()) {
            return -1;
        }

        // Returns the first exact, case-sensitive match, so with duplicate entries the lowest
        // index wins.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).equals(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 选中某项目
     */
    synchronized public void selectItem(String item) {
        // A null or empty string clears the selection without calling the listener.
        if (item == null || item.isEmpty()) {
            setHintVisible(true);
            selIdx = -1;
            return;
        }

        int pos = getIndexOf(item);
        // An item not in the list leaves the current selection and labels unchanged.
        if (pos != -1) {
            setHintVisible(false);
            mainTitleTxt.setText(items.get(pos));
            if (!subItems.isEmpty()) {
                subTitleTxt.setText(subItems.get(pos));
            }
            selIdx = pos;
            if (listener != null) {
                listener.onItemSelected(this, pos);
            }

        }
    }

    /**
     * 选中某项目
     */
    synchronized public void selectItem(int pos) {
        // -1 clears the selection and any other out-of-range value is ignored; unlike
        // selectItem(String), the listener is called even when clearing, with -1.
        if (pos < -1 || pos > items.size() - 1) {
            return;
        }
        if (pos == -1) {
            setHintVisible(true);
        } else {
            setHintVisible(false);
            mainTitleTxt.setText(items.get(pos));
            if (!subItems.isEmpty()) {
                subTitleTxt.setText(subItems.get(pos));
            }
        }

        selIdx = pos;
        if (listener != null) {
            listener.onItemSelected(this, pos);
        }
    }

    /**
     * 获取选中的项目
     */
    public String getSelectedItem() {
        if (!items.isEmpty() && selIdx != -1) {
            return items.get(selIdx).toString();
        }
        return null;
    }

    /**
     * 获取选中的子项目
     */
    public String getSelectedSubItem() {
        // Null when there are no sub-entries or no selection.
        if (!subItems.isEmpty() && selIdx != -1) {
            return subItems.get(selIdx).toString();
        }
        return null;
    }

    /**
     * 获取选中项目的位置
     */
    public int getSelectedIndex() {
        return selIdx;
    }

    /**
     * 获取选项个数
     */
    public int getItemSize() {
        return items.size();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while disabled or empty lets the touch pass on; otherwise the whole
        // gesture is consumed and the pop-up opens when the finger lifts.
        if (!isEnabled() || items.isEmpty()) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            showPopup();
        }

        return true;
    }

    /**
     * 显示下拉列表框
     */
    synchronized protected void showPopup() {
        // A new view and PopupWindow are built on every open, while the adapter is shared, so rows
        // show the current lists.
        final View popView = inflate(getContext(), R.layout.drop_down_selector_pop, null);
        ImageView _btnToggleImg = (ImageView) popView.findViewById(R.id.toggleImg);
        FrameLayout.LayoutParams _btnToggleImgLayout = (FrameLayout.LayoutParams) _btnToggleImg.getLayoutParams();
        // The pop-up's own arrow is given the control's height.
        _btnToggleImgLayout.height = getHeight();

        final ListView popItemList = (ListView) popView.findViewById(R.id.popList);
        popItemList.setAdapter(adapter);

        // As wide as buttonView; true makes the window focusable.
        popWin = new PopupWindow(popView, buttonView.getWidth(), LayoutParams.WRAP_CONTENT, true);

        popView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                popView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Scrolling to the selected row is posted so it runs after the list has laid out
                // its rows.
                if (selIdx != -1) {
                    Handler h = new Handler();
                    h.post(new Runnable() {

                        @Override
                        public void run() {
                            popItemList.setSelection(selIdx);
                        }
                    });
                }
            }
        });

        popWin.setAnimationStyle(0);
        popWin.setBackgroundDrawable(new ColorDrawable());
        popWin.setOutsideTouchable(true);
        // The negative y offset lifts the pop-up by the button's height so it opens over the
        // control instead of below it; a 48 px button gives an offset of -48.
        popWin.showAsDropDown(buttonView, 0, -buttonView.getHeight());
        // The pop-up's arrow turns one way on opening, and the control's own arrow turns back when
        // the pop-up is dismissed.
        _btnToggleImg.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotation_to_right_180));

        popWin.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                btnToggleImg.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotation_to_left_180));
            }
        });

    }

    /**
     * Relies on showPopup having created popWin.
     */
    synchronized protected void hidePopup() {
        popWin.dismiss();
    }

    public void setDropDownSelectorListener(DropDownSelectorListener listener) {
        this.listener = listener;
    }

    protected class ListAdapter extends BaseAdapter {

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            try {
                if (view == null) {
                    view = inflate(getContext(), R.layout.drop_down_selctor_list_item, null);
                    // Each row is as tall as the control itself.
                    AbsListView.LayoutParams layParam = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, getHeight());
                    view.setLayoutParams(layParam);
                }

                // position indexes items directly; getCount keeps it below items.size().
                Object item = items.get(position);

                View bgView = view.findViewById(R.id.bgView);
                // The selected row gets a flat grey background, and every other row uses the
                // pressed-state selector.
                if (selIdx != -1 && position == selIdx) {
                    bgView.setBackgroundColor(0xffe5e5e5);
                } else {
                    bgView.setBackgroundResource(R.drawable.selector_drop_down_selector_list_item);
                }

                TextView titleTxt = (TextView) view.findViewById(R.id.mainTitleTxt);
                titleTxt.setTextColor(main_title_text_color_normal);
                titleTxt.setText((CharSequence) item);

                TextView subTitleTxt = (TextView) view.findViewById(R.id.subTitleTxt);
                if (!subItems.isEmpty()) {
                    subTitleTxt.setText(subItems.get(position));
                    subTitleTxt.setTextColor(main_title_text_color_normal);
                    subTitleTxt.setVisibility(View.VISIBLE);
                } else {
                    subTitleTxt.setVisibility(View.GONE);
                }

                // Dismisses the pop-up before selecting, so the listener runs with the pop-up
                // already closed.
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        hidePopup();
                        selectItem(position);
                    }

                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so every position reports 0.
            return 0;
        }

    }

}
