package app.network

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

/**
 * Class used to perform requests to validate an email.
 */
class EmailVerifier {

  /**
   * Request an email verification.
   * @param pres, the [EmailView] which will handle the request/error
   * @param email, the email to validate
   * @param osUDID, the device UDID
   */
  fun requestEmailVerification(pres: EmailView, email: String, osUDID: String) {
    // The second URL is the one passed to JsonObjectRequest. A null body with GET sends no request
    // body, so the email and UDID travel only in the headers.
    val request = EmailVerificationRequest(email, osUDID, "https://portal.example/appapi/v3/enterprise/emailVerifications", pres, Request.Method.GET, "https://portal.example/appapi/v3/enterprise/emailVerifications", null, EmailResponseListener(pres), EmailErrorListener(pres))
    // The retry policy must be set before submission, because the queue reads it when the request
    // runs.
    request.setRetryPolicy(VolleyManager.createRetryPolicy(true))
    pres.submitRequest(request)
  }

  /**
   * Inner class which extends a [JsonObjectRequest] with an overriden [getHeaders] method so that the emailHeaders method is called to set the email & deviceUDID headers.
   * @param pres, the [EmailView] which will handle the request/error
   * @param email, the email to validate
   * @param osUDID, the device UDID
   */
  class EmailVerificationRequest(private val email: String, private val osUDID: String,
                                 url: String, pres: EmailView,
                                 method: Int, url2: String,
                                 body: JSONObject?,
                                 listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener): JsonObjectRequest(method, url2, body, listener, errorListener) {
    /**
     * Volley calls getHeaders when it performs the request, so the headers are built at send time
     * from the stored email and UDID.
     */
    override fun getHeaders(): MutableMap<String, String> {
      return VolleyManager.emailHeaders(email, osUDID)
    }
  }

  /**
   * Inner class which receives a [JSONObject] response and passes it to the [EmailView] to be shown.
   * @param pres, the [EmailView] which will handle the request/error
   */
  internal class EmailResponseListener(private val pres: EmailView) : Response.Listener<JSONObject> {
    /**
     * Runs only for a successful response that parsed as a JSONObject. Failures go to the error
     * listener.
     */
    override fun onResponse(response: JSONObject) {
      pres.showResponse(response)
    }
  }

  /**
   * Inner class which receives a [VolleyError] and passes it to the [EmailView] to be shown.
   * @param pres, the [EmailView] which will handle the request/error
   */
  internal class EmailErrorListener(private val pres: EmailView) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
      pres.showError(error)
    }
  }
}
