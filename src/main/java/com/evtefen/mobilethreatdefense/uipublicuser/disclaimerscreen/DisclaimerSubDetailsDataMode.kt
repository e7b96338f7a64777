/*
 * One sub-entry: a nullable label and its nullable explanatory text.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.disclaimerscreen

data class DisclaimerSubDetailsDataMode(
    var subHeading: String? = null, var subDetail: String? = null
)
