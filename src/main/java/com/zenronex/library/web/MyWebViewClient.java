/*
 * Takes over every link the WebView is asked to follow. mailto: links go to an email app, intent:
 * links are parsed into an Intent and started as a browsable activity, and all other links load in
 * the same WebView. If an intent: link can't be started, doFallback tries the intent's
 * browser_fallback_url extra, then a market details page for its package. Any SSL error cancels
 * the load.
 */
package com.zenronex.library.web;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenronex.library.app.LibApp;
import com.zenronex.library.template.Basic;
import com.zenronex.library.util.AppUtil;

import java.net.URISyntaxException;

/**
 * 自定义的WebViewClient, 网页加载完全由自己接管; 打开外部网页时直接WebView.loadUrl(url)
 */
public class MyWebViewClient extends WebViewClient {
    private Basic basic;
    String TAG = MyWebViewClient.class.getSimpleName();

    public static final String INTENT_URI_START = "intent:";
    public static final String INTENT_FALLBACK_URL = "browser_fallback_url";
    public static final String URI_SCHEME_MARKET = "market://details?id=";

    public MyWebViewClient(Basic basic) {
        this.basic = basic;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i(TAG, "+ shouldOverrideUrlLoading().url: " + url);
        // Without a host nothing is loaded, since returning true stops the WebView from loading
        // the URL itself.
        if (basic == null) {
            return true;
        }

        try {
            if (url.startsWith("mailto:")) {
                AppUtil.runEmailApp(url);
            } else if (url.startsWith(INTENT_URI_START)) {
                Intent intent = null;
                try {
                    intent = Intent.parseUri(url, 0);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing the component and selector and adding the BROWSABLE category limit
                    // the parsed intent to activities that accept browser links, not a component
                    // named inside the URL.
                    intent.setComponent(null);
                    intent.setSelector(null);
                    // NEW_TASK is needed because the start goes through the application context
                    // rather than an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    LibApp.get().startActivity(intent);
                } catch (ActivityNotFoundException | URISyntaxException e) {
                    // intent is still null if parseUri threw; doFallback then returns false and
                    // the WebView loads the URL itself.
                    return doFallback(view, intent);
                }
            } else {
                view.loadUrl(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // true means this client handled or dropped the URL and the WebView must not load it.
        return true;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }

    public boolean doFallback(WebView view, Intent intent) {
        if (intent == null) {
            return false;
        }
        String fallbackUrl = intent.getStringExtra(INTENT_FALLBACK_URL);
        if (fallbackUrl != null) {
            view.loadUrl(fallbackUrl);
            return true;
        }
        String pkg = intent.getPackage();
        if (pkg != null) {
            Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URI_SCHEME_MARKET + pkg));
            fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            LibApp.get().startActivity(fallbackIntent);
            return true;
        }
        return false;
    }
}
