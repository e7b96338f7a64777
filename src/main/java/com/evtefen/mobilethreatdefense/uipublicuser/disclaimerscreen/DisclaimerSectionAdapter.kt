/*
 * Binds each section to a row that has a bold heading and its own inner vertical list of
 * sub-entries. Every bind creates a new layout manager and a new DisclaimerSubDetailAdapter over
 * that section's detail list. A recycled row therefore never keeps the previous section's entries.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.disclaimerscreen

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evtefen.mobilethreatdefense.R

class DisclaimerSectionAdapter(
    private val items: ArrayList<DisclaimerDetailsDataMode>,
    private val context: Context
) : RecyclerView.Adapter<DisclaimerSectionViewHolder>() {
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: DisclaimerSectionViewHolder, position: Int) {
        // The font file is read from assets again on every bind; no typeface is cached between
        // rows.
        val productSansBold = Typeface.createFromAsset(context.assets, "fonts/proximanovabold.ttf")
        holder.rvSubDetails.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // detail may be null; in that case the inner adapter reports zero items, so the section
        // shows only its heading.
        holder.rvSubDetails.adapter = DisclaimerSubDetailAdapter(items[position].detail, context)
        holder.tvHeader.typeface = productSansBold
        holder.tvHeader.text = items[position].heading

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DisclaimerSectionViewHolder {
        return DisclaimerSectionViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.discalimer_detail_list_item,
                parent,
                false
            )
        )
    }
}
