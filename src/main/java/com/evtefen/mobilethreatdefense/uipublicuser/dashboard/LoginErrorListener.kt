/*
 * Forwards every Volley error from a login request, unchanged, to the presenter's showError.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.dashboard

import com.android.volley.Response
import com.android.volley.VolleyError

class LoginErrorListener(private val pres: DashboardPresenter) : Response.ErrorListener {

  override fun onErrorResponse(error: VolleyError) {
    pres.showError(error)
  }
}
