package app.network

import com.android.volley.Request
import com.android.volley.VolleyError

/**
 * Interface used for sending a particular [Request] and showing its error.
 */
interface RequestView {
  /**
   * The implementer decides how and where the request is queued.
   */
  fun <T> submitRequest(request: Request<T>)
  fun showError(error: VolleyError)
}
