/*
 * Builds a pop-up menu of icon-and-text buttons and shows it below an anchor view or at a fixed
 * place on the screen. addMenu appends buttons to one inflated container, and a click reports that
 * button's position in the container to the OnMenuClickListener. Each show call wraps the same
 * container in a new focusable PopupWindow, so items should be added before showing, and hide
 * dismisses only the most recently built window.
 */
package com.zenronex.library.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.zenronex.library.R;

/**
 * 锚点菜单,效果与menu一致
 */
public class AnchorPopMenu {
    String TAG = AnchorPopMenu.class.getSimpleName();

    private PopupWindow popWin;
    private ViewGroup popView;
    private OnMenuClickListener listener;
    private Context context;

    public interface OnMenuClickListener {
        /**
         * 菜单项点击事件监听.
         */
        public void onClick(int index);
    }

    public AnchorPopMenu(Context context) {
        if (context == null) {
            return;
        }
        this.context = context;
        popView = (ViewGroup) View.inflate(context, R.layout.anchor_pop_menu, null);
    }

    public void addMenu(int iconId, String text) {
        // Needs the constructor to have received a non-null context, since both context and
        // popView come from it.
        final Button btn = (Button) View.inflate(context, R.layout.anchor_pop_menu_item, null);
        btn.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        btn.setText(text);
        // Removing the background leaves each item with only its icon and text.
        btn.setBackground(null);

        popView.addView(btn);

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The index is the button's place among the container's children; the third
                    // addMenu call reports 2 if the layout holds no other children.
                    listener.onClick(popView.indexOfChild(v));
                }
            }

        });
    }

    /**
     * 设置菜单项点击之后的监听器
     */
    public void setListener(OnMenuClickListener listener) {
        this.listener = listener;
    }

    public int getPopUpViewHeight() {
        // Measuring with unspecified width and height gives the full height the items need, and
        // works before the menu has been shown.
        popView.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));
        return popView.getMeasuredHeight();
    }

    /**
     * 某View下方
     */
    public void show(View parent) {
        if (parent == null) {
            return;
        }
        buildPopupWindow(parent);
        popWin.showAsDropDown(parent);
    }

    /**
     * 某View下方
     */
    public void show(View parent, int xoff, int yoff, int gravity) {
        if (parent == null) {
            return;
        }
        buildPopupWindow(parent);
        popWin.showAsDropDown(parent, xoff, yoff, gravity);
    }

    /**
     * 某View左下方
     */
    public void show(View parent, int xoff, int yoff) {
        buildPopupWindow(parent);
        popWin.showAsDropDown(parent, xoff, yoff);
    }

    /**
     * 放置手机上
     */
    public void showAtLocation(int gravity, int x, int y) {
        buildPopupWindow(null);
        // Anchors to the activity's decor view when the context is an activity, otherwise to the
        // menu's own view.
        View anchor = context instanceof Activity
                ? ((Activity) context).getWindow().getDecorView() : popView;
        popWin.showAtLocation(anchor, gravity, x, y);
    }

    private void buildPopupWindow(View parent) {
        // true makes the window focusable, so it takes key events such as back.
        popWin = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // -1 selects the platform's default pop-up animation.
        popWin.setAnimationStyle(-1);
        // A background drawable, even an empty one, lets outside touches dismiss the window
        // together with setOutsideTouchable.
        popWin.setBackgroundDrawable(new ColorDrawable());
        popWin.setOutsideTouchable(true);
    }

    public void hide() {
        popWin.dismiss();
    }

}
