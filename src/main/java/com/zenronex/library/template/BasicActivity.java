/*
 * Base activity that subclasses extend for a shared title bar, an optional navigation drawer, a
 * loading overlay, a progress dialog, and toast and snackbar helpers. Title bar and drawer setup
 * look up views by fixed ids in the subclass layout and do nothing when those views are absent.
 * Drawer calls need initDrawerMenu first, because drawerLayout stays null until then. The two
 * nested DialogFragments get their arguments through static fields that newInstance writes just
 * before construction. The activity keeps the latest instance of each dialog, so later update,
 * dismiss and showing checks act on it.
 */
package com.zenronex.library.template;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.zenronex.library.R;
import com.zenronex.library.app.LibApp;
import com.zenronex.library.navigation.DrawerHostInterface;
import com.zenronex.library.navigation.DrawerMenuInterface;

public class BasicActivity extends AppCompatActivity implements Basic, DrawerHostInterface {

 /**
  * Set by initDrawerMenu only when a drawerLayout view exists; every drawer method treats null as
  * no drawer and returns without effect.
  */
 protected DrawerLayout drawerLayout;
 protected ViewGroup drawerMenuContainer;
 protected Fragment drawerFragment;
 /**
  * Chooses which edge openDrawer and closeDrawer use; only the five-argument initDrawerMenu
  * changes it, so the default is the start edge.
  */
 private boolean openDrawerFromLeft = true;

 protected DialogFragment loadingDialog;
 protected ProgressBarDialog progressbarDialog;

 /**
  * The last custom snackbar and toast are kept so that a new one can dismiss or cancel the
  * previous one instead of waiting behind it.
  */
 private Snackbar curSnackbar;
 private Toast curToast;

 public String TAG = "";

 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  // Holds the runtime subclass's simple name, so a subclass MainActivity gets "MainActivity".
  TAG = getClass().getSimpleName();
  // Keeps the screen on for this window while LibApp.onTest is set.
  if (LibApp.onTest) {
   getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }
 }

 public void setTitleBar(@StringRes int titleResId) {
  setTitleBar(getString(titleResId));
 }

 public void setTitleBar(String title) {
  // If a view with id toolbar exists, it becomes the support action bar with zero content insets,
  // so the custom title views can reach its edges.
  Toolbar toolbar = findViewById(R.id.toolbar);
  if (toolbar != null) {
   toolbar.setContentInsetsAbsolute(0, 0);
   setSupportActionBar(toolbar);
  }

  // Without a titlebar view the text is not set, even if a titleTxt view exists.
  if (findViewById(R.id.titlebar) == null) {
   return;
  }
  TextView titleTxt = findViewById(R.id.titleTxt);

  if (titleTxt != null) {
   titleTxt.setText(title);
  }
 }

 public void setTitleBar(@StringRes int titleResId, @DrawableRes int titleLeftBtnIcon, @DrawableRes int titleRightBtn0Icon,
                         @DrawableRes int titleRightBtn1Icon) {
  setTitleBar(getString(titleResId), titleLeftBtnIcon, titleRightBtn0Icon, titleRightBtn1Icon);
 }

 public void setTitleBar(String title, @DrawableRes int titleLeftBtnIcon, @DrawableRes int titleRightBtn0Icon,
                         @DrawableRes int titleRightBtn1Icon) {
  Toolbar toolbar = findViewById(R.id.toolbar);
  if (toolbar != null) {
   toolbar.setContentInsetsAbsolute(0, 0);
   setSupportActionBar(toolbar);
  }

  if (findViewById(R.id.titlebar) == null) {
   return;
  }

  TextView titleTxt = findViewById(R.id.titleTxt);
  if (titleTxt != null) {
   titleTxt.setText(title);
  }

  // For each of the three buttons, an icon of 0 hides it with GONE and any other id sets the image
  // and shows it; a missing button view is skipped.
  ImageButton titleLeftBtn0 = findViewById(R.id.titleLeftBtn0);
  if (titleLeftBtn0 != null) {
   if (titleLeftBtnIcon != 0) {
    titleLeftBtn0.setImageResource(titleLeftBtnIcon);
    titleLeftBtn0.setVisibility(View.VISIBLE);
   } else {
    titleLeftBtn0.setVisibility(View.GONE);
   }
  }
  ImageButton titleRightBtn0 = findViewById(R.id.titleRightBtn0);
  if (titleRightBtn0 != null) {
   if (titleRightBtn0Icon != 0) {
    titleRightBtn0.setImageResource(titleRightBtn0Icon);
    titleRightBtn0.setVisibility(View.VISIBLE);
   } else {
    titleRightBtn0.setVisibility(View.GONE);
   }
  }
  ImageButton titleRightBtn1 = findViewById(R.id.titleRightBtn1);
  if (titleRightBtn1 != null) {
   if (titleRightBtn1Icon != 0) {
    titleRightBtn1.setImageResource(titleRightBtn1Icon);
    titleRightBtn1.setVisibility(View.VISIBLE);
   } else {
    titleRightBtn1.setVisibility(View.GONE);
   }
  }
 }

 public void setTitleBar(String title, float titleTextSize, @DrawableRes int titleLeftBtnIcon,
                         @DrawableRes int titleRightBtn0Icon, @DrawableRes int titleRightBtn1Icon) {
  // The size is in raw pixels, not sp, so 48f gives 48 px on every density; it is applied before
  // delegating, and the text set afterwards uses it.
  TextView titleTxt = findViewById(R.id.titleTxt);
  if (titleTxt != null) {
   titleTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
  }
  setTitleBar(title, titleLeftBtnIcon, titleRightBtn0Icon, titleRightBtn1Icon);
 }


 @Override
 public void initDrawerMenu(Fragment drawMenuFragment, boolean gradateStatusbar, boolean isFullWidth, boolean openBySwipe) {
  // Returns before touching any field when the fragment or the drawerLayout view is missing, so
  // drawerLayout stays null and later drawer calls do nothing.
  if (drawMenuFragment == null) {
   return;
  }
  drawerLayout = findViewById(R.id.drawerLayout);
  if (drawerLayout == null) {
   return;
  }
  // With swipe disabled the drawer is locked closed but can still be opened through openDrawer,
  // which is why onDrawerOpened unlocks it and onDrawerClosed locks it again.
  if (!openBySwipe) {
   drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
  }
  drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
   @Override
   public void onDrawerSlide(View drawerView, float slideOffset) {
    // slideOffset runs from 0 when closed to 1 when open, so the status bar fades from transparent
    // to the full dark primary color as the drawer opens.
    if (gradateStatusbar) {
     updateStatusBarTransparency(slideOffset);
    }
   }

   @Override
   public void onDrawerStateChanged(int newState) {
   }

   @Override
   public void onDrawerOpened(View drawerView) {
    // Unlocking lets the user swipe the open drawer shut even when swipe opening is disabled.
    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    if (drawMenuFragment instanceof DrawerMenuInterface) {
     ((DrawerMenuInterface) drawMenuFragment).onOpen();
    }
   }

   @Override
   public void onDrawerClosed(View drawerView) {
    if (!openBySwipe) {
     drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
    if (drawMenuFragment instanceof DrawerMenuInterface) {
     ((DrawerMenuInterface) drawMenuFragment).onClose();
    }
   }
  });

  drawerMenuContainer = findViewById(R.id.drawerMenuContainer);
  drawerFragment = drawMenuFragment;
  // Puts the fragment in the drawerMenuContainer view; allowing state loss keeps the commit from
  // throwing if it happens after state is saved.
  getSupportFragmentManager().beginTransaction().replace(R.id.drawerMenuContainer, drawerFragment).commitAllowingStateLoss();

  if (isFullWidth) {
   // Changes the width in the existing layout params to the full screen width in pixels, for
   // example 1080 on a screen 1080 pixels wide.
   DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) drawerMenuContainer.getLayoutParams();
   params.width = this.getResources().getDisplayMetrics().widthPixels;
  }
 }

 public void initDrawerMenu(Fragment drawMenuFragment, boolean gradateStatusbar, boolean isFullWidth, boolean openBySwipe,
                            boolean openDrawerFromLeft) {
  // The edge is stored after the base setup, and only openDrawer and closeDrawer read it.
  this.initDrawerMenu(drawMenuFragment, gradateStatusbar, isFullWidth, openBySwipe);
  this.openDrawerFromLeft = openDrawerFromLeft;
 }

 @Override
 public void setDrawerListener(DrawerLayout.DrawerListener drawerListener) {
  if (drawerLayout != null) {
   drawerLayout.addDrawerListener(drawerListener);
  }
 }

 @Override
 public void openDrawer() {
  if (drawerLayout != null) {
   if (openDrawerFromLeft) {
    drawerLayout.openDrawer(Gravity.START, true);
   } else {
    drawerLayout.openDrawer(Gravity.END, true);
   }
  }
 }

 @Override
 public void closeDrawer() {
  if (drawerLayout != null) {
   if (openDrawerFromLeft) {
    drawerLayout.closeDrawer(Gravity.START, true);
   } else {
    drawerLayout.closeDrawer(Gravity.END, true);
   }
  }
 }

 public boolean isDrawerOpen() {
  // True when a drawer on either edge is open, whatever openDrawerFromLeft says.
  return (drawerLayout != null && (drawerLayout.isDrawerOpen(Gravity.START) || drawerLayout.isDrawerOpen(Gravity.END)));
 }

 /**
  * Overrides the lock mode set by initDrawerMenu, but if swipe opening was disabled there, the
  * close handler locks the drawer again on every close.
  */
 public void enableDrawerSwipe(boolean isEnable) {
  if (drawerLayout == null) {
   return;
  }

  if (isEnable) {
   drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
  } else {
   drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
  }
 }

 @Override
 public void updateStatusBarTransparency(float alpha) {
  try {
   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    // alpha is scaled to 0..255 and truncated, so 0.5 gives 127, and becomes the alpha of
    // colorPrimaryDark; the system bar background flag is needed for setStatusBarColor to take
    // effect.
    int colorPrimaryDarkTransparent = ColorUtils.setAlphaComponent(ContextCompat.getColor(this,
            R.color.colorPrimaryDark), (int) (alpha * 255));
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    getWindow().setStatusBarColor(colorPrimaryDarkTransparent);
   }
  } catch (Exception e) {
   e.printStackTrace();
  }
 }

 @Override
 public void onStart() {
  super.onStart();
 }

 @Override
 protected void onResume() {
  super.onResume();
 }

 @Override
 protected void onPause() {
  super.onPause();
  // Closes the drawer on the configured edge whenever the activity leaves the foreground; without
  // a drawer this does nothing.
  closeDrawer();
 }

 @Override
 protected void onStop() {
  super.onStop();
 }

 @Override
 protected void onDestroy() {
  super.onDestroy();
 }

 @Override
 public boolean onKeyDown(int keyCode, KeyEvent event) {
  return super.onKeyDown(keyCode, event);
 }

 @Override
 public void onBackPressed() {
  // Back first closes an open drawer on either edge and is consumed; the default back handling
  // runs only when no drawer is open.
  if (drawerLayout != null) {
   if (drawerLayout.isDrawerOpen(Gravity.START)) {
    drawerLayout.closeDrawers();
   } else if (drawerLayout.isDrawerOpen(Gravity.END)) {
    drawerLayout.closeDrawers();
   } else {
    super.onBackPressed();
   }
  } else {
   super.onBackPressed();
  }
 }

 @Override
 public void showLoadingDialog(String loadingDialogMsg, boolean isCancelable) {
  try {
   // A second call while one is showing is ignored, so the first message and cancelability stay.
   if (isShowingLoadingDialog()) {
    return;
   }
   loadingDialog = LoadingDialog.newInstance(loadingDialogMsg, isCancelable);
   loadingDialog.show(getSupportFragmentManager(), LoadingDialog.class.getSimpleName());
   // Runs the show transaction now so the fragment is added at once, letting an immediate
   // isShowingLoadingDialog or dismissLoadingDialog see it; any exception is swallowed and the
   // dialog just does not appear.
   getSupportFragmentManager().executePendingTransactions();
  } catch (Exception e) {
  }
 }

 @Override
 public void dismissLoadingDialog() {
  try {
   if (loadingDialog == null) {
    return;
   }
   // The reference is kept after dismiss. isShowingLoadingDialog relies on the fragment and dialog
   // state rather than null.
   loadingDialog.dismissAllowingStateLoss();
  } catch (Exception e) {
  }
 }

 @Override
 public boolean isShowingLoadingDialog() {
  return isDialogFragmentShowing(loadingDialog);
 }

 @Override
 public void showProgressBarDialog(String progressBarDialogMsg, DialogInterface.OnClickListener cancelListener) {
  try {
   // Both show overloads do nothing while a progress dialog is already up; this one uses the
   // horizontal style.
   if (isShowingProgressDialog()) {
    return;
   }
   progressbarDialog = ProgressBarDialog.newInstance(progressBarDialogMsg, cancelListener);
   progressbarDialog.show(getSupportFragmentManager(), "ProgressBarDialog");
   getSupportFragmentManager().executePendingTransactions();
  } catch (Exception e) {
  }
 }

 public void showProgressBarDialog(int progressStyle, String progressBarDialogMsg,
                                   DialogInterface.OnClickListener cancelListener) {
  try {
   if (isShowingProgressDialog()) {
    return;
   }
   // progressStyle goes straight to ProgressDialog.setProgressStyle, so it should be one of that
   // class's STYLE constants.
   progressbarDialog = ProgressBarDialog.newInstance(progressStyle, progressBarDialogMsg, cancelListener);
   progressbarDialog.show(getSupportFragmentManager(), "ProgressBarDialog");
   getSupportFragmentManager().executePendingTransactions();
  } catch (Exception e) {
  }
 }

 @Override
 public void updateProgressBarDialog(int progress) {
  try {
   if (progressbarDialog == null) {
    return;
   }
   // Progress is measured against the maximum of 100 set in onCreateDialog, so 40 shows 40
   // percent; before the dialog exists the call does nothing.
   progressbarDialog.updateProgress(progress);
  } catch (Exception e) {
  }
 }

 @Override
 public void dismissProgressBarDialog() {
  try {
   if (progressbarDialog == null) {
    return;
   }
   progressbarDialog.dismissAllowingStateLoss();
  } catch (Exception e) {
  }
 }

 public boolean isShowingProgressDialog() {
   return isDialogFragmentShowing(progressbarDialog);
 }

 /**
  * Null or not-added fragments count as not showing. An added fragment whose dialog is not built
  * yet counts as showing, so a pending show still blocks a second one. An added fragment with a
  * dismissed dialog counts as not showing.
  */
 private static boolean isDialogFragmentShowing(DialogFragment fragment) {
  if (fragment == null || !fragment.isAdded()) {
   return false;
  }
  Dialog dialog = fragment.getDialog();
  return dialog == null || dialog.isShowing();
 }

 @Override
 public void showToast(String msg, boolean isShort) {
  // These two overloads use the application context and are not stored in curToast, so only the
  // icon overloads cancel a previous toast.
  if (isShort) {
   Toast.makeText(LibApp.get(), msg, Toast.LENGTH_SHORT).show();
  } else {
   Toast.makeText(LibApp.get(), msg, Toast.LENGTH_LONG).show();
  }
 }

 @Override
 public void showToast(@StringRes int msg, boolean isShort) {
  if (isShort) {
   Toast.makeText(LibApp.get(), getString(msg), Toast.LENGTH_SHORT).show();
  } else {
   Toast.makeText(LibApp.get(), getString(msg), Toast.LENGTH_LONG).show();
  }
 }

 public void showToast(@DrawableRes int iconResId, @StringRes int msgResId, boolean isShort) {
  String msg = getString(msgResId);
  showToast(iconResId, msg, isShort);
 }

 public void showToast(@DrawableRes int iconResId, String msg, boolean isShort) {

  // The toast layout must provide a msgTxt view; the icon is drawn at its start side, and 0 leaves
  // no icon.
  View view = View.inflate(this, R.layout.toast, null);

  TextView msgTxt = view.findViewById(R.id.msgTxt);
  msgTxt.setCompoundDrawablesRelativeWithIntrinsicBounds(iconResId, 0, 0, 0);
  msgTxt.setText(msg);

  Toast toast = new Toast(LibApp.get());
  // FILL gravity stretches the custom view across the screen on both axes.
  toast.setGravity(Gravity.FILL, 0, 0);
  if (isShort) {
   toast.setDuration(Toast.LENGTH_SHORT);
  } else {
   toast.setDuration(Toast.LENGTH_LONG);
  }
  toast.setView(view);

  // Cancels the previous custom toast so the new one appears at once.
  if (curToast != null) {
   curToast.cancel();
  }
  curToast = toast;
  curToast.show();
 }

 public void showSnackBar(@DrawableRes int iconResId, String msg) {

  // The snackbar is made with empty text and its padding removed; the inflated layout, which needs
  // iconImg and msgTxt views, is added at index 0, ahead of the built-in content.
  Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "", Snackbar.LENGTH_SHORT);
  Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
  snackbarLayout.setPadding(0, 0, 0, 0);

  View view = View.inflate(this, R.layout.snackbar, null);
  ImageView iconImg = view.findViewById(R.id.iconImg);
  iconImg.setImageResource(iconResId);

  TextView msgTxt = view.findViewById(R.id.msgTxt);
  msgTxt.setText(msg);

  snackbarLayout.addView(view, 0);

  // Dismissing the previous one before showing keeps only the newest on screen.
  if (curSnackbar != null) {
   curSnackbar.dismiss();
  }
  snackbar.show();
  curSnackbar = snackbar;
 }

 public void finishApp() {
  // Finishes, sends the task to the back, then ends this process with killProcess.
  finish();
  moveTaskToBack(true);
  Process.killProcess(Process.myPid());
 }

 @Override
 public Context getContext() {
  return this;
 }

 public static class ProgressBarDialog extends DialogFragment {
  /**
   * These are static, so newInstance hands the message, style and listener to the next
   * onCreateDialog; a later newInstance call overwrites them for any instance whose dialog is
   * built afterwards.
   */
  static String message;
  static int style;
  static OnClickListener cancelListener;

  static ProgressBarDialog newInstance(String msg, OnClickListener listener) {
   message = msg;
   cancelListener = listener;
   ProgressBarDialog frag = new ProgressBarDialog();
   style = ProgressDialog.STYLE_HORIZONTAL;
   // No title and not cancelable by back or an outside touch, so it closes through its cancel
   // button or dismissProgressBarDialog.
   frag.setStyle(STYLE_NO_TITLE, 0);
   frag.setCancelable(false);
   return frag;
  }

  static ProgressBarDialog newInstance(int progressStyle, String msg, OnClickListener listener) {
   message = msg;
   cancelListener = listener;
   ProgressBarDialog frag = new ProgressBarDialog();
   style = progressStyle;
   frag.setStyle(STYLE_NO_TITLE, 0);
   frag.setCancelable(false);
   return frag;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
   // A determinate dialog running from 0 to 100, whose negative button is labeled from
   // R.string.cancel and calls the static cancelListener.
   ProgressDialog dialog = new ProgressDialog(getActivity());
   dialog.setMessage(message);
   dialog.setMax(100);
   dialog.setIndeterminate(false);
   dialog.setProgressStyle(style);
   dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel), cancelListener);
   return dialog;
  }

  /**
   * Field initializers run during construction, after newInstance has stored the listener, so this
   * holds the listener this instance was created with.
   */
  private final OnClickListener listener = cancelListener;

  @Override
  public void onDestroy() {
   super.onDestroy();
   // Clears the static listener only if no newer newInstance has replaced it, so destroying an old
   // dialog leaves a newer one's listener in place.
   if (cancelListener == listener) cancelListener = null;
  }

  public void updateProgress(int progress) {
   ProgressDialog dialog = (ProgressDialog) getDialog();
   if (dialog != null) {
    dialog.setProgress(progress);
   }
  }
 }

 public static class LoadingDialog extends DialogFragment {
  static String TAG = "LoadingDialog";
  /**
   * Static like ProgressBarDialog's fields; the constructor and onCreateView read the values
   * newInstance stored just before.
   */
  static String dialMsg;
  static boolean isCancelable;

  static LoadingDialog newInstance(String dialogMsg, boolean isCancelableDialog) {
   dialMsg = dialogMsg;
   isCancelable = isCancelableDialog;
   LoadingDialog frag = new LoadingDialog();
   return frag;
  }

  public LoadingDialog() {
   // Reads isCancelable in the constructor, so the value must be stored first, as newInstance
   // does; the translucent no-title theme lets the activity show through under the dim.
   setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
   setCancelable(isCancelable);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

   // Makes the status bar transparent and dims the area behind to 0.85, so the loading layout sits
   // over a darkened activity.
   Window window = getDialog().getWindow();

   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.setStatusBarColor(Color.TRANSPARENT);
   }

   WindowManager.LayoutParams layoutParams = window.getAttributes();
   layoutParams.dimAmount = 0.85f;
   layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
   window.setAttributes(layoutParams);

   View view = inflater.inflate(R.layout.loading_dialog, container, false);
   TextView msgTxt = view.findViewById(R.id.msgTxt);
   // A null message keeps the layout's own text.
   if (dialMsg != null) {
    msgTxt.setText(dialMsg);
   }
   return view;
  }
 }
}
