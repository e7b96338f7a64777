/*
 * Presenter side of the subscription screen: takes a code and receives the verification reply.
 */
package com.evtefen.mobilethreatdefense.uienterpriseuser.subscriptioncode

import app.network.RequestView
import org.json.JSONObject

interface SubscriptionCodePresenterContract : RequestView {
    fun verifyCode(code: String?)
    fun onCodeVerified(response: JSONObject?)
}
