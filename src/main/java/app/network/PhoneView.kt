package app.network

import org.json.JSONObject

/**
 * Interface used for requesting and submitting a verification code to be validated, as well as showing response/errors.
 */
interface PhoneView : RequestView {
  /**
   * Called once the request for a verification text or call succeeds.
   */
  fun showVerificationSent(response: JSONObject)
  /**
   * Called once a submitted code has been accepted.
   */
  fun showCodeVerified(response: JSONObject)
}
