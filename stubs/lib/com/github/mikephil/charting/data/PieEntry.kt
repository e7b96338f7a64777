// Stand-in for MPAndroidChart's PieEntry (com.github.mikephil.charting): the chart library is not
// available here. One slice's value.
package com.github.mikephil.charting.data

class PieEntry(val value: Float)
