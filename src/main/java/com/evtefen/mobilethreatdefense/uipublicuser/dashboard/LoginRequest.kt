/*
 * JsonObjectRequest receives only method, url, params and the two listeners. It sends params as
 * the body and delivers the parsed reply or error to those listeners.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.dashboard

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

class LoginRequest(
    stringURL: String?,
    sendParams: JSONObject?,
    pres: DashboardPresenter?,
    method: Int,
    url: String?,
    params: JSONObject?,
    successListener: Response.Listener<JSONObject>?,
    errorListener: Response.ErrorListener?
) : JsonObjectRequest(method, url, params, successListener, errorListener)
