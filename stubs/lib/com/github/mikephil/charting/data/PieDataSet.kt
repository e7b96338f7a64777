// Stand-in for MPAndroidChart's PieDataSet (com.github.mikephil.charting): the chart library is
// not available here. The slices and how PieChart draws them.
package com.github.mikephil.charting.data

import android.graphics.Color
import com.github.mikephil.charting.utils.MPPointF

class PieDataSet(entries: List<PieEntry>, label: String) {
    internal val entries = entries.toList()
    internal var colors = intArrayOf(Color.GRAY)
    internal var sliceSpaceDp = 0f
    internal var selectionShiftDp = 12f

    /** Where an entry's icon would sit; the stand-in's entries have no icons. */
    var iconsOffset = MPPointF(0f, 0f)

    /** The stand-in draws no icons. */
    fun setDrawIcons(enabled: Boolean) {
    }

    /** The gap between slices, in dp. */
    fun setSliceSpace(spaceDp: Float) {
        sliceSpaceDp = spaceDp
    }

    /** How far a highlighted slice moves out, in dp; the pie leaves that much room. */
    fun setSelectionShift(shiftDp: Float) {
        selectionShiftDp = shiftDp
    }

    /** The slices take these colours in turn. */
    fun setColors(vararg colors: Int) {
        this.colors = colors
    }
}
