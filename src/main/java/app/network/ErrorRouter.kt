package app.network

import android.app.Activity
import android.content.Context
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.evtefen.mobilethreatdefense.uipublicuser.dashboard.DashboardActivity
import com.evtefen.mobilethreatdefense.uipublicuser.login.LoginActivity
import com.evtefen.mobilethreatdefense.uipublicuser.login.LoginView
import com.evtefen.mobilethreatdefense.uipublicuser.menu.MenuActivity
import com.evtefen.mobilethreatdefense.uipublicuser.register.RegisterView
import com.evtefen.mobilethreatdefense.uipublicuser.register.RegistrationActivity
import com.evtefen.mobilethreatdefense.utils.HelperFunctions
import com.evtefen.mobilethreatdefense.utils.InputField
import app.storage.UserPrefs
import org.json.JSONObject

/**
 * Class which routes VolleyErrors returned by a [Request] in order to display them in the appropriate view.
 */
class ErrorRouter {
  /**
   * These static references are shared by every Activity and stay set until replaced. Until a
   * setter runs, calls through them do nothing.
   */
  companion object {
    private var loginView: LoginView? = null
    private var registrationView: RegisterView? = null
    private var fieldErrorView: FieldErrorView? = null

    /**
     * Shows an error from a [JSONObject] either in a field's error view or as a message, depending on the field name which is returned.
     * @param jsonObj, the [JSONObject] which contains the error
     * @param context, the [Context] of the [Activity] which initiated the [Request] to which the [VolleyError] corresponds
     */
    private fun showFieldError(jsonObj: JSONObject, context: Context) {
      // A missing "field_name" yields "", which falls to the else branch and shows "desc" as a
      // plain message.
      val fieldName = jsonObj.optString("field_name", "")
      when (fieldName) {
        "full_name" -> {
          fieldErrorView?.showFieldError(InputField.FullName, jsonObj.optString("desc", ""))
        }
        "device_desc" -> {
          fieldErrorView?.showFieldError(InputField.Description, jsonObj.optString("desc", ""))
        }
        "phone_number" -> {
          fieldErrorView?.showFieldError(InputField.PhoneNumber, jsonObj.optString("desc", ""))
        }
        "email" -> {
          fieldErrorView?.showFieldError(InputField.Email, jsonObj.optString("desc", ""))
        }
        "subscription-code" -> {
          fieldErrorView?.showFieldError(InputField.SubscriptionCode, jsonObj.optString("desc", ""))
        }
        "email_code" -> {
          fieldErrorView?.showFieldError(InputField.EmailCode, jsonObj.optString("desc", ""))
        }
        else -> {
          // Unknown field names are shown as a general message, not tied to any input field.
          HelperFunctions.showLongToast(context, jsonObj.optString("desc", ""))
        }
      }
    }

    /**
     * Handles a [VolleyError] and displays it accordingly.
     * @param error, the [VolleyError] to be displayed
     * @param context, the [Context] of the [Activity] which initiated the [Request] to which the [VolleyError] corresponds
     */
    fun handleError(error: VolleyError, context: Context) {
      // The context must be an Activity, or this cast throws ClassCastException. The Activity type
      // decides the routing below.
      val activity = context as Activity
      val jsonObject = HelperFunctions.parseErrorBody(error)

      // Connectivity failures show a fixed text instead of any server body.
      if (error is TimeoutError || error is NoConnectionError || error is NetworkError) {
        // The fixed text is shown whether or not the error carries a message.
        HelperFunctions.showLongToast(context, "No internet, Check your network")
      } else {
        val statusCode = error.networkResponse?.statusCode
        when (statusCode) {
          // On the login screen a 401 with a "response" object carries profile settings rather
          // than only an error list.
          401 -> {
            if (activity is LoginActivity) {
              if (jsonObject != null && jsonObject.has("response")) {
                UserPrefs.accessor.setRegistrationType(context, jsonObject.getJSONObject("response").optString("open_close"))
                UserPrefs.accessor.setEnterpriseSubProfileType(context, jsonObject.getJSONObject("response").optString("sub_profile_type"))

                // Only a single sub-profile type overwrites the profile type. The value "both"
                // leaves the stored profile type as it was.
                if (jsonObject.getJSONObject("response").optString("sub_profile_type") != "both") {
                  UserPrefs.accessor.setEnterpriseProfileType(context, jsonObject.getJSONObject("response").optString("sub_profile_type"))
                }

                UserPrefs.accessor.setNetworkCoverage(context, jsonObject.getJSONObject("response").optString("network_coverage"))

                // The session flag is cleared before the login view is told to continue, so that
                // view reads the updated preferences.
                UserPrefs.accessor.setEnterpriseInfoSubmitted(context, false)

                // Only the exact value "closed" completes login. Any other value, including a
                // missing key read as "", begins login instead.
                if (jsonObject.getJSONObject("response").optString("open_close") == "closed") {
                  loginView?.onLoginComplete()
                } else {
                  loginView?.beginLogin()
                }
              } else {
                // optJSONArray is null when "error" is absent or not an array; that, or a null
                // parsed body, skips the loop.
                val arr = jsonObject?.optJSONArray("error")

                if (arr != null) {
                  for (x in 0 until arr.length()) {
                    val jsonObj = arr.getJSONObject(x)
                    HelperFunctions.showLongToast(context, jsonObj.optString("desc", ""))
                  }
                }
              }
            } else {
              // Outside login, each 401 entry is routed by its "field_name".
              val arr = jsonObject?.optJSONArray("error")

              if (arr != null) {
                for (x in 0 until arr.length()) {
                  val jsonObj = arr.getJSONObject(x)
                  showFieldError(jsonObj, context)
                }
              }
            }
          }

          // 400 and 422 share the same per-entry handling.
          400, 422 -> {
            val errorBody = HelperFunctions.parseErrorBody(error)
            val arr = errorBody?.optJSONArray("error")

            if (arr != null) {
              for (x in 0 until arr.length()) {
                val jsonObj = arr.getJSONObject(x)

                // The matches below compare the trimmed "desc" exactly and are case-sensitive.
                if (activity is RegistrationActivity) {
                  // This message only hides the registration progress and is never shown to the
                  // user.
                  if (jsonObj.optString("desc", "").trim() == "Unable to find Device registration") {
                    registrationView?.hideProgress()
                  } else {
                    HelperFunctions.showLongToast(context, jsonObj.optString("desc", ""))
                  }
                } else if (activity is DashboardActivity) {
                  // This message is marked on the UnAuthorise field rather than shown as a general
                  // message.
                  if (jsonObj.optString("desc", "").trim() == "user-id is empty") {
                    fieldErrorView?.showFieldError(InputField.UnAuthorise, jsonObj.optString("desc", ""))
                  } else {
                    HelperFunctions.showLongToast(context, jsonObj.optString("desc", ""))
                  }
                } else if (activity is MenuActivity) {
                  // Failed deletion is reported through the UnAuthorise field, as on the
                  // dashboard.
                  if (jsonObj.optString("desc", "").trim() == "Unable to delete device") {
                    fieldErrorView?.showFieldError(InputField.UnAuthorise, jsonObj.optString("desc", ""))
                  } else {
                    HelperFunctions.showLongToast(context, jsonObj.optString("desc", ""))
                  }
                } else {
                  showFieldError(jsonObj, context)
                }
              }
            }
          }

          else -> {
            // Other status codes, or no response at all (a reply that did not parse), show Volley's
            // message only when it is non-null. The response body is not read.
            if (error.message != null) {
              HelperFunctions.showLongToast(context, error.message!!)
            }
          }
        }
      }
    }

    /**
     * Sets the [LoginView] which will receive the [VolleyError] and display it accordingly.
     */
    fun setLoginView(loginView: LoginView) {
      // Each setter replaces the previous view. Only the latest one receives errors.
      this.loginView = loginView
    }

    /**
     * Sets the [RegisterView] which will receive the [VolleyError] and display it accordingly.
     */
    fun setRegistrationView(registrationView: RegisterView) {
      this.registrationView = registrationView
    }

    /**
     * Sets the [FieldErrorView] which will receive the [VolleyError] and display it accordingly.
     */
    fun setFieldErrorView(viewRelatedErrors: FieldErrorView) {
      fieldErrorView = viewRelatedErrors
    }
  }
}
