/*
 * Draws a span's text with a filled dot centred under it, with separate colours for the dot and
 * the text. getSize widens spans that are narrower than the dot and stores the left offset in
 * mStartShim, which draw then reads. getSize must therefore run before draw for the shim to apply.
 * chooseHeight adds the dot's diameter to the line's bottom so the dot has room below the text.
 */
package co.pelvibex.PelviBex.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.LineHeightSpan
import android.text.style.ReplacementSpan
import android.util.TypedValue

class UnderDotSpan : ReplacementSpan, LineHeightSpan.WithDensity {

    /**
     * The dot's diameter, in pixels.
     */
    private val mDotSize: Float
    private val mDotColor: Int
    private val mTextColor: Int

    var mStartShim: Int = 0

    /**
     * Converts the default 5 dp to pixels using the display density.
     */
    constructor(context: Context, dotColor: Int, textColor: Int) : this(
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        DEFAULT_DOT_SIZE_IN_DP.toFloat(), context.resources.displayMetrics),
        dotColor,
        textColor
    )

    constructor(dotSize: Float, dotColor: Int, textColor: Int) {
        mDotSize = dotSize
        mDotColor = dotColor
        mTextColor = textColor
    }

    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val originalTextWidth = paint.measureText(text, start, end)
        // For example, text 3px wide with a 10px dot gives a shim of (10-3)/2 = 3.5, truncated to
        // 3, so the returned width is round(3+6) = 9.
        val requestedWidth = if (originalTextWidth < mDotSize) ((mDotSize - originalTextWidth) / 2).toInt() else 0
        mStartShim = requestedWidth
        return Math.round(originalTextWidth + (2 * requestedWidth))
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {

        if (TextUtils.isEmpty(text)) {
            return
        }

        val originalTextWidth = paint.measureText(text, start, end)

        paint.color = mDotColor

        canvas.save()
        // Moves right by the shim and up by the dot radius. The circle is centred on the middle of
        // the text at the line's bottom, so its centre ends up one radius above bottom.
        canvas.translate(mStartShim.toFloat(), -mDotSize / 2)
        canvas.drawCircle(x + originalTextWidth / 2, bottom.toFloat(), mDotSize / 2, paint)

        paint.color = mTextColor
        // Undoing only the upward shift leaves the text shifted right by the shim, which centres
        // it in the widened span.
        canvas.translate(0f, mDotSize / 2)
        canvas.drawText(text, start, end, x, y.toFloat(), paint)
        canvas.restore()
    }

    override fun chooseHeight(
        text: CharSequence,
        start: Int,
        end: Int,
        spanStartV: Int,
        v: Int,
        fontMetricsInt: Paint.FontMetricsInt,
        paint: TextPaint
    ) {
        val fm = paint.fontMetricsInt
        fontMetricsInt.top = fm.top
        fontMetricsInt.ascent = fm.ascent
        fontMetricsInt.descent = fm.descent
        fontMetricsInt.bottom = fm.bottom + mDotSize.toInt() //Add required space for the dot
        fontMetricsInt.leading = fm.leading
    }

    /**
     * This overload leaves the metrics unchanged, so the extra space for the dot applies only
     * where the TextPaint overload is called.
     */
    override fun chooseHeight(
        text: CharSequence,
        start: Int,
        end: Int,
        spanStartV: Int,
        v: Int,
        fontMetricsInt: Paint.FontMetricsInt
    ) {

    }

    companion object {

        private const val DEFAULT_DOT_SIZE_IN_DP = 5
    }

}
