/*
 * Lists one section's sub-entries, each as a sub-heading and a text, both in the regular font. A
 * null list counts as empty, so onBindViewHolder is never called for it. Rows are inflated from
 * the sub-detail item layout and are not attached to the parent.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.disclaimerscreen

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evtefen.mobilethreatdefense.R

class DisclaimerSubDetailAdapter(
    private val items: ArrayList<DisclaimerSubDetailsDataMode>?,
    private val context: Context
) : RecyclerView.Adapter<DisclaimerSubDetailViewHolder>() {
    override fun getItemCount(): Int {
        // For example, a section built without detail gives null here, so the count is 0 and the
        // inner list stays empty.
        return items?.size ?: 0
    }

    override fun onBindViewHolder(holder: DisclaimerSubDetailViewHolder, position: Int) {
        // The null check lets the nullable list be indexed; with a count of zero it is not reached
        // for a null list anyway.
        if (items != null) {
            val productSansRegular =
                Typeface.createFromAsset(context.assets, "fonts/proximanovaregular.ttf")
            holder.tvSubHeader.typeface = productSansRegular
            holder.tvSubText.typeface = productSansRegular
            holder.tvSubHeader.text = items[position].subHeading
            holder.tvSubText.text = items[position].subDetail
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): DisclaimerSubDetailViewHolder {
        return DisclaimerSubDetailViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.discalimer_sub_detail_list_item,
                parent,
                false
            )
        )
    }

}
