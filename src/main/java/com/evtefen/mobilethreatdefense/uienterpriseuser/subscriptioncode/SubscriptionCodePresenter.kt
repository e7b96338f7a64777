/*
 * Validates a subscription code, asks the server to verify it, then triggers email verification,
 * and navigates only when that second reply succeeds. It serves both callbacks: onCodeVerified for
 * the code check, and showResponse from EmailView for the email step. Errors and requests pass
 * through to the view.
 */
package com.evtefen.mobilethreatdefense.uienterpriseuser.subscriptioncode

import app.network.EmailVerifier
import app.network.EmailView
import com.android.volley.Request
import com.android.volley.VolleyError
import com.evtefen.mobilethreatdefense.R
import com.evtefen.mobilethreatdefense.utils.InputField
import org.json.JSONObject

class SubscriptionCodePresenter(private val mView: SubscriptionCodeView, private val mInteractor: SubscriptionCodeApi,
                                private val mInteractorVerificationCodeEnt: EmailVerifier, private val deviceId: String?,
                                private val email: String?) : SubscriptionCodePresenterContract, EmailView {

    override fun showError(error: VolleyError) = mView.showError(error)

    override fun showResponse(response: JSONObject?) {
        // A null reply or a false flag returns without calling the view, and a reply lacking
        // "success" makes getBoolean throw.
        if (response?.getBoolean("success") != true) return
        mView.navigateToVerification()
    }

    override fun <T> submitRequest(req: Request<T>) {
        mView.submitRequest(req)
    }

    /**
     * A null or empty code shows the empty-code error. A code over six characters, such as
     * "1234567" with 7, shows the length error. Only a non-empty code of at most six characters is
     * sent.
     */
    override fun verifyCode(code: String?) {
        var validated = true
        when {
            (code.isNullOrEmpty()) -> {
                mView.showFieldError(InputField.SubscriptionCode, R.string.error_message_subscription_code_empty)
                validated = false
            }
        }
        if (code != null && code.length > 6) {
            mView.showFieldError(InputField.SubscriptionCode, R.string.error_message_subscription_code_length)
            validated = false
        }
        if (validated && code != null) {
            mInteractor.requestCodeVerification(code, this)
        }
    }

    /**
     * A verified code does not navigate by itself. It triggers email verification, and only when
     * both the device id and the email are present; navigation follows in showResponse.
     */
    override fun onCodeVerified(response: JSONObject?) {
        // Same gate as showResponse: a null reply or a false flag returns here.
        if (response?.getBoolean("success") != true) return
        deviceId?.let {
            email?.let {
                mInteractorVerificationCodeEnt.requestEmailVerification(this, email, deviceId)
            }
        }

    }
}
