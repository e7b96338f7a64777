/*
 * Builds the selectable countries as a map from a display label, such as "India (+91)", to its
 * Country. Each call creates a new HashMap with three entries, so callers can change it freely.
 * HashMap does not keep insertion order, so listing its keys does not follow the order in which
 * they are added.
 */
package com.evtefen.mobilethreatdefense.utils

import com.evtefen.mobilethreatdefense.R

class CountryCodes {
    companion object {
        fun getCountryCodes(): HashMap<String, Country> {
            val countryCodeList = HashMap<String, Country>()

            countryCodeList.put(
                "India (+91)", Country(
                    "+91",
                    "IN",
                    R.drawable.ic_india_flag,
                    R.drawable.ic_india_flag_sw_600
                )
            )
            countryCodeList.put(
                "United Kingdom (+44)", Country(
                    "+44",
                    "UK",
                    R.drawable.ic_uk_flag,
                    R.drawable.ic_uk_flag_sw_600
                )
            )
            countryCodeList.put(
                "United States Of America (+1)", Country(
                    "+1",
                    "USA",
                    R.drawable.ic_us_flag,
                    R.drawable.ic_us_flag_sw_600
                )
            )
            return countryCodeList
        }
    }
}
