/*
 * Passes each parsed login reply, which may be null, to the presenter's handleResponse.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.dashboard

import com.android.volley.Response
import org.json.JSONObject

class LoginSuccessListener(private val presenter: DashboardPresenter) :
    Response.Listener<JSONObject> {
  override fun onResponse(response: JSONObject?) {
    presenter.handleResponse(response)
  }
}
