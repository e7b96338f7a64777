/*
 * Declares the screen operations the dashboard presenter drives: field errors, button state,
 * loading, navigation and dismissal. It also inherits request submission and field-error
 * reporting.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.dashboard

import app.network.FieldErrorView
import app.network.RequestView
import com.evtefen.mobilethreatdefense.utils.InputField
import org.json.JSONObject

interface DashboardView : RequestView, FieldErrorView {
  fun showFieldError(field: InputField, messageRes: Int)
  fun updateButtons(enableAll: Boolean, fromVpn: Boolean)
  fun navigateNext()
  fun onSuccess(response: JSONObject?)
  fun setLoading(loading: Boolean)
  fun hideProgress()
  fun dismiss()
}
