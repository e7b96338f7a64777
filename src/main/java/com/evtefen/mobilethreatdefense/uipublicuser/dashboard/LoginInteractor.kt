/*
 * Builds a JSON POST body with the device id and email. It then hands the request to the
 * presenter's submitRequest instead of sending it directly.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.dashboard

import app.network.VolleyManager
import com.android.volley.Request
import com.evtefen.mobilethreatdefense.uipublicuser.login.LoginCredentials
import org.json.JSONObject

class LoginInteractor {

  fun login(data: LoginCredentials, pres: DashboardPresenter) {
    val loginUrl = "https://portal.example/appapi/v3/enterprise/login"
    val jsonRequest = JSONObject()
    jsonRequest.put("osUDID", data.deviceId)
    jsonRequest.put("email", data.email)

    // The URL and body are passed twice, and only the second pair reaches JsonObjectRequest. Both
    // listeners report back to the same presenter.
    val loginRequest =
        LoginRequest(
            loginUrl,
            jsonRequest,
            pres,
            Request.Method.POST,
            loginUrl,
            jsonRequest,
            LoginSuccessListener(pres),
            LoginErrorListener(pres)
        )
    // The retry policy is replaced before submission.
    loginRequest.retryPolicy = VolleyManager.createRetryPolicy(true)
    pres.submitRequest(loginRequest)
  }
}
