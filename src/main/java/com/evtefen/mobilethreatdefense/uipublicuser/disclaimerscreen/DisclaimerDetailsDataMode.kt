/*
 * One section: a nullable heading and a nullable list of sub-entries.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.disclaimerscreen

data class DisclaimerDetailsDataMode(
    var heading: String? = null,
    var detail: ArrayList<DisclaimerSubDetailsDataMode>? = null
)
