package com.evtefen.mobilethreatdefense.uipublicuser.verificationcode

import app.network.EmailVerifier
import app.network.EmailView
import com.android.volley.Request
import com.android.volley.VolleyError
import com.evtefen.mobilethreatdefense.R
import com.evtefen.mobilethreatdefense.utils.InputField
import org.json.JSONObject

/**
 * Passes VerificationApi and EmailVerifier callbacks to the view. Email, token and ids are fixed
 * when the presenter is built.
 */
class VerificationCodePresenter(private val view: RegistrationView,
                                private val interactor: VerificationApi,
                                private val enterpriseInteractor: EmailVerifier,
                                sender: String?,
                                private val email: String?,
                                private val enterpriseSessionToken: String?,
                                private val enterpriseUserId: String?,
                                private val enterpriseRequestType: String?,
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
     * Sends nothing when no email is stored.
     */
    fun resendEmailCode(){
        if (email != null) {
            interactor.requestVerification(userId, this, email)
        }
    }

    fun resendCode() {

        if(email != null)
            interactor.sendEmailVerification(enterpriseRequestType, this, email)

    }
    /**
     * Needs both the enterprise user id and the token. If either is null, no request is sent.
     */
    fun verifyEnterpriseCode(){
        enterpriseUserId?.let { userId ->
                enterpriseSessionToken?.let { token ->
                    enterpriseInteractor.requestEmailVerification(this,userId,token) }
            }
    }

    /**
     * A blank code is reported on the EmailCode field. Otherwise the code is submitted only when
     * both the enterprise id and the token are present.
     */
    fun verifyCode(data: VerificationCodeInput) {
        var isValid = true

        if (data.code.isNullOrEmpty()) {
            isValid = false
            view.onFieldUpdate(InputField.EmailCode, R.string.error_verification_code_blank)
        }

        if(isValid) {
            if (data.code != null) {
                if (enterpriseUserId != null && enterpriseSessionToken != null)
                    interactor.submitEmailCode(data.code, this, enterpriseUserId, enterpriseSessionToken)

            }
        }
    }
}
