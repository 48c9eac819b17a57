/*
 * Tests WebActivity, which is started with a Bundle under the "args" extra holding a title and a
 * url. The activity shows the title, keeps ordinary links inside its WebView, hands mailto links
 * to a mail app, and opens an image picker for a page's file input. The WebView's page client and
 * Chrome client are taken from a ShadowWebView and driven by hand, since no page really loads.
 */
package com.zenronex.library.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zenronex.library.LibHost;
import com.zenronex.library.R;
import com.zenronex.library.app.LibApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibApp.class)
public class WebActivityTest {

	/**
	 * Title and url are nested in a Bundle under "args" rather than put on the intent directly;
	 * LibHost.start returns the launched activity.
	 */
	private WebActivity open(String title, String url) {
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("url", url);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("args", args);
		return LibHost.start(WebActivity.class, intent);
	}

	@Test
	public void pageLinksStayInTheViewAndMailGoesToAMailApp() {
		WebActivity act = open("Terms", "https://pelvibex.example/terms");
		assertEquals("Terms", ((TextView) act.findViewById(R.id.titleTxt)).getText().toString());

		WebView web = act.findViewById(R.id.contentWeb);
		ShadowWebView shadowWeb = shadowOf(web);
		assertTrue(web.getSettings().supportMultipleWindows());
		// Returning true means the client takes over the navigation and loads the URL into the
		// same view itself, as the last loaded URL shows.
		assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "https://pelvibex.example/next"));
		assertEquals("https://pelvibex.example/next", shadowWeb.getLastLoadedUrl());

		// A mailto link is not loaded in the view; an ACTION_SENDTO intent carrying the same URI
		// is started through the application.
		shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@pelvibex.example");
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:help@pelvibex.example", mail.getDataString());
	}

	@Test
	public void fileChooserReleasesThePageInputWhenThePickIsCancelled() {
		WebActivity act = open("Upload", "https://pelvibex.example/upload");
		WebView web = act.findViewById(R.id.contentWeb);
		// The array starts as "none" so the final null check can tell a delivered null apart from
		// no callback at all.
		Object[] received = {"none"};
		shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> received[0] = value, null);

		ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// The picker is a GET_CONTENT request limited to image types.
		assertEquals("image/*", pick.intent.getType());
		// (a picked file goes through FileChooserParams.parseResult, which needs a real WebView)
		shadowOf(act).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		// On cancel the callback receives null, which ends the page's pending file request so its
		// input can be used again.
		assertNull(received[0]);
	}
}
