// Stand-in for a tooltip library (d.a.a.a.g, not identified; names as the app calls them): the
// library is not available here. A PopupWindow that shows the text in the given layout and text
// view, next to the anchor view. g.j is its builder.
package d.a.a.a

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

class g private constructor(private val builder: j) {

    /** Shows the tooltip on the anchor's side named by the gravity (TOP, BOTTOM, LEFT/START, else right). */
    fun P() {
        val anchor = requireNotNull(builder.anchor) { "No anchor view" }
        val content = if (builder.layoutId != 0) {
            LayoutInflater.from(builder.context).inflate(builder.layoutId, null)
        } else {
            TextView(builder.context)
        }
        val textView = if (builder.textViewId != 0) content.findViewById<TextView>(builder.textViewId) else content as TextView
        textView.text = builder.text
        builder.textColor?.let { textView.setTextColor(it) }
        content.setBackgroundColor(builder.backgroundColor)
        val window = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.isOutsideTouchable = builder.dismissOnOutsideTouch
        if (builder.dismissOnInsideTouch) content.setOnClickListener { window.dismiss() }
        if (builder.animated) window.animationStyle = android.R.style.Animation_Toast
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val width = content.measuredWidth
        val height = content.measuredHeight
        val margin = builder.margin.toInt()
        val location = IntArray(2)
        anchor.getLocationInWindow(location)
        val centerX = location[0] + (anchor.width - width) / 2
        val centerY = location[1] + (anchor.height - height) / 2
        val (x, y) = when (builder.gravity) {
            Gravity.TOP -> centerX to location[1] - height - margin
            Gravity.BOTTOM -> centerX to location[1] + anchor.height + margin
            Gravity.LEFT, Gravity.START -> location[0] - width - margin to centerY
            else -> location[0] + anchor.width + margin to centerY
        }
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y)
    }

    class j(internal val context: Context) {
        internal var anchor: View? = null
        internal var text: CharSequence? = null
        internal var gravity = Gravity.BOTTOM
        internal var dismissOnOutsideTouch = false
        internal var margin = 0f
        internal var animated = false
        internal var backgroundColor = Color.DKGRAY
        internal var layoutId = 0
        internal var textViewId = 0
        internal var textColor: Int? = null
        internal var dismissOnInsideTouch = false

        /** The view the tooltip points at. */
        fun B(anchorView: View): j = apply { anchor = anchorView }

        fun J(text: CharSequence): j = apply { this.text = text }

        /** The anchor's side, as a Gravity constant. */
        fun H(gravity: Int): j = apply { this.gravity = gravity }

        fun C(dismissOnOutsideTouch: Boolean): j = apply { this.dismissOnOutsideTouch = dismissOnOutsideTouch }

        /** The distance from the anchor, in pixels. */
        fun E(margin: Float): j = apply { this.margin = margin }

        fun I(animated: Boolean): j = apply { this.animated = animated }

        fun D(backgroundColor: Int): j = apply { this.backgroundColor = backgroundColor }

        /** The layout to inflate and the id of the TextView in it that shows the text. */
        fun G(layoutId: Int, textViewId: Int): j = apply {
            this.layoutId = layoutId
            this.textViewId = textViewId
        }

        fun K(textColor: Int): j = apply { this.textColor = textColor }

        fun L(dismissOnInsideTouch: Boolean): j = apply { this.dismissOnInsideTouch = dismissOnInsideTouch }

        fun F(): g = g(this)
    }
}
