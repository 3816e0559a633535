/*
 * Draws a two-mode diagnosis ring: while checking, a green arc shows progress; in result mode, the
 * same arc shows a score. Both modes share one layout of four horizontal signal lines, an outer
 * thin ring, the arc and a filled inner disc, differing only in fixed dp positions and radii.
 * Every setter stores a clamped value and calls invalidate so onDraw repaints with the current
 * mode.
 */
package com.telvator.sdhzzs.ratio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class DiagnosisRingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * One Paint is shared by all helpers, so each helper sets every attribute it relies on before
     * drawing.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var mode: Mode = Mode.CHECKING
    private var checkingProgress = 0f
    /**
     * Fraction of a full turn; the default draws a 331.2-degree arc until setResultScore is
     * called.
     */
    private var resultScore = 0.92f

    fun displayMode(mode: Mode) {
        this.mode = mode
        invalidate()
    }

    fun setCheckingProgress(progress: Float) {
        // Out-of-range input is clamped: 1.3 draws a full circle and -0.2 draws nothing.
        checkingProgress = progress.coerceIn(0f, 1f)
        invalidate()
    }

    fun setResultScore(score: Int) {
        // A score of 75 becomes 0.75 and sweeps 270 degrees; 150 is capped at 100 for a full ring.
        resultScore = score.coerceIn(0, 100) / 100f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (mode == Mode.CHECKING) {
            drawChecking(canvas)
        } else {
            drawResult(canvas)
        }
    }

    /**
     * Vertical positions are fixed dp offsets from the top, not derived from the view height, so
     * only the horizontal centre follows the view size.
     */
    private fun drawChecking(canvas: Canvas) {
        val cx = width / 2f
        val centerY = dp(220f)

        // Inner line ends sit 61dp either side of the centre, leaving a gap around the ring.
        drawSignalLines(canvas, topY = dp(130f), bottomY = dp(326f), leftStart = dp(80f), leftEnd = cx - dp(61f), rightStart = cx + dp(61f), rightEnd = width - dp(76f))
        drawCircleStroke(canvas, cx, centerY, dp(89f), dp(1f), "#244B54")
        drawArc(canvas, cx, centerY, dp(77f), dp(7f), checkingProgress * 360f)
        // Drawn last, but with radius 53dp it stays inside the arc stroke, which spans about 73.5
        // to 80.5dp.
        drawCircleFill(canvas, cx, centerY, dp(53f), "#183845")
    }

    private fun drawResult(canvas: Canvas) {
        val cx = width / 2f
        // Result layout sits slightly higher with a larger ring than the checking layout.
        val centerY = dp(212f)

        drawSignalLines(canvas, topY = dp(125f), bottomY = dp(304f), leftStart = dp(86f), leftEnd = cx - dp(61f), rightStart = cx + dp(61f), rightEnd = width - dp(82f))
        drawCircleStroke(canvas, cx, centerY, dp(97f), dp(1f), "#244B54")
        drawArc(canvas, cx, centerY, dp(85f), dp(7f), resultScore * 360f)
        drawCircleFill(canvas, cx, centerY, dp(58f), "#183845")
    }

    private fun drawSignalLines(
        canvas: Canvas,
        topY: Float,
        bottomY: Float,
        leftStart: Float,
        leftEnd: Float,
        rightStart: Float,
        rightEnd: Float
    ) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(1f)
        paint.strokeCap = Paint.Cap.BUTT
        paint.color = Color.parseColor("#2A5A5C")
        // Two lines above and two below the ring, each pair split left and right of the centre.
        canvas.drawLine(leftStart, topY, leftEnd, topY, paint)
        canvas.drawLine(rightStart, topY, rightEnd, topY, paint)
        canvas.drawLine(leftStart, bottomY, leftEnd, bottomY, paint)
        canvas.drawLine(rightStart, bottomY, rightEnd, bottomY, paint)
    }

    private fun drawCircleStroke(canvas: Canvas, cx: Float, cy: Float, radius: Float, width: Float, color: String) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = width
        paint.strokeCap = Paint.Cap.BUTT
        paint.color = Color.parseColor(color)
        canvas.drawCircle(cx, cy, radius, paint)
    }

    private fun drawArc(canvas: Canvas, cx: Float, cy: Float, radius: Float, width: Float, sweepAngle: Float) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = width
        paint.strokeCap = Paint.Cap.BUTT
        paint.color = Color.parseColor("#7CFF4F")
        val rect = RectF(cx - radius, cy - radius, cx + radius, cy + radius)
        // Starting at -90 degrees puts zero at the top, and a positive sweep runs clockwise;
        // useCenter false draws an open arc, not a wedge.
        canvas.drawArc(rect, -90f, sweepAngle, false, paint)
    }

    private fun drawCircleFill(canvas: Canvas, cx: Float, cy: Float, radius: Float, color: String) {
        paint.style = Paint.Style.FILL
        paint.color = Color.parseColor(color)
        canvas.drawCircle(cx, cy, radius, paint)
    }

    private fun dp(value: Float): Float {
        // Scales by screen density: 10dp on a density-3 screen is 30 pixels.
        return value * resources.displayMetrics.density
    }

    enum class Mode {
        CHECKING,
        RESULT
    }
}
