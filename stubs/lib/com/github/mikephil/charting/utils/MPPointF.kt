// Stand-in for MPAndroidChart's MPPointF (com.github.mikephil.charting): the chart library is not
// available here.
package com.github.mikephil.charting.utils

class MPPointF(@JvmField var x: Float, @JvmField var y: Float)
