/*
 * Activity that shows one web page in a WebView, with the page title in the title bar. onCreate
 * configures the WebView with MyWebViewClient and a MyWebChromeClient whose loading dialog is off,
 * then init reads the title and URL from the "args" bundle of the launching Intent and loads the
 * URL with an empty POST body. The back key walks back through WebView history before closing the
 * activity. onActivityResult completes the image chooser started by the chrome client by passing
 * the picked URIs, or null, to its stored callback.
 */
package com.zenronex.library.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenronex.library.R;
import com.zenronex.library.app.LibApp;
import com.zenronex.library.template.BasicActivity;

/**
 * 网页查看Template
 */
public class WebActivity extends BasicActivity {

    private WebView contentWeb;
    /**
     * Kept as a field so onActivityResult can reach the file chooser callback it holds.
     */
    protected MyWebChromeClient mMyWebChromeClient;
    private Bundle args;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.template_web_activity);
        setTitleBar("", R.drawable.ic_arrow_back_white_24dp, 0, 0);

        contentWeb = (WebView) findViewById(R.id.contentWeb);
        contentWeb.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        contentWeb.setWebViewClient(new MyWebViewClient(this));
        // false keeps the loading dialog hidden during page loads.
        mMyWebChromeClient = new MyWebChromeClient(this, false);
        contentWeb.setWebChromeClient(mMyWebChromeClient);

        // Cached content is used whenever present, even if stale; the network is used only on a
        // cache miss.
        contentWeb.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        contentWeb.getSettings().setSupportZoom(true); // support zoom
        contentWeb.getSettings().setBuiltInZoomControls(true); // 显示放大缩小 controler
        contentWeb.getSettings().setDisplayZoomControls(false); // 隐藏缩放按钮
        contentWeb.getSettings().setUseWideViewPort(true); // 可任意比例缩放
        contentWeb.getSettings().setLoadWithOverviewMode(true); // 页面缩放至适应WebView
        contentWeb.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY); // 滚动条覆盖在内容外侧
        contentWeb.setScrollbarFadingEnabled(false); // 滚动条不自动隐藏
        // Together with the next setting, this lets window.open calls reach
        // MyWebChromeClient.onCreateWindow.
        contentWeb.getSettings().setSupportMultipleWindows(true);  // 支持多窗口
        contentWeb.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); // 允许JS打开窗口
        contentWeb.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back steps through history, and only when none is left does it close the
                // activity; true marks the key as consumed either way.
                if (contentWeb.canGoBack()) {
                    contentWeb.goBack();
                } else {
                    finish();
                }
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private void init() {
        try {
            // Without an "args" bundle the page stays blank and the title is not set.
            args = getIntent().getBundleExtra("args");
            if (args == null) {
                return;
            }
            String title = args.getString("title");
            TextView titleTxt = (TextView) findViewById(R.id.titleTxt);
            titleTxt.setText(title);
            String url = args.getString("url");
            // postUrl sends a POST with an empty body instead of a GET.
            contentWeb.postUrl(url, "".getBytes());

            if (LibApp.onDebug) {
                Log.i(TAG, "+ init():\n" + url + "?");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public void onClick(View v) {
        //输入法隐藏
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard on any click before acting on it; only the left title button does
        // more, closing the activity.
        imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);

        if (v.getId() == R.id.titleLeftBtn0) {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 1001 is the request code MyWebChromeClient uses for its image picker.
        if (requestCode == 1001) {
            ValueCallback mFilePathCallback = mMyWebChromeClient.getFilePathCallback();
            if (mFilePathCallback == null) {
                return;
            }
            if (resultCode == Activity.RESULT_OK) {
                // parseResult turns the picker's returned data into the URI array the page
                // expects.
                Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                mFilePathCallback.onReceiveValue(results);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Answering null tells the page that no file was chosen.
                mFilePathCallback.onReceiveValue(null);
            }
        }
    }
}
