/*
 * Tests the Font* widgets, which take their typeface from a fontPath attribute or, without one,
 * from the regular and bold font paths stored in Setting. setUp starts a TemplateActivity to serve
 * as the widgets' context and stores both paths before any widget is built. The assertSame checks
 * rely on FontUtil.getFont returning the same Typeface instance each time for one path.
 */
package com.zenronex.library.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenronex.library.LibHost;
import com.zenronex.library.R;
import com.zenronex.library.app.LibApp;
import com.zenronex.library.app.LibKey;
import com.zenronex.library.template.TemplateActivity;
import com.zenronex.library.util.FontUtil;
import com.zenronex.library.util.Setting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibApp.class)
public class FontWidgetsTest {
	// the names the app's Key gives its fonts, shipped under src/main/assets
	private static final String REGULAR = "fonts/noto_sans_kr_regular_hestia.otf";
	private static final String BOLD = "fonts/noto_sans_kr_bold_hestia.otf";
	private Activity act;

	@Before
	public void setUp() {
		act = LibHost.start(TemplateActivity.class, null);
		// These keys are written before any widget is constructed, since a widget without fontPath
		// picks its font from them when it is built.
		Setting.putString(LibKey.fontPathNormal, REGULAR);
		Setting.putString(LibKey.fontPathBold, BOLD);
	}

	@Test
	public void fontPathAttributeSetsTheAssetFont() {
		Typeface bold = FontUtil.getFont(BOLD);
		assertNotNull(bold);
		// A path missing from the assets gives null instead of throwing.
		assertNull(FontUtil.getFont("fonts/missing.otf"));
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fontPath, BOLD).build();
		TextView[] widgets = {new FontTextView(act, attrs), new FontButton(act, attrs), new FontCheckBox(act, attrs),
				new FontRadioButton(act, attrs), new FontEditText(act, attrs)};
		for (TextView widget : widgets) {
			// The class name is the failure message, so a failing widget is named. Sameness, not
			// just equality, shows every widget uses FontUtil's shared instance.
			assertSame(widget.getClass().getSimpleName(), bold, widget.getTypeface());
		}

		FontTextView missing = new FontTextView(act, Robolectric.buildAttributeSet().addAttribute(R.attr.fontPath, "fonts/missing.otf").build());
		// When the asset can't be loaded, the widget ends up with Typeface.SANS_SERIF.
		assertEquals(Typeface.SANS_SERIF, missing.getTypeface());
	}

	@Test
	public void withoutFontPathTheStoredDefaultsApply() {
		FontTextView plain = new FontTextView(act, Robolectric.buildAttributeSet().build());
		// With no fontPath and no bold style, the stored regular font is chosen.
		assertSame(FontUtil.getFont(REGULAR), plain.getTypeface());

		AttributeSet bold = Robolectric.buildAttributeSet().addAttribute(R.attr.textStyle, "bold").build();
		FontTextInputLayout input = new FontTextInputLayout(act, bold);
		// A textStyle of bold switches to the stored bold path.
		assertSame(FontUtil.getFont(BOLD), input.getTypeface());

		FontTabLayout tabs = new FontTabLayout(act, bold);
		tabs.addTab(tabs.newTab().setText("Home"));
		// applyTabFont runs after the tab exists, so there is a label for it to restyle.
		tabs.applyTabFont();
		// The chain goes from the tab strip to the first tab view, then to its child at index 1,
		// the label TextView; it follows the tab layout's own view nesting.
		TextView label = (TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) tabs.getChildAt(0)).getChildAt(0)).getChildAt(1);
		assertSame(FontUtil.getFont(BOLD), label.getTypeface());
	}
}
