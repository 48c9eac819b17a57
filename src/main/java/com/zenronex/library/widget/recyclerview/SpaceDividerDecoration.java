package com.zenronex.library.widget.recyclerview;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Empty space of a fixed size between the items of a list: none before the first item, the given
 * size before each one after it (to the left of it in a horizontal list).
 */
public class SpaceDividerDecoration extends RecyclerView.ItemDecoration {
	private final int space;

	/**
	 * @param space the gap in pixels
	 */
	public SpaceDividerDecoration(int space) {
		this.space = space;
	}

	@Override
	public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view);
		if (position == RecyclerView.NO_POSITION || position == 0) {
			outRect.set(0, 0, 0, 0);
			return;
		}
		RecyclerView.LayoutManager lm = parent.getLayoutManager();
		boolean horizontal = lm instanceof LinearLayoutManager
				&& ((LinearLayoutManager) lm).getOrientation() == RecyclerView.HORIZONTAL;
		if (horizontal) outRect.set(space, 0, 0, 0);
		else outRect.set(0, space, 0, 0);
	}
}
