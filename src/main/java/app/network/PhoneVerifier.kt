package app.network

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONException
import org.json.JSONObject

/**
 * Class use to perform Phone Verification requests.
 */
class PhoneVerifier {

  /**
   * Sends a request for a phone verification text/call.
   * @param email, the email associated with the user
   * @param phoneNumber, the phone number to be validated
   * @param countryCallingCode, the country code for the phone number
   * @param pres, the [PhoneView] that will receive the response and/or error
   * @param keyAPI, the API key
   */
  @Throws(JSONException::class)
  fun sendPhoneVerification(email: String?, phoneNumber: String?, countryCallingCode: String?, pres: PhoneView, keyAPI: String) {
    // In Android's JSONObject, put with a null value removes the key, so any null argument is left
    // out of the body entirely.
    val jsonParams = JSONObject()

    jsonParams.put("email", email)
    jsonParams.put("phone_number", phoneNumber)
    jsonParams.put("country_calling_code", countryCallingCode)

    // The second URL and body are the ones passed to JsonObjectRequest. This request is a POST
    // carrying the JSON parameters.
    val request = PhoneVerificationRequest(keyAPI, "https://api-prod.example/v2/verifications", jsonParams, pres, Request.Method.POST, "https://api-prod.example/v2/verifications", jsonParams, PhoneVerificationListener(pres), PhoneVerificationErrorListener(pres))
    // The same retry policy setting as code verification, applied before submission.
    request.setRetryPolicy(VolleyManager.createRetryPolicy(true))
    pres.submitRequest(request)
  }

  /**
   * Sends a phone verification to be validated.
   * @param code, the verification code to be validated
   * @param pres, the [PhoneView] that will receive the response and/or error
   * @param keyAPI, the API key
   */
  fun verifyCode(code: String?, pres: PhoneView, keyAPI: String) {
    // The code is sent only in the headers. This GET carries no body.
    val request = PhoneCodeRequest(keyAPI, code, "https://api-prod.example/v2/verifications", pres, Request.Method.GET, "https://api-prod.example/v2/verifications", null, PhoneCodeListener(pres), PhoneCodeErrorListener(pres))
    request.setRetryPolicy(VolleyManager.createRetryPolicy(true))
    pres.submitRequest(request)
  }

  /**
   * Inner class which extends [JsonObjectRequest] and overrides [getHeaders] to call [VolleyManager.twilioHeaders] so that the request headers are initialized.
   * @param keyAPI, the API key which is needed for number verification
   * @param code, the code to be validated
   * @param url, the url to which the request will be sent
   * @param pres, the [PhoneView] that will handle the response/error
   * @param method, the HTTP method for the request
   */
  class PhoneCodeRequest(private val keyAPI: String, private val code: String?,
                         url: String, pres: PhoneView,
                         method: Int, url2: String,
                         body: JSONObject?, listener: Response.Listener<JSONObject>,
                         errorListener: Response.ErrorListener): JsonObjectRequest(method, url2, body, listener, errorListener) {
    override fun getHeaders(): MutableMap<String, String> {
      // The code must be non-null. Otherwise this throws NullPointerException when Volley builds
      // the headers, not when verifyCode is called.
      return VolleyManager.twilioHeaders(keyAPI, code!!)
    }
  }

  /**
   * Inner class which listens for a [JSONObject] response and passes the response to the [PhoneView] to be shown.
   * @param pres, the [PhoneView] which handles the response/error
   */
  internal class PhoneCodeListener(private val pres: PhoneView) : Response.Listener<JSONObject> {
    /**
     * Success here means the code was verified, which differs from the send step's listener.
     */
    override fun onResponse(response: JSONObject) {
      pres.showCodeVerified(response)
    }
  }

  /**
   * Inner class which listens for a [VolleyError] and passes the error to the [PhoneView] to be shown.
   * @param pres, the [PhoneView] which handles the response/error
   */
  internal class PhoneCodeErrorListener(private val pres: PhoneView) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
      pres.showError(error)
    }
  }

  /**
   * Inner class which extends [JsonObjectRequest] and overrides [getHeaders] so that the API key header is set.
   * @param keyAPI, the API key which is needed for number verification
   * @param pres, the [PhoneView] which handles the response/error
   */
  class PhoneVerificationRequest(private val keyAPI: String, url: String, body: JSONObject, pres: PhoneView, method: Int, url2: String?, body2: JSONObject?, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) : JsonObjectRequest(method, url2, body2, listener, errorListener) {
    /**
     * Only the API key header is added. The phone details travel in the JSON body.
     */
    override fun getHeaders(): MutableMap<String, String> {
      return VolleyManager.apiKeyHeaders(keyAPI)
    }
  }

  /**
   * Inner class which listens for a [JSONObject] response and passes the response to the [PhoneView] to be shown.
   * @param pres, the [PhoneView] which handles the response/error
   */
  internal class PhoneVerificationListener(private val pres: PhoneView) : Response.Listener<JSONObject> {
    /**
     * Success here means a text or call was sent, not that a code was verified.
     */
    override fun onResponse(response: JSONObject) {
      pres.showVerificationSent(response)
    }
  }

  /**
   * Inner class which listens for a [VolleyError] and passes the error to the [PhoneView] to be shown.
   * @param pres, the [PhoneView] which handles the response/error
   */
  internal class PhoneVerificationErrorListener(private val pres: PhoneView) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
      pres.showError(error)
    }
  }
}
