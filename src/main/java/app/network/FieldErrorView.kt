package app.network

import com.evtefen.mobilethreatdefense.utils.InputField

/**
 * Interface used to display errors for particular input fields.
 */
interface FieldErrorView {
  /**
   * The error text is shown against the given input field.
   */
  fun showFieldError(field: InputField, error: String?)
}
