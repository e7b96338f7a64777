/*
 * Callbacks the presenter uses to drive the login screen, on top of the request submission and
 * field errors that come from RequestView and FieldErrorView.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.login

import app.network.FieldErrorView
import app.network.RequestView
import com.evtefen.mobilethreatdefense.utils.InputField
import org.json.JSONException
import org.json.JSONObject

interface LoginView:RequestView, FieldErrorView {
    @Throws(JSONException::class)
    fun handleLoginResponse(response: JSONObject?)
    fun beginLogin()
    fun showFieldErrorRes(field: InputField, messageRes: Int)
    fun onLoginComplete()
}
