/*
 * Builds three Volley JSON requests against verification endpoints and passes each to the view's
 * submitRequest. Each request subclass supplies its own headers through a VolleyManager helper,
 * and those headers are built only when Volley asks for them. All three requests get the same
 * retry policy before they are submitted. Responses come back through small listener classes, each
 * forwarding the JSON to one VerificationView callback, while every error listener routes the
 * VolleyError to showError.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.verificationcode

import app.network.VolleyManager
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

class VerificationApi {

    /**
     * This is sent as a POST with no body, so the key and the ijura id travel only in the headers.
     */
    class EmailVerifyRequest(
        private val keyAPI: String,
        private val ijuraId: String?,
        url: String,
        pres: VerificationView,
        method: Int,
        requestUrl: String,
        jsonRequest: JSONObject?,
        successListener: Response.Listener<JSONObject>,
        errorListener: Response.ErrorListener?
    ) : JsonObjectRequest(method, requestUrl, jsonRequest, successListener, errorListener) {

        // The ijura id is only required once the headers are built
        override fun getHeaders(): Map<String, String> = VolleyManager.apiKeyAndIjuraIdHeaders(keyAPI, ijuraId!!)


    }

    /**
     * A null ijura id is accepted here. The request then fails with a NullPointerException when
     * Volley builds its headers, not at this call.
     */
    fun sendEmailVerification(ijuraId: String?, pres: VerificationView, keyAPI: String) {
        val url = "https://gateway.example/v2/emailVerifications"


        // Both listeners wrap the same view, so success goes to onEmailVerified and failure to
        // showError.
        val request = EmailVerifyRequest(keyAPI, ijuraId, url, pres, Request.Method.POST, url, null, EmailVerifySuccessListener(pres), EmailVerifyErrorListener(pres))
        request.setRetryPolicy(VolleyManager.createRetryPolicy(true))
        pres.submitRequest(request)
    }


    /**
     * This is a GET with no body, so the key and the value travel only in the headers from
     * VolleyManager.twilioHeaders. A null value throws a NullPointerException when those headers
     * are built, not when requestVerification is called.
     */
    class VerificationRequest(private val keyAPI: String, private val value: String?, url: String, pres: VerificationView, method: Int, requestUrl: String, jsonRequest: JSONObject?, successListener: Response.Listener<JSONObject>,
                                   errorListener: Response.ErrorListener?) : JsonObjectRequest(method, requestUrl, jsonRequest, successListener, errorListener) {

        override fun getHeaders(): Map<String, String> = VolleyManager.twilioHeaders(keyAPI, value!!)


    }

    fun requestVerification(value: String?, pres: VerificationView, keyAPI: String) {

        val url = "https://gateway.example/v2/verifications"
        // The reply reaches onVerificationResult, and errors reach showError.
        val request = VerificationRequest(keyAPI, value, url, pres, Request.Method.GET, url, null, VerificationSuccessListener(pres), VerificationErrorListener(pres))
        request.setRetryPolicy(VolleyManager.createRetryPolicy(true))
        pres.submitRequest(request)
    }


    /**
     * Unlike the other two requests, this one carries a JSON body, and its headers are built from
     * the email and osUDID rather than from an API key.
     */
    class EmailCodeRequest( private val email: String,  private val osUDID: String,
                            url: String,  jsonObject: JSONObject,  pres: VerificationView,  method: Int,  url1: String, jsonRequest: JSONObject?,
                            successListener: Response.Listener<JSONObject>?,  errorListener: Response.ErrorListener?):
        JsonObjectRequest(method, url1, jsonRequest, successListener, errorListener) {

        override fun getHeaders(): Map<String, String>  = VolleyManager.emailHeaders(email, osUDID)

    }

    fun submitEmailCode(verificationCode: String, pres: VerificationView, email: String, osUDID: String) {
        // The body holds a single field, so a code of 123456 is sent as {"email_code":"123456"}.
        val jsonObject= JSONObject()
        jsonObject.put("email_code", verificationCode)
        val url = "https://portal.example/appapi/v3/enterprise/emailVerifications"
        // Success reaches onCodeVerified, and failure reaches showError.
        val request = EmailCodeRequest(
            email, osUDID,
            url,
            jsonObject, pres, Request.Method.POST,
            url, jsonObject, EmailCodeSuccessListener(pres), EmailCodeErrorListener(pres)
        )
        request.setRetryPolicy(VolleyManager.createRetryPolicy(true))
        pres.submitRequest(request)
    }


    /**
     * Each listener keeps a reference to its view until Volley delivers the response or error, and
     * it does no parsing of its own.
     */
    class EmailVerifySuccessListener(private val view: VerificationView) : Response.Listener<JSONObject> {
        override fun onResponse(json: JSONObject) {
            view.onEmailVerified(json)
        }
    }

    class EmailVerifyErrorListener(private val view: VerificationView) : Response.ErrorListener {
        override fun onErrorResponse(volleyError: VolleyError) {
            view.showError(volleyError)
        }
    }

    class EmailCodeSuccessListener(private val view: VerificationView) : Response.Listener<JSONObject> {
        override fun onResponse(json: JSONObject) {
            view.onCodeVerified(json)
        }
    }


    class EmailCodeErrorListener(private val view: VerificationView) : Response.ErrorListener {
        override fun onErrorResponse(volleyError: VolleyError) {
            view.showError(volleyError)
        }
    }

    /**
     * The raw JSON is passed through unchecked, so interpreting the result is left to
     * onVerificationResult.
     */
    class VerificationSuccessListener(private val view: VerificationView) : Response.Listener<JSONObject> {
        override fun onResponse(json: JSONObject) {
            view.onVerificationResult(json)
        }
    }

    class VerificationErrorListener(private val view: VerificationView) : Response.ErrorListener {
        override fun onErrorResponse(volleyError: VolleyError) {
            view.showError(volleyError)
        }
    }
}
