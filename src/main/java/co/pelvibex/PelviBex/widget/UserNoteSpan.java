package co.pelvibex.PelviBex.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.style.ReplacementSpan;

import com.zenronex.library.util.DisplayUtil;

/**
 * Draws its own text, then either the icon or a translucent block with a dot. The public start and
 * end hold the note's range as given to the constructor.
 */
public class UserNoteSpan extends ReplacementSpan {

    String TAG = UserNoteSpan.class.getSimpleName();

    public static final String TYPE_HIGHLIGHT = "HIGHLIGHT";
    public static final String TYPE_MEMO = "MEMO";

    private final int dotColor;
    private final int bgColor;
    private final int dotSize;

    private String type = TYPE_HIGHLIGHT;
    private Drawable mIcon;
    private Bundle userNote = null;
    public int start;
    public int end;

    public UserNoteSpan(String type, int start, int end) {
        this.dotColor = 0xFFFF0000;
        this.bgColor = 0x50FF0000;
        this.dotSize = DisplayUtil.DpToPx(5);

        this.type = type;
        this.start = start;
        this.end = end;
    }

    public UserNoteSpan(String type, int start, int end, Drawable icon) {
        this(type, start, end);
        this.mIcon = icon;
    }

    public void setUserNote(Bundle userNote) {
        this.userNote = userNote;
    }

    public Bundle getUserNote() {
        return userNote;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Leaves fm untouched, so the line keeps the surrounding text's height; the width is the
        // plain text width even when an icon is drawn.
        return (int) paint.measureText(text, start, end);
    }

    /**
     * Draws the text and then either the icon or, without an icon, a highlight block
     * with a dot under the last character of the span.
     *
     * @param canvas   the canvas
     * @param text     the text to draw
     * @param start    the start of the range of text
     * @param end      the end of the range of text
     * @param x        the edge of the replacement closest to the leading margin
     * @param top      the top of the line
     * @param y        the baseline of the text containing the replacement
     * @param bottom   the bottom of the line
     * @param paint    the work paint
     */
    @Override
    public void draw(Canvas canvas, CharSequence text,
                     int start, int end,
                     float x,
                     int top, int y, int bottom, Paint paint) {
        // The text is drawn first, so the translucent block is laid over it and tints it.
        canvas.drawText(text, start, end, x, y, paint);

        if (mIcon == null) {
            int color = paint.getColor();

            float wLine = paint.measureText(text, start, end);
            float wLastChar = paint.measureText(text, end - 1, end);

            float x1 = x;
            float x2 = x1 +  wLine;

            float centerX = x2 - wLastChar/2;
            float centerY = (float) y + paint.getFontMetricsInt().bottom - dotSize / 2f;
            float radius = dotSize / 2f;

            // Draw highlight
            paint.setColor(bgColor);
            // The block reaches down to baseline plus font bottom rather than to bottom, so extra
            // line spacing below stays unfilled.
            canvas.drawRect(x1, top, x2, y + paint.getFontMetricsInt().bottom, paint);

            // Draw dot at last characters.
            if (this.end == end) {
                paint.setColor(dotColor);
                canvas.drawCircle(centerX, centerY, radius, paint);
            }

            // Restore color
            paint.setColor(color);
        } else {
            int l =  (int) x;
            // The icon's top edge sits on the baseline, so it hangs below the text at its
            // intrinsic size.
            int t =  y;
            int r = l + mIcon.getIntrinsicWidth();
            int b =  t + mIcon.getIntrinsicHeight();
            mIcon.setBounds(l, t, r, b);
            mIcon.draw(canvas);
        }
    }
}
