/*
 * Screen contract driven by the register presenter. It receives field errors, verification and
 * success results, and device data parsed from server replies. Two methods declare JSONException,
 * so implementations that read the passed JSONObject may throw it.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.register

import com.evtefen.mobilethreatdefense.utils.InputField
import app.network.FieldErrorView
import app.network.RequestView
import org.json.JSONException
import org.json.JSONObject

interface RegisterView : RequestView, FieldErrorView {

    fun toggleTerms()

    @Throws(JSONException::class)
    fun showTwilioSuccess(data: JSONObject)


    fun navigateToVerification()

    fun showVerificationSuccess()

    fun showCodeVerified()

    fun showFieldError(field: InputField, messageRes: Int)

    @Throws(JSONException::class)
    fun showRegistrationSuccess(data: JSONObject?, fullName: String?, email: String?, phoneNumber: String?, countryCallingCode: String?)
    fun showDeviceRegistration(device: DeviceRegistration)

    fun showMessage(msg: String?, data: RegisterForm?)

    fun hideProgress()
}
