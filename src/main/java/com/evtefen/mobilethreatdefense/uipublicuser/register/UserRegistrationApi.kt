/*
 * Sends the user-registration HTTP calls through Volley: delete user, request an email
 * verification, fetch the user, register a device and submit a profile. Each public method builds
 * a JsonObjectRequest subclass, sets a retry policy from VolleyManager and passes the request to
 * the view's submitRequest, so dispatch and queueing rest with the RegistrationView. The request
 * subclasses only override getHeaders. Success listeners forward the JSON response to the matching
 * view callback, and every error listener sends the VolleyError to showError. Calls that act on an
 * existing account add the accountId to the headers, while registration sends the API key alone.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.register

import app.network.VolleyManager
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

class UserRegistrationApi {

    /**
     * Sends a DELETE with no body; the accountId is not in the URL and reaches the server only
     * through the headers built in getHeaders.
     */
    fun deleteUser(accountId: String?, pres: RegistrationView, keyAPI: String) {
        var deleteUser = DeleteUserRequest(
            keyAPI,accountId,
            "https://api.company.example/v2/users", pres, Request.Method.DELETE,
            "https://api.company.example/v2/users",
            null,
            DeleteUserSuccessListener(pres),
            DeleteUserErrorListener(pres)
        )

        // The retry policy is set before submitRequest, so it is in place for the first attempt
        // and any retries.
        deleteUser.setRetryPolicy(
            VolleyManager.createRetryPolicy(true)
        )
        pres.submitRequest(deleteUser)
    }

    private class DeleteUserSuccessListener(private val view: RegistrationView) : Response.Listener<JSONObject> {
        override fun onResponse(data: JSONObject) {
            view.onDeleteUserSuccess(data)
        }
    }

    /**
     * This is the shape of every error path here: the raw VolleyError goes to showError, with no
     * parsing or extra handling in this class.
     */
    private class DeleteUserErrorListener(private val view: RegistrationView) : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            view.showError(error)
        }
    }

    /**
     * Only method, baseUrl, data and the two listeners reach JsonObjectRequest; the overridden
     * headers are what tie the request to an account.
     */
    class DeleteUserRequest(
        private val apiKey: String,
        private val accountId: String?,
        url: String,
        outerClass: RegistrationView,
        method: Int,
        baseUrl: String,
        data: JSONObject?,
        listener: Response.Listener<JSONObject>,
        errorListener: Response.ErrorListener
    ) : JsonObjectRequest(method, baseUrl, data, listener,errorListener) {
        /**
         * accountId!! runs when Volley asks for headers while dispatching, so a null accountId
         * passes construction and submitRequest and throws NullPointerException only then.
         */
        override fun getHeaders(): MutableMap<String, String> {
            return VolleyManager.apiKeyAndIjuraIdHeaders(
                apiKey,
                accountId!!
            )
        }
    }


    /**
     * POSTs with a null body, so the request carries only the API key and accountId headers; the
     * server's reply goes to onVerifyEmailSuccess.
     */
    fun verifyEmail(accountId: String?, pres: RegistrationView, keyAPI: String) {
        var verifyEmail = VerifyEmailRequest(
            keyAPI,
            accountId, "https://api.company.example/v2/emailVerifications", pres, Request.Method.POST,
            "https://api.company.example/v2/emailVerifications",
            null,
            VerifyEmailSuccessListener(pres),
            VerifyEmailErrorListener(pres)
        )

        verifyEmail.setRetryPolicy(
            VolleyManager.createRetryPolicy(true)
        )
        pres.submitRequest(verifyEmail)
    }

    private class VerifyEmailSuccessListener(private val view: RegistrationView) : Response.Listener<JSONObject> {
        override fun onResponse(data: JSONObject) {
            view.onVerifyEmailSuccess(data)
        }
    }

    private class VerifyEmailErrorListener(private val view: RegistrationView) : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            view.showError(error)

        }
    }

    class VerifyEmailRequest(
        private val apiKey: String,
        private val accountId: String?,
        url: String,
        outerClass: RegistrationView,
        method: Int,
        baseUrl: String,
        data: JSONObject?,
        listener: Response.Listener<JSONObject>,
        errorListener: Response.ErrorListener
    ) : JsonObjectRequest(method, baseUrl, data, listener,errorListener) {
        /**
         * Same rule as DeleteUserRequest: a null accountId throws only when Volley builds the
         * headers.
         */
        override fun getHeaders(): MutableMap<String, String> {
            return VolleyManager.apiKeyAndIjuraIdHeaders(
                apiKey,
                accountId!!
            )
        }
    }

    /**
     * Despite its name, this issues a GET with no body and a fixed URL, so the account is
     * identified by the headers alone; the reply goes to onUpdateUserSuccess.
     */
    fun updateUser(accountId: String?, pres: RegistrationView, keyAPI: String) {
        var updateUser = UpdateUserRequest(
            keyAPI,
            accountId, "https://api.company.example/v2/users/", pres, Request.Method.GET,
            "https://api.company.example/v2/users/",
            null,
            UpdateUserSuccessListener(pres),
            UpdateUserErrorListener(pres)
        )

        updateUser.setRetryPolicy(
            VolleyManager.createRetryPolicy(true)
        )
        pres.submitRequest(updateUser)
    }

    private class UpdateUserSuccessListener(private val view: RegistrationView) : Response.Listener<JSONObject> {
        override fun onResponse(data: JSONObject) {
            view.onUpdateUserSuccess(data)
        }
    }

    private class UpdateUserErrorListener(private val view: RegistrationView) : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            view.showError(error)

        }
    }

    class UpdateUserRequest(
        private val apiKey: String,
        private val accountId: String?,
        url: String,
        outerClass: RegistrationView,
        method: Int,
        baseUrl: String,
        data: JSONObject?,
        listener: Response.Listener<JSONObject>,
        errorListener: Response.ErrorListener
    ) : JsonObjectRequest(method, baseUrl, data, listener,errorListener) {
        /**
         * Same header rule as DeleteUserRequest: apiKey plus a non-null accountId, checked only
         * when Volley builds the headers.
         */
        override fun getHeaders(): MutableMap<String, String> {
            return VolleyManager.apiKeyAndIjuraIdHeaders(
                apiKey,
                accountId!!
            )
        }
    }

    fun submitRegistration(data: DeviceRegistration, pres: RegistrationView, keyAPI: String) {
        // Maps DeviceRegistration onto the server's keys; a null field drops out of the body,
        // because JSONObject.put with a null value removes the key instead of writing JSON null.
        val requestBody = JSONObject().apply {
            put("osUDID", data.deviceId)
            put("phone_number", data.phoneNumber)
            put("country_calling_code", data.countryCallingCode)
            put("country_code", data.countryCode)
            put("email", data.email)
            put("device_desc", data.deviceDescription)
            put("full_name", data.fullName)
            put("profile_type", data.profileType)
        }
        // requestBody is what JsonObjectRequest serializes; the same object is also passed as
        // payload, and data goes separately to the success listener.
        var registerDeviceDetails = SubmitRegistrationRequest(
            keyAPI,
            "https://api.company.example/v2/users", requestBody, pres,data,Request.Method.POST,
            "https://api.company.example/v2/users",
            requestBody,
            SubmitRegistrationSuccessListener(pres,data),
            SubmitRegistrationErrorListener(pres)
        )

        registerDeviceDetails.setRetryPolicy(
            VolleyManager.createRetryPolicy(true)
        )
        pres.submitRequest(registerDeviceDetails)
    }

    /**
     * Holds the submitted DeviceRegistration so that onRegistrationSuccess receives the name,
     * email, phone number and calling code that were sent, alongside the server response.
     */
    private class SubmitRegistrationSuccessListener(
        private val view: RegistrationView,
        private val data: DeviceRegistration
    ) : Response.Listener<JSONObject> {
        override fun onResponse(response: JSONObject) {
            view.onRegistrationSuccess(
                response, data.fullName, data.email,
                data.phoneNumber, data.countryCallingCode
            )
        }
    }

    private class SubmitRegistrationErrorListener(private val view: RegistrationView) : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {

            view.showError(error)
        }
    }

    class SubmitRegistrationRequest(
        private val apiKey: String,
        url: String,
        payload: JSONObject,
        outerClass: RegistrationView,
        data: DeviceRegistration,
        method: Int,
        baseUrl: String,
        requestBody: JSONObject?,
        listener: Response.Listener<JSONObject>,
        errorListener: Response.ErrorListener
    ) : JsonObjectRequest(method, baseUrl, requestBody, listener,errorListener) {
        /**
         * Sends only the API key, so registration needs no accountId and has no null check that
         * can throw.
         */
        override fun getHeaders(): MutableMap<String, String> {
            return VolleyManager.apiKeyHeaders(
                apiKey
            )
        }
    }


    fun submitProfile(data: RegisterForm?, accountId: String?, pres: RegistrationView, keyAPI: String) {
        // Every field goes through data?., so a null form yields an empty JSON object that is
        // still PUT; isAdult takes allowDuplicate and email_code takes emailToken.
        val requestBody = JSONObject().apply {
            put("email", data?.email)
            put("device_desc", data?.description)
            put("full_name", data?.fullName)
            put("profile_type", data?.profileType)
            put("isAdult", data?.allowDuplicate)
            put("email_code", data?.emailToken)
        }
        // PUT to the users endpoint; accountId goes into the headers, not the URL.
        var updateUser = SubmitProfileRequest(keyAPI,
            accountId, "https://api.company.example/v2/users", requestBody, pres,data, Request.Method.PUT,
            "https://api.company.example/v2/users",
            requestBody,
            SubmitProfileSuccessListener(pres,data),
            SubmitProfileErrorListener(pres)
        )

        updateUser.setRetryPolicy(
            VolleyManager.createRetryPolicy(true)
        )
        pres.submitRequest(updateUser)
    }

    /**
     * Returns the same form, null included, to onProfileSubmitted, so the view gets the response
     * together with what was sent.
     */
    private class SubmitProfileSuccessListener(
        private val view: RegistrationView,
        private val data: RegisterForm?
    ) : Response.Listener<JSONObject> {
        override fun onResponse(response: JSONObject) {
            view.onProfileSubmitted(
                response, data)
        }
    }

    private class SubmitProfileErrorListener(private val view: RegistrationView) : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {

            view.showError(error)
        }
    }

    class SubmitProfileRequest(
        private val apiKey: String,
        private val accountId: String?,
        url: String,
        payload: JSONObject,
        outerClass: RegistrationView,
        data: RegisterForm?,
        method: Int,
        baseUrl: String,
        requestBody: JSONObject?,
        listener: Response.Listener<JSONObject>,
        errorListener: Response.ErrorListener
    ) : JsonObjectRequest(method, baseUrl, requestBody, listener,errorListener) {
        /**
         * As in the other account requests, a null accountId throws here at header time, after the
         * request was already handed to submitRequest.
         */
        override fun getHeaders(): MutableMap<String, String> {
            return VolleyManager.apiKeyAndIjuraIdHeaders(
                apiKey,
                accountId!!
            )
        }
    }

}
