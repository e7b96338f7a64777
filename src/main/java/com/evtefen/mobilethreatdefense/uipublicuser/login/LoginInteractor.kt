package com.evtefen.mobilethreatdefense.uipublicuser.login

import app.network.VolleyManager
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

/**
 * Builds the enterprise login request and hands it back to the presenter for queuing.
 */
class LoginInteractor{
    fun sendLoginRequest(data: LoginCredentials, pres: LoginPresenter) {
        val requestBody = JSONObject()
        requestBody.put("osUDID", data.deviceId)
        requestBody.put("email", data.email)

        // Method 1 is Volley's Request.Method.POST. The second URL and body are the ones passed to
        // JsonObjectRequest.
        val loginRequest = LoginRequest("https://portal.vendor.example/appapi/v3/enterprise/login",requestBody, pres, 1 ,"https://portal.vendor.example/appapi/v3/enterprise/login", requestBody, LoginResponseListener<JSONObject>(pres), errorListener(pres))
        loginRequest.setRetryPolicy(VolleyManager.createRetryPolicy(true))
        pres.submitRequest(loginRequest)
    }

    class LoginRequest(requestUrl: String, data: JSONObject, presenter: LoginPresenter, method: Int, url: String, body: JSONObject, responseListener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener): JsonObjectRequest(method, url, body, responseListener,errorListener)

    /**
     * Every response, including null, is forwarded. The presenter checks "success".
     */
    class LoginResponseListener<T>(private val presenter: LoginPresenter) :
        Response.Listener<JSONObject> {
        override fun onResponse(response: JSONObject?) {
            presenter.onLoginResponse(response)
        }
    }

    /**
     * Volley errors reach the view's showError through the presenter.
     */
    class errorListener(private val presenter: LoginPresenter) :
        Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            presenter.showError(error)
        }
    }
}
