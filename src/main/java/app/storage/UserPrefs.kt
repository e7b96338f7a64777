/*
 * Keeps account, token and enterprise-registration settings in a private SharedPreferences file,
 * reached through the companion object accessor. Each value has a private key string with its own
 * getter, and each get/set pair opens the file by getFileName() and uses that key, so changing a
 * key string leaves values stored under the old one unreadable. Setters commit synchronously,
 * clearPrefs applies asynchronously, and clearPreferenceFile works on a different file. Several
 * getters supply a non-null default for a missing key, so an unset value cannot be told apart from
 * one stored equal to that default.
 */
package app.storage

import android.annotation.SuppressLint
import android.content.Context

class UserPrefs {

    companion object accessor {

        /**
         * Identical to SecurityPrefs.fileName, so both classes read and write one file and their
         * key strings must not collide.
         */
        private val fileName : String = "com.ijura.mobilethreatdefense.FilesInfo"

        fun getFileName() : String  {

            return fileName

        }

        private val accountToken : String = "User Ijura Token"

        fun getAccountTokenKey() : String {
            return accountToken
        }

        private val twilioToken : String = "User Twillio Token"

        fun getTwilioTokenKey() : String {
            return twilioToken
        }

        private val emailToken : String = "User Email Token"

        fun getEmailTokenKey() : String {
            return emailToken
        }

        private val apiKey : String = "API Key"

        fun getApiKeyKey() : String {
            return apiKey
        }

        private val userType : String = "User Type"

        fun getUserTypeKey() : String {
            return userType
        }

        private val enterpriseUserEmail : String = "Enterprise User Email"

        fun getEnterpriseUserEmailKey() : String {
            return enterpriseUserEmail
        }

        private val enterpriseProfileType: String = "Enterprise User Profile Type"

        fun getEnterpriseProfileTypeKey() : String {
            return enterpriseProfileType
        }

        private val enterpriseSubProfileType: String = "Enterprise User Sub Profile Type"

        fun getEnterpriseSubProfileTypeKey() : String {
            return enterpriseSubProfileType
        }

        /**
         * Holds a boolean, unlike the string keys around it; reading it with getString would throw
         * ClassCastException, so writers and readers must keep the type.
         */
        private val enterpriseInfoSubmitted : String = "Enterprise User Info Submitted"

        fun getEnterpriseInfoSubmittedKey() : String {
            return enterpriseInfoSubmitted
        }

        private val enterpriseSubscriptionCode : String = "Enterprise Subscription Code"

        fun getEnterpriseSubscriptionCodeKey() : String {
            return enterpriseSubscriptionCode
        }

        private val networkCoverage : String = "User Network Coverage"

        fun getNetworkCoverageKey() : String {
            return networkCoverage
        }

        private val registrationType : String = "Registration Type"

        fun getRegistrationTypeKey() : String {
            return registrationType
        }

        private val subscriptionStatus : String = "Subscription Status"

        fun getSubscriptionStatusKey() : String {
            return subscriptionStatus
        }

        /**
         * Also boolean-valued; setFirstTime and isFirstTime are the pair that use it.
         */
        private val firstTime : String = "First Time"

        fun getFirstTimeKey() : String {
            return firstTime
        }

        /**
         * Because the file is shared, this also wipes every key SecurityPrefs stores; apply()
         * returns before the disk write finishes.
         */
        fun clearPrefs(context: Context) {
            val sharedPref = context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE)

            with (sharedPref.edit()) {
                clear()
                apply()
            }
        }

        /**
         * A null context throws NullPointerException through !!; clears the file named
         * PREFERENCE_FILE rather than getFileName(), and commits synchronously.
         */
        fun clearPreferenceFile(context: Context?) {

            with (context!!.getSharedPreferences("PREFERENCE_FILE", Context.MODE_PRIVATE).edit()) {

                clear()
                commit()

            }

        }

        /**
         * A missing key yields "closed"; since putString with null removes the key,
         * setRegistrationType(context, null) also makes this read "closed".
         */
        fun getRegistrationType(context: Context) : String? {
            return context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE)
                .getString(getRegistrationTypeKey(), "closed")
        }

        /**
         * Returns null until setAccountToken stores a non-null value, and again after clearPrefs.
         */
        fun getAccountToken(context: Context) : String? {
            return context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE)
                .getString(getAccountTokenKey(), null)
        }

        /**
         * A null context gives null instead of throwing, as do getUserType and getNetworkCoverage.
         */
        fun getTwilioToken(context: Context?) : String? {

            return context?.getSharedPreferences(getFileName(), Context.MODE_PRIVATE)
                ?.getString(getTwilioTokenKey(), null)

        }

        fun getUserType(context: Context?) : String? {
            return context?.getSharedPreferences(getFileName(), Context.MODE_PRIVATE)
                ?.getString(getUserTypeKey(), null)
        }

        /**
         * apiKey is non-null here, so this setter never removes the key; commit() blocks until
         * written and its result is not checked.
         */
        @SuppressLint("ApplySharedPref")
        fun setApiKey(context: Context, apiKey: String) {
            with (context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE).edit()) {
                putString(getApiKeyKey(), apiKey).commit()
            }
        }

        /**
         * A null emailToken removes the key, after which getEmailToken returns null.
         */
        @SuppressLint("ApplySharedPref")
        fun setEmailToken(context: Context, emailToken: String?) {
            with (context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE).edit()) {
                putString(getEmailTokenKey(), emailToken).commit()
            }
        }

        @SuppressLint("ApplySharedPref")
        fun setEnterpriseSubscriptionCode(context: Context, enterpriseSubscriptionCode: String?) {
            with (context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE).edit()) {
                putString(getEnterpriseSubscriptionCodeKey(), enterpriseSubscriptionCode).commit()
            }
        }

        @SuppressLint("ApplySharedPref")
        fun setEnterpriseUserEmail(context: Context, enterpriseUserEmail: String?) {
            with (context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE).edit()) {
                putString(getEnterpriseUserEmailKey(), enterpriseUserEmail).commit()
            }
        }

        /**
         * isEnterpriseInfoSubmitted reads this back with false when the key is absent.
         */
        @SuppressLint("ApplySharedPref")
        fun setEnterpriseInfoSubmitted(context: Context, enterpriseInfoSubmitted: Boolean) {
            with (context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE).edit()) {
                putBoolean(getEnterpriseInfoSubmittedKey(), enterpriseInfoSubmitted).commit()
            }
        }

        @SuppressLint("ApplySharedPref")
        fun setEnterpriseProfileType(context: Context, enterpriseProfileType: String?) {
            with (context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE).edit()) {
                putString(getEnterpriseProfileTypeKey(), enterpriseProfileType).commit()
            }
        }

        @SuppressLint("ApplySharedPref")
        fun setEnterpriseSubProfileType(context: Context, enterpriseSubProfileType: String?) {
            with (context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE).edit()) {
                putString(getEnterpriseSubProfileTypeKey(), enterpriseSubProfileType).commit()
            }
        }

        /**
         * A fresh file reads false from isFirstTime, so the flag is true only after this is called
         * with true.
         */
        fun setFirstTime(context: Context, firstTime: Boolean) {
            with (context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE).edit()) {
                putBoolean(getFirstTimeKey(), firstTime).commit()
            }
        }

        /**
         * A null value removes the key, so getNetworkCoverage falls back to "always_on".
         */
        @SuppressLint("ApplySharedPref")
        fun setNetworkCoverage(context: Context, networkCoverage: String?) {

            with (context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE).edit()) {

                putString(getNetworkCoverageKey(), networkCoverage).commit()

            }

        }

        @SuppressLint("ApplySharedPref")
        fun setRegistrationType(context: Context, registrationType: String?) {

            with (context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE).edit()) {

                putString(getRegistrationTypeKey(), registrationType).commit()

            }

        }

        /**
         * Commits synchronously; a null status removes the key.
         */
        fun setSubscriptionStatus(context: Context, subscriptionStatus: String?) {
            with (context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE).edit()) {
                putString(getSubscriptionStatusKey(), subscriptionStatus).commit()
            }

        }

        /**
         * Null removes the stored token, making getAccountToken return null.
         */
        @SuppressLint("ApplySharedPref")
        fun setAccountToken(context: Context, accountToken: String?) {

            with (context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE).edit()) {

                putString(getAccountTokenKey(), accountToken).commit()

            }

        }

        @SuppressLint("ApplySharedPref")
        fun setTwilioToken(context: Context, twilioToken: String?) {

            with (context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE).edit()) {

                putString(getTwilioTokenKey(), twilioToken).commit()

            }

        }

        @SuppressLint("ApplySharedPref")
        fun setUserType(context: Context, userType: String?) {

            with (context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE).edit()) {

                putString(getUserTypeKey(), userType).commit()

            }

        }

        /**
         * Null until setApiKey has run, or after either clear call on this file.
         */
        fun getApiKey(context: Context) : String? {
            return context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE)
                .getString(getApiKeyKey(), null)
        }

        fun getEmailToken(context: Context) : String? {
            return context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE)
                .getString(getEmailTokenKey(), null)
        }

        /**
         * A missing key reads as the string "0", not null, so callers get a non-null value even
         * before any code is stored.
         */
        fun getEnterpriseSubscriptionCode(context: Context) : String? {

            return context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE)
                .getString(getEnterpriseSubscriptionCodeKey(), "0")

        }

        fun getEnterpriseUserEmail(context: Context) : String? {
            return context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE)
                .getString(getEnterpriseUserEmailKey(), null)
        }

        /**
         * Returns a plain Boolean; absence and an explicit false look the same.
         */
        fun isEnterpriseInfoSubmitted(context: Context) : Boolean {

            return context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE)
                .getBoolean(getEnterpriseInfoSubmittedKey(), false)

        }

        /**
         * Missing key reads as "both", including after a null was written.
         */
        fun getEnterpriseProfileType(context: Context) : String? {

            return context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE)
                .getString(getEnterpriseProfileTypeKey(), "both")

        }

        /**
         * Missing key reads as "byod", including after a null was written.
         */
        fun getEnterpriseSubProfileType(context: Context) : String? {

            return context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE)
                .getString(getEnterpriseSubProfileTypeKey(), "byod")

        }

        /**
         * Declared nullable but never null: getBoolean returns false for a missing key.
         */
        fun isFirstTime(context: Context) : Boolean? {

            return context.getSharedPreferences(getFileName(), Context.MODE_PRIVATE)
                .getBoolean(getFirstTimeKey(), false)

        }

        /**
         * Null context gives null; otherwise a missing key reads as "always_on".
         */
        fun getNetworkCoverage(context: Context?) : String? {
            return context?.getSharedPreferences(getFileName(), Context.MODE_PRIVATE)
                ?.getString(getNetworkCoverageKey(), "always_on")
        }

    }

}
