/*
 * Tests three custom views on a started TemplateActivity. PagerContainer wraps a ViewPager, passes
 * page-change events through and reroutes its own touches to the pager. NoCursorMenuEditText
 * switches off the text-insertion handle when touched. MyVideoView reports playback calls to a
 * listener. Touches are built by touch() and fed straight to onTouchEvent, and private framework
 * fields are read by reflection where no public getter exists.
 */
package com.zenronex.library.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenronex.library.LibHost;
import com.zenronex.library.app.LibApp;
import com.zenronex.library.template.TemplateActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibApp.class)
public class ViewWidgetsTest {
	private Activity act;

	@Before
	public void setUp() {
		act = LibHost.start(TemplateActivity.class, null);
	}

	/**
	 * Down time and event time are both the current uptime, and the meta state is 0.
	 */
	private static MotionEvent touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	@Test
	public void pagerContainerForwardsPageEventsAndCentresOutsideTouches() {
		List<Float> pagerTouchX = new ArrayList<>();
		// The override records the x of every event that reaches the pager, before the pager
		// handles it.
		ViewPager pager = new ViewPager(act) {
			@Override
			public boolean dispatchTouchEvent(MotionEvent ev) {
				pagerTouchX.add(ev.getX());
				return super.dispatchTouchEvent(ev);
			}
		};
		// Three pages, each a plain view added to the container, so setCurrentItem(2) is a valid
		// target.
		pager.setAdapter(new PagerAdapter() {
			@Override public int getCount() { return 3; }
			@Override public boolean isViewFromObject(@NonNull View view, @NonNull Object object) { return view == object; }
			@NonNull @Override public Object instantiateItem(@NonNull ViewGroup container, int position) {
				View page = new View(act);
				container.addView(page);
				return page;
			}
		});
		PagerContainer container = new PagerContainer(act);
		container.addView(pager);
		// This is called by hand because the container is built in code and never inflated; it
		// runs after addView, so the pager is already its child.
		container.onFinishInflate();
		int[] selected = {-1};
		container.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override public void onPageSelected(int position) { selected[0] = position; }
		});

		// The listener was registered on the container, so the 2 shows that the container passes
		// the pager's page selection on.
		container.getViewPager().setCurrentItem(2);
		assertEquals(2, selected[0]);

		// The container becomes 300 wide and 200 high, putting its horizontal centre at 150.
		container.onSizeChanged(300, 200, 0, 0);
		container.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 100));
		container.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 40, 100));
		// x 20 and 40 arrive at the pager as 150 and 170, both shifted by 130, so the down lands
		// on the centre (300 / 2) and the move keeps its 20-pixel step.
		assertEquals(Arrays.asList(150f, 170f), pagerTouchX);
	}

	@Test
	public void noCursorMenuEditTextTurnsOffTheInsertionHandleOnTouch() throws Exception {
		NoCursorMenuEditText edit = new NoCursorMenuEditText(act);
		act.setContentView(edit);
		edit.setText("memo");
		LibHost.idle();
		// mEditor in TextView and mInsertionControllerEnabled in android.widget.Editor are private
		// framework fields, so a rename in the Android version used by Robolectric breaks this
		// test.
		Field editorField = TextView.class.getDeclaredField("mEditor");
		editorField.setAccessible(true);
		Object editor = editorField.get(edit);
		Field enabled = Class.forName("android.widget.Editor").getDeclaredField("mInsertionControllerEnabled");
		enabled.setAccessible(true);
		// The handle is on after setText, so the later false can only come from the touch.
		assertTrue(enabled.getBoolean(editor));

		edit.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
		assertFalse(enabled.getBoolean(editor));
	}

	@Test
	public void myVideoViewReportsEachPlaybackCall() {
		MyVideoView video = new MyVideoView(act);
		List<String> calls = new ArrayList<>();
		video.setVideoViewListener(new MyVideoView.VideoViewListener() {
			@Override public void onStart() { calls.add("start"); }
			@Override public void onPause() { calls.add("pause"); }
			@Override public void onResume() { calls.add("resume"); }
			@Override public void onStopPlayback() { calls.add("stop"); }
		});
		// Each of the four calls is reported once, in call order.
		video.start();
		video.pause();
		video.resume();
		video.stopPlayback();
		video.setVideoViewListener(null);
		video.start();
		// The start() after the listener is cleared neither adds an entry nor throws.
		assertEquals(Arrays.asList("start", "pause", "resume", "stop"), calls);
	}
}
