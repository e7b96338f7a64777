// Stand-in for MPAndroidChart's ColorTemplate (com.github.mikephil.charting): the chart library is
// not available here. `a` keeps the name the app calls it by.
package com.github.mikephil.charting.utils

import android.graphics.Color

object ColorTemplate {
    @JvmField
    val a = intArrayOf(
        Color.rgb(33, 150, 243),
        Color.rgb(255, 152, 0),
        Color.rgb(76, 175, 80),
        Color.rgb(233, 30, 99),
        Color.rgb(121, 85, 72)
    )
}
