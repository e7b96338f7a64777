/*
 * Declares the dashboard presenter contract. As a RequestView, it also accepts network requests
 * built by its collaborators for submission.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.dashboard

import app.network.RequestView
import com.evtefen.mobilethreatdefense.uipublicuser.login.LoginCredentials
import org.json.JSONObject

interface DashboardPresenter : RequestView {
  fun onVpnResult(enableAll: Boolean, fromVpn: Boolean)
  fun startVerification()
  fun onVerificationResult(type: String?, email: String?)
  fun handleResponse(response: JSONObject?)
  fun stopLoading()
  fun submitLogin(data: LoginCredentials)
}
