/*
 * Validates registration and profile input, sends it through UserRegistrationApi and
 * PhoneVerifier, and turns their JSON replies into RegisterView calls. The presenter passes itself
 * as the callback argument to every interactor call it makes. Every reply handler except
 * onUpdateUserSuccess acts only when the reply's success flag is true, and otherwise does nothing.
 * Requests use the constructor's deviceToken, and verifyEmail, deleteUser and updateUser also need
 * sessionId. When a required value is null, the request is skipped without any message.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.register

import com.android.volley.VolleyError
import com.android.volley.Request
import com.evtefen.mobilethreatdefense.R
import com.evtefen.mobilethreatdefense.utils.HelperFunctions
import com.evtefen.mobilethreatdefense.utils.InputField
import app.network.PhoneVerifier
import app.network.PhoneView
import org.json.JSONObject

class RegisterPresenterImpl (
    private val view: RegisterView,
    private val interactor: UserRegistrationApi,
    private val twilioInteractor: PhoneVerifier,
    private val deviceToken: String?,
    private val sessionId: String?
) :
    RegistrationView, PhoneView {

    /**
     * Requests are queued through the view, so the presenter keeps no request queue of its own.
     */
    override fun <T> submitRequest(req: Request<T>) = view.submitRequest(req)

    override fun showError(error: VolleyError) {
        view.showError(error)
    }

    /**
     * This calls the view's no-argument showCodeVerified, not this class's showCodeVerified(data),
     * so navigateToVerification is not reached from here.
     */
    override fun onDeleteUserSuccess(data: JSONObject) {
        if (data.getBoolean("success"))
            view.showCodeVerified()
    }

    override fun onRegistrationSuccess(data: JSONObject, fullName: String?, email: String?, phoneNumber: String?, countryCallingCode: String?) {
        if (data.getBoolean("success")) {
            view.showRegistrationSuccess(data,fullName,email,phoneNumber,countryCallingCode)

            // Phone verification starts only after the success screen is shown and only when a
            // device token exists. It sends the values the user entered, not values from the
            // reply.
            deviceToken?.let {
                twilioInteractor.sendPhoneVerification(email,phoneNumber,countryCallingCode,this,it)
            }
        }
    }

    /**
     * This callback forwards the account id it receives to updateUser, using the constructor's
     * device token.
     */
    override fun loadUser(accountId: String?) {
        deviceToken?.let {
            interactor.updateUser(
                accountId,
                this,
                it
            )
        }
    }
    override fun onVerifyEmailSuccess(data: JSONObject) {
        if (data.getBoolean("success"))
            view.showVerificationSuccess()
    }

    override fun onUpdateUserSuccess(data: JSONObject) {
        // Each field is read from the nested "response" object with getString, which throws
        // JSONException when a key is missing, so one absent key stops the whole update before the
        // view is called. The reply's email fills two consecutive arguments with the same value.
        val deviceRegistration = DeviceRegistration(
            data.getJSONObject("response").getString("phone_number"),
            data.getJSONObject("response").getString("country_calling_code"),
            data.getJSONObject("response").getString("country_code"),
            data.getJSONObject("response").getString("device_desc"),
            data.getJSONObject("response").getString("profile_type"),
            data.getJSONObject("response").getString("email"),
            data.getJSONObject("response").getString("email"),
            data.getJSONObject("response").getString("full_name"),
            data.getJSONObject("response").getString("osUDID"))
        view.showDeviceRegistration(deviceRegistration)

    }

    override fun showVerificationSent(data: JSONObject) {
        if (data.getBoolean("success"))
            // The id must be present and must not be the literal text "null". When it passes, the
            // view gets the reply first, and then a code check is requested with that same id.
            if (data.getJSONObject("response").getString("twilio_id") != null && data.getJSONObject("response").getString("twilio_id") != "null") {
                view.showTwilioSuccess(data)
                requestTwilioVerification(data.getJSONObject("response").getString("twilio_id"))
            }
    }

    override fun showCodeVerified(data: JSONObject) {
        if (data.getBoolean("success")) {
            view.navigateToVerification()
        }
    }
    /**
     * This is a public helper, not an override. It needs deviceToken, and a null twilioId is
     * passed straight on to verifyCode.
     */
    fun requestTwilioVerification(twilioId: String?) {

        deviceToken?.let {
            twilioInteractor.verifyCode(twilioId,this, it)
        }
    }

    override fun verifyEmail() {
        // Both sessionId and deviceToken must be non-null. The inner let shadows the outer it, so
        // sessionId is named directly.
        sessionId?.let {
            deviceToken?.let {
                interactor.verifyEmail(sessionId,this, it)
            }
        }
    }
    override fun toggleTerms() {
        view.toggleTerms()
    }

     override fun deleteUser() {
        sessionId?.let {
            deviceToken?.let {
                interactor.deleteUser(sessionId, this, it)
            }
        }
    }

    /**
     * The deviceToken parameter shadows the constructor field of the same name, so this method
     * uses the caller's token, not the presenter's.
     */
    override fun submitRegistration(registration: DeviceRegistration, deviceToken: String?) {

        // Each field has its own when block, and the flag only ever goes from true to false. So
        // every failing field gets an error in one pass, and each field shows only its first
        // failing rule.
        var validated = true

        when {
            registration.phoneNumber.isNullOrEmpty() -> {
                validated = false
                view.showFieldError(InputField.PhoneNumber, R.string.error_mobile_number_blank)
            }

            // This runs only for a non-empty number. "   " passes the blank check but trims to
            // length 0 and fails here, while "0123456789" has exactly 10 characters and passes.
            registration.phoneNumber.toString().trim().length < 10 -> {
                validated = false
                view.showFieldError(InputField.PhoneNumber, R.string.error_mobile_number_length)
            }
        }

        when {
            registration.deviceDescription.isNullOrEmpty() -> {
                validated = false
                view.showFieldError(InputField.Description, R.string.error_device_description_blank)
            }
        }

        when {
            registration.email.isNullOrEmpty() -> {
                validated = false
                view.showFieldError(InputField.Email, R.string.error_email_blank)
            }
            // Validity is tested on the trimmed text, so spaces around the address don't cause an
            // invalid-email error.
            !HelperFunctions.isValidEmail(registration.email.toString().trim()) -> {
                validated = false
                view.showFieldError(InputField.Email, R.string.error_email_invalid)
            }
        }

        when {
            registration.reenterEmail.isNullOrEmpty() -> {
                validated = false
                view.showFieldError(InputField.ReSendEmail, R.string.error_reenter_email_blank)
            }
            !HelperFunctions.isValidEmail(registration.reenterEmail.toString().trim()) -> {
                validated = false
                view.showFieldError(InputField.ReSendEmail, R.string.error_reenter_email_invalid)
            }
            !registration.email.toString().trim().equals(registration.reenterEmail.toString().trim(),ignoreCase = true) -> {
                validated = false
                view.showFieldError(InputField.ReSendEmail, R.string.error_reenter_email_not_same)
            }
        }
        // Valid input with a null token is never sent, and no error is shown.
        if (validated && deviceToken != null)
            interactor.submitRegistration(registration,this,deviceToken)
    }
    override fun onProfileSubmitted(data: JSONObject, form: RegisterForm?) {
        // The reply's message is trimmed and shown together with the form that was submitted.
        if (data.getBoolean("success") && data.getString("message") != null)
            view.showMessage(data.getString("message").trim(),form)
    }

   /**
    * Profile edits check only the description and the two email fields, with no phone rules.
    * Sending needs both sessionId and the constructor's deviceToken.
    */
   override fun updateUser(data: RegisterForm) {

        var validated = true
        when {
            data.description.isNullOrEmpty() -> {
                validated = false
                view.showFieldError(InputField.Description, R.string.error_device_description_blank)
            }
        }

        when {
            data.email.isNullOrEmpty() -> {
                validated = false
                view.showFieldError(InputField.Email, R.string.error_email_blank)
            }
            !HelperFunctions.isValidEmail(data.email.toString().trim()) -> {
                validated = false
                view.showFieldError(InputField.Email, R.string.error_email_invalid)
            }
        }
        when {
            // reenterEmail is checked as the confirmation email. It must be a valid address equal
            // to email, ignoring case, and its errors go to ReSendEmail.
            data.reenterEmail.isNullOrEmpty() -> {
                validated = false
                view.showFieldError(InputField.ReSendEmail, R.string.error_reenter_email_blank)
            }
            !HelperFunctions.isValidEmail(data.reenterEmail.toString().trim()) -> {
                validated = false
                view.showFieldError(InputField.ReSendEmail, R.string.error_reenter_email_invalid)
            }
            !data.email.toString().trim().equals(data.reenterEmail.toString().trim(),ignoreCase = true) -> {
                validated = false
                view.showFieldError(InputField.ReSendEmail, R.string.error_reenter_email_not_same)
            }
        }
        if (validated && sessionId != null && deviceToken != null)
            interactor.submitProfile(data,sessionId,this,deviceToken)
    }
}
