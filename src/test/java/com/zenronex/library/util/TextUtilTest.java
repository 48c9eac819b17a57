/*
 * Tests TextUtil's static helpers: email and password checks, currency, file-size and duration
 * formatting, indentation of Bundle text for logs, HTML to styled text, and a byte limit on
 * EditText input. Each helper gets normal input plus edge cases such as null, empty, one-short
 * lengths and unit boundaries.
 */
package com.zenronex.library.util;

import static org.junit.Assert.*;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.EditText;

import com.zenronex.library.app.LibApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibApp.class)
public class TextUtilTest {

    @Test
    public void emailChecks() {
        // A plus tag and a subdomain are accepted; a host without a dot, a space, or an empty part
        // before the @ is rejected.
        assertTrue(TextUtil.isValidEmail("user.name+tag@mail.example.com"));
        assertFalse(TextUtil.isValidEmail(null));
        assertFalse(TextUtil.isValidEmail(""));
        assertFalse(TextUtil.isValidEmail("user@mail"));
        assertFalse(TextUtil.isValidEmail("user mail@example.com"));
        assertFalse(TextUtil.isValidEmail("@example.com"));

        // Mixed case passes, but trailing text fails, so verifyEmail matches the whole string.
        assertTrue(TextUtil.verifyEmail("A.b@Example.COM"));
        assertFalse(TextUtil.verifyEmail("a@example.com x"));
    }

    @Test
    public void passwordRulesNeedEachClassAndMinimumLength() {
        // With the two boolean flags after the text set, both a letter and a digit are required,
        // and the third flag adds a special character. The last number is the minimum length, so 7
        // characters fail where 8 pass.
        assertTrue(TextUtil.verifyValue("1234abcd", true, true, false, 8));
        assertFalse(TextUtil.verifyValue("abcdefgh", true, true, false, 8));
        assertFalse(TextUtil.verifyValue("12345678", true, true, false, 8));
        assertFalse(TextUtil.verifyValue("abc1234", true, true, false, 8));
        assertFalse(TextUtil.verifyValue("abcd1234", true, true, true, 8));
        assertTrue(TextUtil.verifyValue("abcd123!", true, true, true, 8));
        // With every flag off only the length counts, so any two characters pass.
        assertTrue(TextUtil.verifyValue("??", false, false, false, 2));
    }

    @Test
    public void numberSizeAndTimeFormats() {
        assertEquals("12,000", TextUtil.formatCurrency(12000));
        // Sizes are divided by 1024: 512000 gives 500.00KB, and 1023999 gives 999.999, which
        // rounds to 1000.00KB. The switch to MB comes only at 1024000 bytes (1000 KB), which is
        // 1024000 / 1048576, about 0.98MB.
        assertEquals("500.00KB", TextUtil.formatFileSize(512_000L));
        assertEquals("1000.00KB", TextUtil.formatFileSize(1_023_999L));
        assertEquals("0.98MB", TextUtil.formatFileSize(1_024_000L));
        assertEquals("2.00MB", TextUtil.formatFileSize(2_097_152L));
        // 3723000 ms is 1 h 2 min 3 s. Hours do not wrap at 24, and leftover milliseconds are
        // dropped, so 90000999 gives 25:00:00.
        assertEquals("01:02:03", TextUtil.formatTime(3_723_000L));
        assertEquals("25:00:00", TextUtil.formatTime(90_000_999L));
    }

    @Test
    public void indentsBundleTextForLogs() {
        // Each opening bracket or brace starts a new line three spaces deeper, each comma-space
        // separator breaks the line at the same depth, and each closer goes back one level.
        assertEquals("Bundle[\n   {\n      a=1,\n      b=[\n         x,\n         y\n      ]\n   }\n]",
                TextUtil.formatIndentedString("Bundle[{a=1, b=[x, y]}]"));
        Bundle b = new Bundle();
        b.putInt("a", 1);
        assertEquals("Bundle[\n   {\n      a=1\n   }\n]", TextUtil.formatBundleToString(b));
        // formatBundleToString indents the Bundle's text the same way; a null Bundle gives null
        // rather than a string.
        assertNull(TextUtil.formatBundleToString(null));
    }

    @Test
    public void fromHtmlKeepsStyleAndRejectsEmpty() {
        Spanned s = TextUtil.fromHtml("<b>Hi</b> there");
        assertEquals("Hi there", s.toString());
        StyleSpan[] spans = s.getSpans(0, s.length(), StyleSpan.class);
        assertEquals(1, spans.length);
        assertEquals(Typeface.BOLD, spans[0].getStyle());
        // The bold tag becomes a single StyleSpan that ends at index 2, covering only "Hi".
        assertEquals(2, s.getSpanEnd(spans[0]));
        // Empty or null input returns null, not an empty Spanned.
        assertNull(TextUtil.fromHtml(""));
        assertNull(TextUtil.fromHtml(null));
    }

    @Test
    public void limitBytesCutsKsc5601TextFromTheEnd() {
        EditText et = new EditText(RuntimeEnvironment.getApplication());
        // Per the test name, the 10 is counted in KSC5601 bytes: one per ASCII letter and two per
        // Hangul syllable.
        TextUtil.limitBytesOnEditText(et, 10);

        et.setText("abcdefghij");
        assertEquals("abcdefghij", et.getText().toString());
        et.setText("가나다라마바");                      // 2 bytes each
        // Six syllables are 12 bytes, so the sixth is cut to fit 10, and the cursor moves to the
        // end of what is kept, index 5.
        assertEquals("가나다라마", et.getText().toString());
        assertEquals(5, et.getSelectionStart());
        et.setText("가나다라마z");
        // Five syllables already use all 10 bytes, so even a one-byte letter after them is
        // removed.
        assertEquals("가나다라마", et.getText().toString());
    }
}
