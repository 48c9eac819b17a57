/*
 * Fragment skeleton for a drawer menu whose inflated view is kept when the fragment's view is
 * re-created. onCreateView inflates the layout only once and afterwards returns the same View
 * detached from its old container. onResume calls onRefresh, so anything loaded there is reloaded
 * each time the fragment resumes.
 */
package com.zenronex.library.navigation;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.zenronex.library.R;

public class TemplateDrawerMenuFragment extends Fragment {
	String TAG = TemplateDrawerMenuFragment.class.getSimpleName();
	/**
	 * Holds the inflated menu. It outlives onDestroyView, which is why onCreateView must detach it
	 * before returning it again.
	 */
	private View contentView;

	//==============================================================================================
	// Override Methods
	//==============================================================================================

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (contentView == null) {
			contentView = inflater.inflate(R.layout.template_drawer_menu_fragment, container, false);
		} else {
			// A View can have only one parent, so the cached view is removed from its previous
			// container; the framework's addView throws IllegalStateException for a view that
			// already has one.
			ViewGroup parent = (ViewGroup)contentView.getParent();
			if (parent != null) parent.removeView(contentView);
			Log.i(TAG, "+ onCreateView(): reused contentView");
		}

		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs after every resume, not only the first.
		onRefresh();
	}

	//==============================================================================================
	// Local Methods
	//==============================================================================================

	public void onRefresh() {
	}

	private void showMainActivity() {
	}

	private void showLoginActivity() {
	}

	private void requestStartActivity(String classPath, Bundle extra) {
	}

	//==============================================================================================
	// Event Handlers
	//==============================================================================================

	private View.OnClickListener btnListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// 키보드 숨기기
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0);

			view.getId();
		}
	};
}
