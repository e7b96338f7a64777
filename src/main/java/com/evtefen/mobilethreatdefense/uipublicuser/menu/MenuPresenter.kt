/*
 * Presenter contract for account deletion; extending RequestView lets interactors submit requests
 * and report errors through it.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.menu

import app.network.RequestView
import org.json.JSONObject

interface MenuPresenter : RequestView {
    fun handleUsersResponse(data: JSONObject)
    fun deleteAccount(userType: String)
}
