/*
 * View contract that adds the account-deleted callback to request submission and field-error
 * handling.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.menu

import app.network.FieldErrorView
import app.network.RequestView

interface MenuView : RequestView, FieldErrorView {
    fun onAccountDeleted()
}
