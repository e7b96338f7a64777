package app.network

import org.json.JSONObject

/**
 * Interface used for submitting an email verification request and showing the response.
 */
interface EmailView : RequestView {
  /**
   * Receives the body of a successful email verification request.
   */
  fun showResponse(response: JSONObject?)
}
