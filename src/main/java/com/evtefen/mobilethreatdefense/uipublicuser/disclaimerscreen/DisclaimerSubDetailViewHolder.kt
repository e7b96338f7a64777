/*
 * Caches the sub-heading and text views of one inflated sub-entry row, so rebinding does not look
 * them up again.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.disclaimerscreen

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.ids.ViewIds

class DisclaimerSubDetailViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {
    val tvSubHeader: TextView = view.findViewById(ViewIds.sub_details_header)
    val tvSubText: TextView = view.findViewById(ViewIds.sub_details_text)

}
