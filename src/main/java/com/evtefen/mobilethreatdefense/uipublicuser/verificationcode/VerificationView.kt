/*
 * Callbacks for the success of each verification request; errors reach the view through
 * RequestView's showError.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.verificationcode

import app.network.RequestView
import org.json.JSONObject

interface VerificationView : RequestView {
    fun onVerificationResult(json: JSONObject)
    fun onEmailVerified(json: JSONObject)
    fun onCodeVerified(response: JSONObject?)
}
