/*
 * Line-background span that paints a semi-transparent block behind the measured text of each line
 * it covers and an opaque dot under that line's last character, then puts the paint's original
 * color back. Each draw also logs the line range, the last character and the dot position.
 */
package co.pelvibex.PelviBex.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.style.LineBackgroundSpan;
import android.util.Log;

import com.zenronex.library.util.DisplayUtil;

public class HighLightSpan implements LineBackgroundSpan {

    String TAG = HighLightSpan.class.getSimpleName();

    private final int dotColor;
    private final int blockColor;
    private final int dotSize;
    private final int dotTopMargin;

    private Bundle args = null;

    public void setArguments(Bundle args) {
        this.args = args;
    }

    public HighLightSpan() {
        this.dotColor = 0xFFFF0000;
        this.blockColor = 0x50FF0000;
        this.dotSize = DisplayUtil.DpToPx(5);
        this.dotTopMargin = DisplayUtil.DpToPx(2);
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseLine, int bottom, CharSequence text, int start, int end, int lineNumber) {
        // The paint is shared with the text drawing that follows, so its color is saved here and
        // restored at the end.
        int color = paint.getColor();

        float wLine = paint.measureText(text, start, end);
        // Needs at least one character in the range (end > start), since the last character is
        // measured on its own.
        float wLastChar = paint.measureText(text, end - 1, end);

        float x1 = left;
        float x2 = x1 +  wLine;

        float centerX = x2 - wLastChar/2;
        // Example: baseline 100, font bottom 8 and a 10 px dot give centerY 103, so the dot's
        // lowest point touches 108; a line ending at x 120 with a 10 px wide last character gives
        // centerX 115.
        float centerY = (float) baseLine + paint.getFontMetricsInt().bottom - dotSize / 2f;
        float radius = dotSize / 2f;

        String sLine = text.subSequence(start, end).toString();

        Log.e(TAG, "+ draw(): start/end/lineNumber/linebreak= "
                        + start
                        + " / " + end
                        + " / " + lineNumber
                        + " / " + sLine.contains("\n")
                        + "-> [" + sLine + "]"
        );

        sLine = text.subSequence(end - 1, end).toString();
        final String sLastChar;
        if (sLine.equals("\n")) {
            sLastChar = "/" + "n";
        } else {
            sLastChar = sLine;
        }

        Log.e(TAG, "+ draw(): lastChar"
                        + "/" + "lastCharW= "
                        + "[" + sLastChar + "]"
                        + " / " + wLastChar
        );

        Log.e(TAG, "+ draw(): " + "dotSize/2= " + (dotSize / 2f));

        Log.e(TAG, "+ draw(): " + "left = " + left);
        Log.e(TAG, "+ draw(): " + "dotCenterX= " + centerX);

        // Draw highlight
        paint.setColor(blockColor);
        canvas.drawRect(x1, top, x2, bottom, paint);

        // Draw dot
        paint.setColor(dotColor);
        canvas.drawCircle(centerX, centerY, radius, paint);

        // Restore color
        paint.setColor(color);
    }
}
