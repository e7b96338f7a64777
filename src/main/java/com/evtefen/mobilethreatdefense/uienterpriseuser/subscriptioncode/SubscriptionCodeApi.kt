/*
 * Builds the subscription-code check request and routes its outcome back to the presenter: success
 * goes to onCodeVerified, failure to showError.
 */
package com.evtefen.mobilethreatdefense.uienterpriseuser.subscriptioncode

import app.network.VolleyManager
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

class SubscriptionCodeApi {

    /**
     * Hands the request to the presenter rather than to a queue, so it reaches the queue through
     * the view's submitRequest.
     */
    fun requestCodeVerification(subscriptionCode: String, pres: SubscriptionCodePresenterContract) {
        // GET with no body; the subscription code travels only in the headers built by
        // VolleyManager.subscriptionHeaders.
        pres.submitRequest(object : JsonObjectRequest(
            Method.GET,
            "https://portal.company.example/appapi/v3/enterprise/subscriptionCodeVerification",
            null,
            SuccessListener(pres),
            ErrorListener(pres)) {
            override fun getHeaders(): MutableMap<String, String> = VolleyManager.subscriptionHeaders(subscriptionCode)
        })
    }

    /**
     * Forwards the parsed reply, which may be null, unchanged; the presenter decides what counts
     * as success.
     */
    private class SuccessListener constructor(private val pres: SubscriptionCodePresenterContract) : Response.Listener<JSONObject> {
        override fun onResponse(response: JSONObject?) {
            pres.onCodeVerified(response)
        }
    }

    /**
     * Network and HTTP errors are passed on as they are.
     */
    private class ErrorListener constructor(private val pres: SubscriptionCodePresenterContract) : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            pres.showError(error)
        }
    }
}
