/*
 * Holds one country's dialing prefix, country code and two drawable resource ids, all of them
 * nullable.
 */
package com.evtefen.mobilethreatdefense.utils

data class Country(val countryCode: String? = null,
                               val countryIso: String? = null,
                               val phoneIcon: Int? = null,
                               val tabIcon: Int? = null)
