// Stand-in for MPAndroidChart's PieChart (com.github.mikephil.charting): the chart renderer is not
// available here. A plain view that draws the slices it is given as arcs, with their values.
package com.github.mikephil.charting.charts

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.data.PieData
import java.text.DecimalFormat
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Slices fill the whole disc and no legend is drawn, unlike MPAndroidChart's PieChart, which by
 * default leaves a hole in the centre and draws a legend.
 */
class PieChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var data: PieData? = null
        set(value) {
            field = value
            invalidate()
        }

    /** Drawn at the bottom right when set. */
    var description: String? = null

    private var highlighted: Array<Int>? = null
    private var phaseX = 1f
    private var phaseY = 1f
    private val slicePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val oval = RectF()
    private val format = DecimalFormat("0.#")

    /** The slices at these indices are drawn moved out by the selection shift; null clears them. */
    fun highlightValues(indices: Array<Int>?) {
        highlighted = indices
        invalidate()
    }

    /** The slices sweep round over durationMillisX and grow outwards over durationMillisY. */
    fun animateXY(durationMillisX: Int, durationMillisY: Int) {
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMillisX.toLong()
            addUpdateListener { phaseX = it.animatedValue as Float; invalidate() }
        }.start()
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMillisY.toLong()
            addUpdateListener { phaseY = it.animatedValue as Float; invalidate() }
        }.start()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With no data this stub draws nothing, while MPAndroidChart's PieChart shows its no-data
        // text.
        val pieData = data ?: return
        val set = pieData.dataSet
        val total = set.entries.sumOf { it.value.toDouble() }.toFloat()
        val density = resources.displayMetrics.density
        val shift = set.selectionShiftDp * density
        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom
        val radius = (min(contentWidth, contentHeight) / 2f - shift) * phaseY
        if (total <= 0f || radius <= 0f) return
        val centerX = paddingLeft + contentWidth / 2f
        val centerY = paddingTop + contentHeight / 2f
        // The slice space is a width at the rim, turned here into degrees.
        val gap = Math.toDegrees((set.sliceSpaceDp * density / radius).toDouble()).toFloat()
        textPaint.color = pieData.textColor
        textPaint.textSize = pieData.textSizeSp * resources.displayMetrics.scaledDensity
        var angle = 270f
        set.entries.forEachIndexed { index, entry ->
            val sweep = entry.value / total * 360f * phaseX
            val middle = Math.toRadians((angle + sweep / 2f).toDouble())
            val out = if (highlighted?.contains(index) == true) shift else 0f
            val x = centerX + (cos(middle) * out).toFloat()
            val y = centerY + (sin(middle) * out).toFloat()
            oval.set(x - radius, y - radius, x + radius, y + radius)
            slicePaint.color = set.colors[index % set.colors.size]
            canvas.drawArc(oval, angle + min(gap, sweep) / 2f, sweep - min(gap, sweep), true, slicePaint)
            canvas.drawText(
                format.format(entry.value),
                x + (cos(middle) * radius * 0.65f).toFloat(),
                y + (sin(middle) * radius * 0.65f).toFloat() + textPaint.textSize / 3f,
                textPaint
            )
            angle += sweep
        }
        description?.let {
            textPaint.textAlign = Paint.Align.RIGHT
            canvas.drawText(it, (width - paddingRight).toFloat(), (height - paddingBottom).toFloat(), textPaint)
            textPaint.textAlign = Paint.Align.CENTER
        }
    }
}
