/*
 * Screen side of registration: shows a field error from a string resource and handles a successful
 * reply, whose parsing may throw JSONException.
 */
package com.evtefen.mobilethreatdefense.uienterpriseuser.registration

import app.network.FieldErrorView
import app.network.RequestView
import com.evtefen.mobilethreatdefense.utils.InputField
import org.json.JSONException
import org.json.JSONObject

interface RegistrationView : RequestView, FieldErrorView {
    fun showFieldError(field: InputField, messageId: Int)

    @Throws(JSONException::class)
    fun onRegistrationSuccess(response: JSONObject?)
}
