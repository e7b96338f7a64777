/*
 * Shows a pie chart of three fixed slices on the reports screen, built from hard-coded values.
 */
package com.evtefen.mobilethreatdefense.uienterpriseuser.reports

import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.utils.ColorTemplate
import com.github.mikephil.charting.utils.MPPointF
import com.evtefen.mobilethreatdefense.R
import kotlinx.android.synthetic.main.activity_reports.*

class ReportsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reports)

        // The values 35, 40 and 25 sum to 100, so each slice's share of the circle equals its
        // value: 35%, 40% and 25%.
        val pieEntries: MutableList<PieEntry> = mutableListOf()
        pieEntries.add(PieEntry(35f))
        pieEntries.add(PieEntry(40f))
        pieEntries.add(PieEntry(25f))
        val pieDataSet= PieDataSet(pieEntries,"")
        // Slices are drawn with a 3-unit gap, a highlighted slice shifts out by 5, and icons are
        // not drawn.
        pieDataSet.apply {
            setDrawIcons(false)
            setSliceSpace(3f)
            iconsOffset = MPPointF(0f, 40f)
            setSelectionShift(5f)
            setColors(*ColorTemplate.a)
        }
        val pieData=PieData(pieDataSet)
        pieData.setValueTextSize(11f)
        pieData.setValueTextColor(Color.WHITE)
        pieChart.data=pieData
        // Removes the default description text. highlightValues(null) clears any selection before
        // the chart redraws and animates both axes over 5000 ms.
        pieChart.description=null
        pieChart.highlightValues(null)
        pieChart.invalidate()
        pieChart.animateXY(5000,5000)
    }

}
