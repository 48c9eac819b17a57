/*
 * Span that forces its text to one fixed ARGB color, both when drawing and when measuring.
 */
package co.pelvibex.PelviBex.widget;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class FontColorSpan extends MetricAffectingSpan {

    String TAG = FontColorSpan.class.getSimpleName();

    private int mColor;

    public FontColorSpan(int color) {
        mColor = color;
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        textPaint.setColor(mColor);
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        // Color does not change text width, so this only keeps the measuring paint in step with
        // drawing.
        textPaint.setColor(mColor);
    }
}
