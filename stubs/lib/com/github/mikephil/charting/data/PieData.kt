// Stand-in for MPAndroidChart's PieData (com.github.mikephil.charting): the chart library is not
// available here. The data set and the style of the value labels.
package com.github.mikephil.charting.data

import android.graphics.Color

class PieData(val dataSet: PieDataSet) {
    internal var textSizeSp = 12f
    internal var textColor = Color.BLACK

    fun setValueTextSize(size: Float) {
        textSizeSp = size
    }

    fun setValueTextColor(color: Int) {
        textColor = color
    }
}
