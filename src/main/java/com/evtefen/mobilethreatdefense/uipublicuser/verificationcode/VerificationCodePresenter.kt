package com.evtefen.mobilethreatdefense.uipublicuser.verificationcode

import app.network.EmailVerifier
import app.network.EmailView
import com.android.volley.Request
import com.android.volley.VolleyError
import com.evtefen.mobilethreatdefense.R
import com.evtefen.mobilethreatdefense.utils.InputField
import org.json.JSONObject

/**
 * Passes VerificationApi and EmailVerifier callbacks to the view. The key, email and ids are fixed
 * when the presenter is built.
 */
class VerificationCodePresenter(private val view: RegistrationView,
                                private val interactor: VerificationApi,
                                private val enterpriseInteractor: EmailVerifier,
                                sender: String?,
                                private val apiKey: String?,
                                private val deviceId: String?,
                                private val email: String?,
                                private val ijuraId: String?,
                                private val userId: String?) : VerificationView, EmailView {

    override fun showError(error: VolleyError) {
        view.showError(error)
    }

    /**
     * Only successful responses reach the view. A missing "message" makes getString throw.
     */
    override fun showResponse(data: JSONObject?) {
        if (data != null && data.getBoolean("success")) {
            if(data.getString("message") != null)
                view.showMessage(data.getString("message"))
        }
    }

    override fun <T> submitRequest(req: Request<T>) {
        view.submitRequest(req)
    }

    override fun onVerificationResult(data: JSONObject) {
        if (data != null && data.getBoolean("success")) {
            view.showMessage(data.getString("message"))
        }
    }

    override fun onEmailVerified(data: JSONObject) {
        if (data != null && data.getBoolean("success")) {
            if(data.getString("message") != null)
                view.showMessage(data.getString("message"))
        }
    }

    /**
     * The whole response is forwarded only on success, and the view then navigates.
     */
    override fun onCodeVerified(data: JSONObject?) {
        if (data != null && data.getBoolean("success")) {
            view.onDataLoaded(data)
        }
    }

    /**
     * Sends nothing when no API key is stored.
     */
    fun resendEmailCode(){
        if (apiKey != null) {
            interactor.requestVerification(userId, this, apiKey)
        }
    }

    fun resendCode() {

        if(apiKey != null)
            interactor.sendEmailVerification(ijuraId, this, apiKey)

    }
    /**
     * Needs both the enterprise email and the device id. If either is null, no request is sent.
     */
    fun verifyEnterpriseCode(){
        email?.let { userEmail ->
                deviceId?.let { udid ->
                    enterpriseInteractor.requestEmailVerification(this,userEmail,udid) }
            }
    }

    /**
     * A blank code is reported on the EmailCode field. Otherwise the code is submitted only when
     * both the enterprise email and the device id are present.
     */
    fun verifyCode(data: VerificationCodeInput) {
        var isValid = true

        if (data.code.isNullOrEmpty()) {
            isValid = false
            view.onFieldUpdate(InputField.EmailCode, R.string.error_verification_code_blank)
        }

        if(isValid) {
            if (data.code != null) {
                if (email != null && deviceId != null)
                    interactor.submitEmailCode(data.code, this, email, deviceId)

            }
        }
    }
}
