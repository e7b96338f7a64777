/*
 * What the subscription presenter needs from its screen: resource-based field errors and a
 * navigation step after success.
 */
package com.evtefen.mobilethreatdefense.uienterpriseuser.subscriptioncode

import app.network.FieldErrorView
import app.network.RequestView
import com.evtefen.mobilethreatdefense.utils.InputField

interface SubscriptionCodeView : RequestView, FieldErrorView {
    fun showFieldError(field: InputField, messageId: Int)
    fun navigateToVerification()
}
