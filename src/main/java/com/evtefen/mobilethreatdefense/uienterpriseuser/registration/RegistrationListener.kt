/*
 * Receives a registration reply, plus RequestView's error and request-submission callbacks.
 */
package com.evtefen.mobilethreatdefense.uienterpriseuser.registration

import app.network.RequestView
import org.json.JSONObject

interface RegistrationListener : RequestView {
    fun onRegistrationResponse(response: JSONObject?)
}
