package com.zenronex.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Starts library screens for the tests. The manifest gives the library's activities no theme,
 * so they get the Material one the app's screens use.
 */
public final class LibHost {
	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		controller.get().setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar);
		return controller.setup().get();
	}

	/** Runs the main looper's due tasks and those of the next second (animations, frames). */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Lets a scroller-driven animation finish: nothing draws here, and drawing is what steps it. */
	public static void settle(View view) {
		for (int i = 0; i < 20; i++) {
			view.computeScroll();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
