/*
 * Base fragment behind the Basic interface: it gives subclasses a loading dialog, a progress bar
 * dialog, toasts, a snackbar, title bar setup and an optional refresh when the activity is
 * created. The two dialogs are shown through the child fragment manager, and the last instance of
 * each is kept in a field so that later calls can dismiss or update it. The nested dialog classes
 * get their settings through static fields that newInstance fills before it constructs the dialog,
 * so they must be created through newInstance. Most dialog calls swallow every exception, so a
 * failed show or dismiss leaves the screen unchanged.
 */
package com.zenronex.library.template;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.zenronex.library.R;
import com.zenronex.library.app.LibApp;

public class BasicFragment extends Fragment implements Basic {

	/**
	 * setTitleBar searches this view and does nothing while it is null; the base onCreateView
	 * returns null, so a subclass has to assign it.
	 */
	protected View contentView;

	/**
	 * Keeps the last loading dialog even after it is dismissed, which is why
	 * isShowingLoadingDialog checks isVisible and not just null.
	 */
	protected DialogFragment loadingDialog;

	/**
	 * Replaced on each showProgressBarDialog call; update and dismiss act only on the newest one.
	 */
	protected ProgressBarDialog progressbarDialog;

	public String TAG = "";

	protected boolean refreshOnInit = false;

	public BasicFragment() {
		// Runtime simple name, so a subclass such as TemplateFragment gets "TemplateFragment" and
		// not "BasicFragment".
		TAG = this.getClass().getSimpleName();
	}

	@CallSuper
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No view by default; subclasses override this to inflate their layout.
		return null;
	}

	@CallSuper
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs once the activity exists, so refresh can use getActivity; setRefreshOnInit must be
		// called before this point to take effect.
		if (refreshOnInit) {
			refresh();
		}
	}

	/**
	 * Returns the fragment's activity instance.
	 *
	 * @return The Activity this fragment is attached to.
	 */
	@Override
	public Context getContext() {
		// Returns null while the fragment is not attached to an activity.
		return getActivity();
	}

	@Override
	public void showLoadingDialog(String message, boolean isCancelable){
		try{
			// A visible dialog is left as it is, so the new message is dropped; a hidden or
			// dismissed one is dismissed and replaced.
			if(isShowingLoadingDialog()) return ;
			if(loadingDialog != null) dismissLoadingDialog();
			loadingDialog = LoadingDialog.newInstance(message, isCancelable);
			// Any exception here is ignored, so a failed show leaves loadingDialog pointing at a
			// dialog that was never shown.
			loadingDialog.show(getChildFragmentManager(), LoadingDialog.class.getSimpleName());
		}catch(Exception e){
		}
	}

	@Override
	public void dismissLoadingDialog(){
		try{
			if(loadingDialog == null) return;
			// Allowing state loss lets this run after the host state is saved; the field is not
			// cleared.
			loadingDialog.dismissAllowingStateLoss();
		}catch(Exception e){
		}
	}

	@Override
	public boolean isShowingLoadingDialog(){
		return (loadingDialog != null && loadingDialog.isVisible());
	}

	@Override
	public void showProgressBarDialog(String message, DialogInterface.OnClickListener listener) {
		try{
			// The previous progress dialog is not dismissed first, so calling this twice can stack
			// two dialogs.
			progressbarDialog = ProgressBarDialog.newInstance(message, listener);
			progressbarDialog.show(getChildFragmentManager(), "ProgressBarDialog");
		}catch(Exception e){
		}
	}

	@Override
	public void updateProgressBarDialog(int percent) {
		try{
			if(progressbarDialog == null) return;
			// The dialog's maximum is 100, so percent is read on a 0 to 100 scale; before the
			// dialog is created the call has no effect.
			progressbarDialog.updateProgress(percent);
		}catch(Exception e){
		}
	}

	@Override
	public void dismissProgressBarDialog(){
		try{
			if(progressbarDialog == null) return;
			progressbarDialog.dismissAllowingStateLoss();
		}catch(Exception e){
		}
	}

	/**
	 * <p>
	 * 顯示特定格式的toast</p>
	 * @param msg 顯示訊息
	 * @param isShort 顯示時間是否較短
	 */
	@Override
	public void showToast(String msg, boolean isShort) {
		// Uses LibApp.get() rather than the activity as the toast context.
		if (isShort)
			Toast.makeText(LibApp.get(), msg, Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(LibApp.get(), msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public void showToast(int stringRes, boolean isShort) {
		// getString needs the fragment to be attached, and it throws otherwise.
		if (isShort)
			Toast.makeText(LibApp.get(), getString(stringRes), Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(LibApp.get(), getString(stringRes), Toast.LENGTH_LONG).show();
	}

	/**
	 * <p>
	 * 顯示特定格式的toast</p>
	 * @param iconImgRes 圖示
	 * @param stringRes 顯示訊息id
	 * @param isShort 顯示時間是否較短
	 */
	public void showToast(int iconImgRes, int stringRes, boolean isShort) {
		// Resolves the string resource and delegates to the String overload.
		showToast(iconImgRes, this.getString(stringRes), isShort);
	}

	public void showToast(int iconImgRes, String msg, boolean isShort) {
		View toastView = View.inflate(this.getActivity(), R.layout.toast, null);
		TextView msgTxt = (TextView) toastView.findViewById(R.id.msgTxt);
		// Puts the icon at the start side of the text; 0 means no drawable on the other sides.
		msgTxt.setCompoundDrawablesRelativeWithIntrinsicBounds(iconImgRes, 0, 0, 0);
		msgTxt.setText(msg);
		Toast toast = new Toast(LibApp.get());
		// FILL stretches the toast across both axes of the screen.
		toast.setGravity(Gravity.FILL, 0, 0);
		if (isShort)
			toast.setDuration(Toast.LENGTH_SHORT);
		else
			toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(toastView);
		toast.show();
	}

	/**
	 * <p>
	 * 顯示特定格式的snackbar</p>
	 * @param iconImgRes 圖標資源id
	 * @param msg 顯示訊息
	 */
	public void showSnackBar(int iconImgRes, String msg) {
		// Anchored to the activity content view; the text is empty because the custom view added
		// below carries the message.
		Snackbar snackbar = Snackbar.make(this.getActivity().findViewById(android.R.id.content), "", Snackbar.LENGTH_SHORT);
		Snackbar.SnackbarLayout snackbarView = (Snackbar.SnackbarLayout) snackbar.getView();
		// Padding removed so the custom layout fills the snackbar.
		snackbarView.setPadding(0, 0, 0, 0);
		View customView = View.inflate(this.getContext(), R.layout.snackbar, null);
		ImageView iconImg = (ImageView) customView.findViewById(R.id.iconImg);
		iconImg.setImageResource(iconImgRes);
		TextView msgTxt = (TextView) customView.findViewById(R.id.msgTxt);
		msgTxt.setText(msg);

		// Index 0 puts the custom view before the snackbar's own children.
		snackbarView.addView(customView, 0);
		snackbar.show();
	}

	/**
	 * A drawable id of 0 hides that button; a non-zero id sets its image and shows it. The host
	 * activity must be an AppCompatActivity, because the toolbar is cast and installed as its
	 * support action bar.
	 */
	public void setTitleBar(String title, @DrawableRes int leftImgRes, @DrawableRes int rightImgRes0, @DrawableRes int rightImgRes1){
		if(contentView == null) return;
		Toolbar toolbar = contentView.findViewById(R.id.toolbar);
		if(toolbar != null){
			toolbar.setContentInsetsAbsolute(0, 0);
			((AppCompatActivity)this.getActivity()).setSupportActionBar(toolbar);
		}
		// Without a titlebar view, only the toolbar step runs.
		if(contentView.findViewById(R.id.titlebar) == null) return;
		TextView titleTxt = contentView.findViewById(R.id.titleTxt);
		if(titleTxt != null){
			titleTxt.setText(title);
		}
		ImageButton titleLeftBtn0 = contentView.findViewById(R.id.titleLeftBtn0);
		if(titleLeftBtn0 != null){
			if(leftImgRes != 0){
				titleLeftBtn0.setImageResource(leftImgRes);
				titleLeftBtn0.setVisibility(View.VISIBLE);
			}else{
				titleLeftBtn0.setVisibility(View.GONE);
			}
		}
		ImageButton titleRightBtn0 = contentView.findViewById(R.id.titleRightBtn0);
		if(titleRightBtn0 != null){
			if(rightImgRes0 != 0){
				titleRightBtn0.setImageResource(rightImgRes0);
				titleRightBtn0.setVisibility(View.VISIBLE);
			}else{
				titleRightBtn0.setVisibility(View.GONE);
			}
		}
		ImageButton titleRightBtn1 = contentView.findViewById(R.id.titleRightBtn1);
		if(titleRightBtn1 != null){
			if(rightImgRes1 != 0){
				titleRightBtn1.setImageResource(rightImgRes1);
				titleRightBtn1.setVisibility(View.VISIBLE);
			}else{
				titleRightBtn1.setVisibility(View.GONE);
			}
		}
	}

	public void setRefreshOnInit(boolean refresh){
		refreshOnInit = refresh;
	}

	/**
	 * Empty hook that subclasses override; onActivityCreated calls it when refreshOnInit is set.
	 */
	public synchronized void refresh(){
	}


	@Override
	public void onHiddenChanged(boolean hidden) {
	}

	/**
	 * Full-screen translucent loading dialog with a dimmed background and an optional message.
	 */
	public static class LoadingDialog extends DialogFragment {

		/**
		 * Shared by every instance: the last newInstance call wins, and an instance the system
		 * recreates reads whatever these fields hold at that time.
		 */
		static String dialMsg;
		static boolean isCancelable;

		/**
		 * Stores the message and cancelable flag, then creates a new instance.
		 */
		static LoadingDialog newInstance(String message, boolean cancelable) {
			dialMsg = message;
			isCancelable = cancelable;

			return new LoadingDialog();
		}

		public LoadingDialog() {
			setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
			// The constructor reads the static flag, so newInstance has to set it before calling
			// new.
			setCancelable(isCancelable);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			Window window = getDialog().getWindow();
			// Transparent status bar, API 21+
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Transparent status bar, on API 21 and above only.
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(Color.TRANSPARENT);
			}
			WindowManager.LayoutParams windowParams = window.getAttributes();
			// Dims whatever is behind the dialog by 0.85 on the 0 to 1 scale; it only works
			// together with FLAG_DIM_BEHIND.
			windowParams.dimAmount = 0.85f;
			windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			window.setAttributes(windowParams);

			View v = inflater.inflate(R.layout.loading_dialog, container, false);
			TextView msgTxt = (TextView) v.findViewById(R.id.msgTxt);
			// A null message keeps the text defined in the layout.
			if (dialMsg != null) {
				msgTxt.setText(dialMsg);
			}

			return v;
		}
	}

	/**
	 * Non-cancelable horizontal progress dialog whose negative button calls the listener given to
	 * newInstance.
	 */
	public static class ProgressBarDialog extends DialogFragment {
		static String message;
		static DialogInterface.OnClickListener cancelListener;

		/**
		 * Stores the message and cancel listener, then creates a new non-cancelable instance.
		 */
		static ProgressBarDialog newInstance(String msg, DialogInterface.OnClickListener listener) {
			message = msg;
			cancelListener = listener;
			ProgressBarDialog frag = new ProgressBarDialog();

			frag.setStyle(STYLE_NO_TITLE, 0);
			// Back and outside touches do not close it, so the cancel button or
			// dismissProgressBarDialog are the only ways out.
			frag.setCancelable(false);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDialog dial = new ProgressDialog(getActivity());

			dial.setMessage(message);
			// A maximum of 100 makes updateProgress values percentages, so 50 fills half the bar.
			dial.setMax(100);
			dial.setIndeterminate(false);
			dial.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dial.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel), cancelListener);

			return dial;
		}

		public void updateProgress(int percent) {
			ProgressDialog dial = (ProgressDialog) getDialog();
			// getDialog is null before creation or after dismissal, and the update is then
			// skipped.
			if(dial != null)dial.setProgress(percent);
		}

		/**
		 * Captures the static listener at construction, which is the one newInstance set just
		 * before.
		 */
		private final DialogInterface.OnClickListener listener = cancelListener;

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Clears the static only if no later newInstance replaced it, so a newer dialog's
			// listener is not lost when this one is destroyed.
			if(cancelListener == listener) cancelListener = null;
		}
	}
}
