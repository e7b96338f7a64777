/*
 * Contract the login screen and interactor use to drive validation, the login request and the
 * subscription-status step.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.login

import app.network.RequestView
import org.json.JSONObject

interface LoginPresenter:RequestView {
    fun validateAndLogin(data: LoginCredentials)
    fun onLoginResponse(response: JSONObject?)
    fun onSubscriptionStatus(status: String?, email: String?)
    fun submitLogin(data: LoginCredentials)
}
