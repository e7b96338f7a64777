/*
 * Builds the enterprise login call as a POST JsonObjectRequest whose JSON body holds the device ID
 * under osUDID and the email. The request is queued through the presenter's submitRequest. Both
 * Volley outcomes come back to that same presenter: a reply through onLoginResponse and a failure
 * through showError.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.login

import app.network.VolleyManager
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

class LoginInteractor{
    fun sendLoginRequest(data: LoginCredentials, pres: LoginPresenter) {
        val requestBody = JSONObject()
        requestBody.put("osUDID", data.deviceId)
        requestBody.put("email", data.email)

        // The second URL and body are the ones passed to JsonObjectRequest.
        val loginRequest = LoginRequest("https://portal.vendor.example/appapi/v3/enterprise/login",requestBody, pres, Request.Method.POST, "https://portal.vendor.example/appapi/v3/enterprise/login", requestBody, LoginResponseListener(pres), ErrorListener(pres))
        // The retry policy is set before queuing, so it applies from the first attempt.
        loginRequest.setRetryPolicy(VolleyManager.createRetryPolicy(true))
        pres.submitRequest(loginRequest)
    }

    class LoginRequest(requestUrl: String, data: JSONObject, presenter: LoginPresenter, method: Int, url: String, body: JSONObject, responseListener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener): JsonObjectRequest(method, url, body, responseListener,errorListener)

    class LoginResponseListener(private val presenter: LoginPresenter) :
        Response.Listener<JSONObject> {
        /**
         * A null reply is passed on as it is; the presenter treats it as no success.
         */
        override fun onResponse(response: JSONObject?) {
            presenter.onLoginResponse(response)
        }
    }

    class ErrorListener(private val presenter: LoginPresenter) :
        Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            presenter.showError(error)
        }
    }
}
