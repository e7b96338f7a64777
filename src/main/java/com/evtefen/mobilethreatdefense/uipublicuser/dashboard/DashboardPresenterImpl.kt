/*
 * Connects dashboard events to three collaborators: a login interactor, an email verifier and a
 * phone verifier. Their replies come back to this object, acting as EmailView and PhoneView, and
 * it turns them into view calls. Errors are forwarded, and a successful reply dismisses the view,
 * navigates onward or hands the JSON to onSuccess. Requests built elsewhere are never sent
 * directly; submitRequest delegates them to the view.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.dashboard

import app.network.EmailVerifier
import app.network.EmailView
import app.network.PhoneVerifier
import app.network.PhoneView
import com.android.volley.Request
import com.android.volley.VolleyError
import com.evtefen.mobilethreatdefense.R
import com.evtefen.mobilethreatdefense.uipublicuser.login.LoginCredentials
import com.evtefen.mobilethreatdefense.utils.HelperFunctions
import com.evtefen.mobilethreatdefense.utils.InputField
import org.json.JSONObject

class DashboardPresenterImpl(
    private val view: DashboardView,
    private val interactor: LoginInteractor,
    private val verificationInteractor: EmailVerifier,
    private val twilioInteractor: PhoneVerifier,
    private val apiKey: String?,
    private val verificationId: String?,
    private val deviceId: String?,
    enterpriseEmail: String?
) : DashboardPresenter, EmailView, PhoneView {

  override fun stopLoading() {
    view.hideProgress()
  }

  override fun showError(error: VolleyError) {
    view.showError(error)
  }

  /**
   * getBoolean throws a JSONException when "success" is missing or not a boolean, and a false
   * value changes nothing.
   */
  override fun showCodeVerified(data: JSONObject) {
    val verified = data.getBoolean("success")
    if (verified) {
      view.navigateNext()
    }
  }

  override fun showVerificationSent(data: JSONObject) {
    // Nothing is shown when the verification message has been sent.
  }

  /**
   * Loading follows enableAll only when fromVpn is false. With fromVpn true, enableAll false
   * clears loading and enableAll true leaves it unchanged. Buttons are updated in every case; for
   * example, (true, false) sets loading on and updates the buttons.
   */
  override fun onVpnResult(enableAll: Boolean, fromVpn: Boolean) {
    if (fromVpn) {
      if (enableAll) {
        view.updateButtons(enableAll, fromVpn)
      } else {
        view.setLoading(false)
        view.updateButtons(enableAll, fromVpn)
      }
    } else {
      view.setLoading(enableAll)
      view.updateButtons(enableAll, fromVpn)
    }
  }

  /**
   * Unlike handleResponse, a successful reply here dismisses the view instead of passing the JSON
   * on. Null or unsuccessful replies are ignored.
   */
  override fun showResponse(json: JSONObject?) {
    if (json != null && json.getBoolean("success")) {
      view.dismiss()
    }
  }

  override fun <T> submitRequest(req: Request<T>) {
    view.submitRequest(req)
  }

  override fun startVerification() {
    // Verification starts only when both the verification id and the API key are set.
    if (verificationId != null) {
      if (apiKey != null) {
        twilioInteractor.verifyCode(verificationId, this, apiKey)
      }
    }
  }

  override fun onVerificationResult(type: String?, email: String?) {
    if (type != null) {
      // "closed" dismisses the view; any other type requests email verification, but only when
      // email and device id are both set.
      if (type == "closed") {
        view.dismiss()
      } else if (email != null) {
        if (deviceId != null) {
          verificationInteractor.requestEmailVerification(this, email, deviceId)
        }
      }
    }
  }

  override fun handleResponse(response: JSONObject?) {
    if (response != null && response.getBoolean("success")) {
      view.onSuccess(response)
    }
  }

  /**
   * A null or empty email reports the blank error and a malformed one reports the invalid error.
   * Login runs only when neither error fired, and the email is the only field checked here.
   */
  override fun submitLogin(data: LoginCredentials) {
    val email = data.email
    var submit = true
    if (email.isNullOrEmpty()) {
      submit = false
      view.showFieldError(InputField.Email, R.string.error_email_blank)
    } else if (!HelperFunctions.isValidEmail(email)) {
      submit = false
      view.showFieldError(InputField.Email, R.string.error_email_invalid)
    }
    if (submit) {
      interactor.login(data, this)
    }
  }
}
