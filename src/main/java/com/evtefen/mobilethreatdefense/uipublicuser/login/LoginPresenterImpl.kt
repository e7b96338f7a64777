/*
 * Sits between LoginView and the network helpers. A validated email goes to LoginInteractor, and a
 * success:true reply is handed to the view, which stores it and calls back onSubscriptionStatus.
 * From there a "closed" status completes at once, while other statuses request email verification
 * through EmailVerifier. showVerificationSent hands its data to the view and, when an API key
 * exists, starts a code check through PhoneVerifier. showCodeVerified and showResponse call
 * onLoginComplete when success is true.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.login

import app.network.EmailVerifier
import app.network.EmailView
import app.network.PhoneVerifier
import app.network.PhoneView
import com.android.volley.Request
import com.android.volley.VolleyError
import com.evtefen.mobilethreatdefense.R
import com.evtefen.mobilethreatdefense.utils.HelperFunctions
import com.evtefen.mobilethreatdefense.utils.InputField
import org.json.JSONObject

class LoginPresenterImpl(
    private val mView: LoginView,
    private val mInteractor: LoginInteractor,
    private val mInteractorVerificationCodeEnt: EmailVerifier,
    private val mInteractorTwillioProcess: PhoneVerifier,
    private val apiKey: String?,
    private val deviceId: String?,
    userEmail: String?
):LoginPresenter, EmailView, PhoneView{
    override fun showError(error: VolleyError) {
        mView.showError(error)
    }

    /**
     * Blank is checked before format, so an empty field reports error_email_blank, not
     * error_email_invalid; nothing is sent in either case.
     */
    override fun validateAndLogin(data: LoginCredentials) {
        if (data.email.isNullOrEmpty()){
            mView.showFieldErrorRes(InputField.Email,R.string.error_email_blank)
            return
        }
        else if(!HelperFunctions.isValidEmail(data.email.toString())){
            mView.showFieldErrorRes(InputField.Email,R.string.error_email_invalid)
            return
        }
        mInteractor.sendLoginRequest(data, this)
    }

    /**
     * getBoolean throws JSONException if success is missing or not a boolean; a false value
     * produces no view callback.
     */
    override fun showCodeVerified(data: JSONObject) {
        if (data.getBoolean("success")){
            mView.onLoginComplete()
        }
    }

    /**
     * A null reply, or one with success false, produces no view callback.
     */
    override fun onLoginResponse(response: JSONObject?) {
        if (response?.getBoolean("success") == true){
            mView.handleLoginResponse(response)
        }
    }

    override fun showResponse(response: JSONObject?) {
        if (response?.getBoolean("success") == true){
            mView.onLoginComplete()
        }
    }

    override fun <T> submitRequest(req: Request<T>) {
        mView.submitRequest(req)
    }

    /**
     * "closed" finishes at once. Any other non-null status starts email verification, which needs
     * both email and deviceId. A null in any of these ends the flow with no callback.
     */
    override fun onSubscriptionStatus(status: String?, email: String?) {
        if (status != null){
            if (status == "closed") {
                mView.onLoginComplete()
            }else{
                if (email != null){
                    if (deviceId != null){
                        mInteractorVerificationCodeEnt.requestEmailVerification(this, email, deviceId)
                    }
                }
            }
        }
    }

    /**
     * The view receives this data before the code check starts. The data must hold
     * response.twilio_id, or getString throws.
     */
    override fun showVerificationSent(data: JSONObject) {
        mView.handleLoginResponse(data)
        if (apiKey != null){
            val twilioID = data.getJSONObject("response").getString("twilio_id")
            mInteractorTwillioProcess.verifyCode(twilioID, this, apiKey)
        }
    }

    /**
     * Unlike validateAndLogin, this does no format check and sends no login request. With both
     * values present it asks for email verification directly; with either one null it does
     * nothing.
     */
    override fun submitLogin(data: LoginCredentials) {
        if(data.email != null && data.deviceId != null){
            mInteractorVerificationCodeEnt.requestEmailVerification(this, data.email, data.deviceId)
        }
    }
}
