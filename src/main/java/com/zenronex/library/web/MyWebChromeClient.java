/*
 * Extends WebChromeClient so a WebView hosted by a Basic screen can show a loading dialog while
 * pages load, open pop-up windows and pick an image file. onShowFileChooser keeps the page's
 * ValueCallback and asks the hosting activity, fragment or dialog to start an image picker with
 * request code 1001. The host's onActivityResult must then get that callback through
 * getFilePathCallback and answer it. With no host that can start activities, the callback is
 * answered at once with null.
 */
package com.zenronex.library.web;

import android.content.Intent;
import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zenronex.library.template.Basic;
import com.zenronex.library.template.BasicActivity;
import com.zenronex.library.template.BasicDialog;
import com.zenronex.library.template.BasicFragment;

/**
 * 自定义的WebChromeClient, 重写onProgressChanged从而显示进度
 */
public class MyWebChromeClient extends WebChromeClient {
    private Basic basic;
    /**
     * Off unless the two-argument constructor passes true; while off, onProgressChanged does
     * nothing.
     */
    private boolean showProgress;
    /**
     * Callback of the file chooser request in progress; onShowFileChooser clears it again when no
     * picker can be started.
     */
    private ValueCallback mFilePathCallback;

    public MyWebChromeClient(Basic basic) {
        this.basic = basic;
    }

    public MyWebChromeClient(Basic basic, boolean showProgress) {
        this.basic = basic;
        this.showProgress = showProgress;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (basic != null && showProgress) {
            if (newProgress == 100) {
                basic.dismissLoadingDialog();
            } else {
                // Shows the dialog only if none is showing, so progress updates of 10, 40 and 70
                // open it once.
                if (!basic.isShowingLoadingDialog() && newProgress < 100) {
                    basic.showLoadingDialog(null, true);
                }
            }
        }
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The new window is a bare WebView handed back through the transport message; this method
        // does not add it to a layout.
        WebView newWebView = new WebView(view.getContext());
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        // Sending the message delivers the new WebView to the page that asked for it, and
        // returning true reports that the window was created.
        resultMsg.sendToTarget();

        return true;
    }

    public ValueCallback getFilePathCallback() {
        return mFilePathCallback;
    }

    @Override
    public boolean onShowFileChooser(WebView mWeb, ValueCallback filePathCallback, FileChooserParams fileChooserParams) {
        mFilePathCallback = filePathCallback;

        // Set up the intent to get an existing image
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        // Must equal the request code that WebActivity.onActivityResult checks.
        int requestCode = 1001;
        if (basic != null) {
            if (basic instanceof BasicActivity) {
                ((BasicActivity) basic).startActivityForResult(intent, requestCode);
            } else if (basic instanceof BasicFragment) {
                ((BasicFragment) basic).startActivityForResult(intent, requestCode);
            } else if (basic instanceof BasicDialog) {
                ((BasicDialog) basic).startActivityForResult(intent, requestCode);
            } else {
                mFilePathCallback = null;
                filePathCallback.onReceiveValue(null);
            }
        } else {
            mFilePathCallback = null;
            filePathCallback.onReceiveValue(null);
        }
        return true;
    }
}
