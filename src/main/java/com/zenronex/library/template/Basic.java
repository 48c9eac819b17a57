/*
 * Declares the helpers a screen exposes: a single loading dialog, a progress dialog with updates
 * and a cancel listener, short or long toasts from text or a string resource, and its Context.
 */
package com.zenronex.library.template;

import android.content.Context;
import android.content.DialogInterface;

public interface Basic {

 void showLoadingDialog(String msg, boolean isCancelable);

 void dismissLoadingDialog();

 boolean isShowingLoadingDialog();

 void showProgressBarDialog(String msg, DialogInterface.OnClickListener cancelListener);

 void updateProgressBarDialog(int progress);

 void dismissProgressBarDialog();

 void showToast(String msg, boolean isShort);

 void showToast(int msgResId, boolean isShort);

 Context getContext();
}
