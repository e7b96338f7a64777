/*
 * Reads what a screen shows a person and saves a picture of it. show gathers the visible texts,
 * prints them under the given name, writes a PNG into the screens directory and returns the same
 * list for assertions.
 */
package com.evtefen.mobilethreatdefense

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File

/** What a screen shows a person: its visible texts, and a PNG of it. */
object Screen {

    fun texts(activity: Activity): List<String> {
        val found = ArrayList<String>()
        fun walk(view: View) {
            // An invisible or gone view ends the walk for its whole subtree, so labels hidden
            // inside it are never collected.
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) found.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return found
    }

    fun png(activity: Activity, file: File) {
        val root = activity.window.decorView
        // Lays the window out at a fixed 1080 by 1920 size before drawing, so every picture has
        // the bitmap's dimensions.
        root.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        )
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Prints the texts and writes <screens.dir>/<name>.png. */
    fun show(activity: Activity, name: String): List<String> {
        val texts = texts(activity)
        println("== $name: ${activity.javaClass.simpleName}")
        texts.forEach { println("  $it") }
        // The directory comes from the screens.dir system property, or target/screens when that is
        // unset.
        png(activity, File(System.getProperty("screens.dir", "target/screens"), "$name.png"))
        return texts
    }
}
