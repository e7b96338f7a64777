/*
 * Turns a RegistrationData into a JSON body and sends it as a Volley POST. The parsed response
 * goes to onRegistrationResponse and any failure goes to showError on the listener, which also
 * queues the request.
 */
package com.evtefen.mobilethreatdefense.uienterpriseuser.registration

import app.network.VolleyManager
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONObject

class RegistrationApi {

    fun submitRegistration(data: RegistrationData, pres: RegistrationListener) {
        // With org.json, putting a null value removes the key, so any null field is left out of
        // the body.
        val result = JSONObject().apply {
            put("osUDID", data.osUDID)
            put("phone_number", data.phoneNumber)
            put("country_calling_code", data.countryCallingCode)
            put("country_code", data.countryCode)
            put("device_desc", data.deviceDesc)
            put("email", data.email)
            put("full_name", data.fullName)
            put("profile_type", data.profileType)
            put("network_coverage", data.networkCoverage)
            put("subscription_code",  data.subscriptionCode)
        }

        val req = object : JsonObjectRequest(
            Request.Method.POST,
            "https://portal.registration.example/appapi/v3/enterprise/subscribers",
            result,
            Response.Listener<JSONObject> { response -> pres.onRegistrationResponse(response) },
            Response.ErrorListener { e -> pres.showError(e) }
        ){}
        req.setRetryPolicy(VolleyManager.createRetryPolicy(true))
        // Queueing is left to the listener; the activity adds the request to the shared Volley
        // queue.
        pres.submitRequest(req)
    }

}
