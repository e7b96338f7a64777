/*
 * Defines the callbacks that UserRegistrationApi's listeners call with each server response, plus
 * entry points such as submitRegistration and deleteUser. Dispatch and error display come from
 * RequestView: the API hands every request to submitRequest and every VolleyError to showError.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.register

import app.network.RequestView
import org.json.JSONObject

interface RegistrationView: RequestView {
    fun verifyEmail()
    fun loadUser(accountId: String?)
    fun onRegistrationSuccess(
        response: JSONObject,
        fullName: String?,
        email: String?,
        phoneNumber: String?,
        countryCallingCode: String?
    )
    fun onDeleteUserSuccess(response: JSONObject)
    fun onUpdateUserSuccess(response: JSONObject)
    fun onVerifyEmailSuccess(response: JSONObject)
    fun updateUser(data: RegisterForm)
    fun toggleTerms()
    fun onProfileSubmitted(response: JSONObject, data: RegisterForm?)
    fun submitRegistration(data: DeviceRegistration, deviceToken: String?)
    fun deleteUser()

}
