/*
 * Holds the inner sub-entry list and the heading view, looked up once for each inflated section
 * row.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.disclaimerscreen

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.ids.ViewIds

class DisclaimerSectionViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {
    val rvSubDetails: RecyclerView = view.findViewById(ViewIds.sub_details_list)
    val tvHeader: TextView = view.findViewById(ViewIds.details_header)
}
