package com.zenronex.library.template;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.zenronex.library.R;
import com.zenronex.library.app.LibApp;

/**
 * Base dialog: a full-screen translucent window whose layout draws its own dimmed background and
 * box. Loading and progress dialogs go through the child fragment manager, as in BasicFragment.
 */
public class BasicDialog extends DialogFragment implements Basic {

	public String TAG = "";

	protected DialogFragment loadingDialog;
	protected BasicFragment.ProgressBarDialog progressbarDialog;

	public BasicDialog() {
		TAG = getClass().getSimpleName();
		setStyle(STYLE_NO_TITLE, R.style.BasicDialogTheme);
	}

	/**
	 * Adds this dialog to the activity. State loss is allowed, so a call after onSaveInstanceState
	 * does not throw; a finishing or null activity shows nothing.
	 *
	 * @return this dialog, for the caller to keep and hide later
	 */
	public BasicDialog show(AppCompatActivity activity) {
		if (activity == null || activity.isFinishing()) return this;
		FragmentManager fm = activity.getSupportFragmentManager();
		fm.beginTransaction().add(this, TAG).commitAllowingStateLoss();
		return this;
	}

	/**
	 * Dismisses the dialog if it is showing; safe to call more than once.
	 */
	public void hide() {
		if (isAdded()) dismissAllowingStateLoss();
	}

	@Override
	public void showLoadingDialog(String msg, boolean isCancelable) {
		try {
			if (isShowingLoadingDialog() || (loadingDialog != null && loadingDialog.isAdded())) return;
			loadingDialog = BasicFragment.LoadingDialog.newInstance(msg, isCancelable);
			loadingDialog.showNow(getChildFragmentManager(), BasicFragment.LoadingDialog.class.getSimpleName());
		} catch (Exception e) {
		}
	}

	@Override
	public void dismissLoadingDialog() {
		try {
			if (loadingDialog != null) loadingDialog.dismissAllowingStateLoss();
			loadingDialog = null;
		} catch (Exception e) {
		}
	}

	@Override
	public boolean isShowingLoadingDialog() {
		return loadingDialog != null && loadingDialog.isVisible();
	}

	@Override
	public void showProgressBarDialog(String msg, DialogInterface.OnClickListener cancelListener) {
		try {
			progressbarDialog = BasicFragment.ProgressBarDialog.newInstance(msg, cancelListener);
			progressbarDialog.show(getChildFragmentManager(), "ProgressBarDialog");
		} catch (Exception e) {
		}
	}

	@Override
	public void updateProgressBarDialog(int progress) {
		try {
			if (progressbarDialog != null) progressbarDialog.updateProgress(progress);
		} catch (Exception e) {
		}
	}

	@Override
	public void dismissProgressBarDialog() {
		try {
			if (progressbarDialog != null) progressbarDialog.dismissAllowingStateLoss();
		} catch (Exception e) {
		}
	}

	@Override
	public void showToast(String msg, boolean isShort) {
		Toast.makeText(LibApp.get(), msg, isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
	}

	@Override
	public void showToast(@StringRes int msgResId, boolean isShort) {
		showToast(LibApp.get().getString(msgResId), isShort);
	}
}
