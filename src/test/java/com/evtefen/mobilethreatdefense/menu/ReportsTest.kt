/*
 * Renders the reports screen's pie chart into an offscreen bitmap and counts the pixels that
 * exactly match each entry of ColorTemplate.a. Slice shares are ratios of those counts, so the
 * chart's size and unmatched pixels such as labels and blended edges drop out.
 */
package com.evtefen.mobilethreatdefense.menu

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.evtefen.mobilethreatdefense.R
import com.evtefen.mobilethreatdefense.Screen
import com.evtefen.mobilethreatdefense.TestDevice
import com.evtefen.mobilethreatdefense.uienterpriseuser.reports.ReportsActivity
import com.github.mikephil.charting.utils.ColorTemplate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The reports screen: a pie chart of its three fixed slices. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReportsTest {

    @Test
    fun drawsThreeSlices() {
        TestDevice.prepare()
        val screen = Robolectric.buildActivity(ReportsActivity::class.java).setup().get()
        // Runs main-thread posts delayed up to six seconds before the chart is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        Screen.show(screen, "reports")

        val chart = screen.findViewById<View>(R.id.pieChart)
        // Bitmap.createBitmap throws on a zero width or height, so the chart must already be laid
        // out.
        val bitmap = Bitmap.createBitmap(chart.width, chart.height, Bitmap.Config.ARGB_8888)
        chart.draw(Canvas(bitmap))
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val counts = ColorTemplate.a.map { color -> pixels.count { it == color } }
        // Counts of 3500, 4000 and 2500 give shares of 0.35, 0.40 and 0.25.
        val slices = counts.take(3).sum().toFloat()
        // 35, 40 and 25 of 100, in the first three colours; no fourth slice.
        assertEquals(0.35f, counts[0] / slices, 0.02f)
        assertEquals(0.40f, counts[1] / slices, 0.02f)
        assertEquals(0.25f, counts[2] / slices, 0.02f)
        // ColorTemplate.a needs at least five entries here.
        assertEquals(0, counts[3] + counts[4])
    }
}
