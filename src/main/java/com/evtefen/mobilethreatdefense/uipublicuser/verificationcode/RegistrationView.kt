/*
 * Callbacks a registration screen implements besides request and field-error handling: show a
 * message, report an update to an input field with an index, and take loaded JSON.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.verificationcode

import app.network.FieldErrorView
import app.network.RequestView
import com.evtefen.mobilethreatdefense.utils.InputField
import org.json.JSONObject

interface RegistrationView : RequestView, FieldErrorView {

    fun showMessage(message: String)
    fun onFieldUpdate(field: InputField, index: Int)
    fun onDataLoaded(json: JSONObject)

}
