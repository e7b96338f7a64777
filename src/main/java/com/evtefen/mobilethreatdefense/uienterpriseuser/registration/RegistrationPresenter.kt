/*
 * Checks a registration form and, once every field passes, hands it to RegistrationApi with this
 * presenter as the listener. Errors and outgoing requests pass straight through to the view. A
 * reply whose success flag is true becomes onRegistrationSuccess on the view.
 */
package com.evtefen.mobilethreatdefense.uienterpriseuser.registration

import com.android.volley.Request
import com.android.volley.VolleyError
import com.evtefen.mobilethreatdefense.R
import com.evtefen.mobilethreatdefense.utils.InputField
import org.json.JSONObject

class RegistrationPresenter(private val mView: RegistrationView, private val mInteractor: RegistrationApi) : RegistrationListener {
    override fun showError(error: VolleyError) = mView.showError(error)

    /**
     * A null response is ignored, so the view gets neither a success nor an error.
     */
    override fun onRegistrationResponse(response: JSONObject?) {
        if (response != null) {
            // getBoolean throws when "success" is absent. A false flag shows the server's message
            // as an error.
            if (response.getBoolean("success")) {
                mView.onRegistrationSuccess(response)
            } else mView.showError(VolleyError(response.optString("message")))
        }
    }

    override fun <T> submitRequest(req: Request<T>) = mView.submitRequest(req)

    /**
     * Each of the three fields is checked in its own when, so several field errors can show at
     * once. Within the phone check only the first failing branch reports. Null data neither shows
     * errors nor submits.
     */
    fun validate(data: RegistrationData?) {
        var validated = true
        if (data != null) {
            when {
                (data.fullName.isNullOrEmpty()) -> {
                    mView.showFieldError(InputField.FullName, R.string.error_full_name_blank)
                    validated = false
                }
            }
            when {
                (data.phoneNumber.isNullOrEmpty()) -> {
                    mView.showFieldError(InputField.PhoneNumber, R.string.error_mobile_number_blank)
                    validated = false
                }
                (data.phoneNumber.toString().trim().length < 10) -> {
                    mView.showFieldError(InputField.PhoneNumber, R.string.error_mobile_number_length)
                    validated = false
                }
            }
            when {
                (data.deviceDesc.isNullOrEmpty()) -> {
                    mView.showFieldError(InputField.Description, R.string.error_device_description_blank)
                    validated = false
                }
            }
        }
        if (validated && data != null) {
            mInteractor.submitRegistration(data, this)
        }
    }
}
