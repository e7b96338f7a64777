/*
 * Relays between MenuView and MenuInteractor. deleteAccount starts the request with the stored
 * credentials, and the interactor's callbacks come back here to be forwarded to the view. The view
 * and interactor are set once in init and are not replaced.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.menu

import com.android.volley.Request
import com.android.volley.VolleyError
import org.json.JSONObject

class MenuPresenterImpl constructor(mView: MenuView,
                                    mInteractor: MenuInteractor,
                                    sessionId: String?,
                                    authToken: String?) : MenuPresenter {

    private var view: MenuView? = null
    private var interactor: MenuInteractor? = null

    private var sessionId: String? = null
    /**
     * When null, deleteAccount does nothing; sessionId may be null and goes into the headers as
     * is.
     */
    private var authToken: String? = null

    init {
        view = mView
        interactor = mInteractor

        this.sessionId = sessionId
        this.authToken = authToken
    }

    override fun showError(error: VolleyError) {
        view?.showError(error)
    }

    /**
     * Hands the request to the view, whose activity queues it on Volley.
     */
    override fun <T> submitRequest(req: Request<T>) {
        view?.submitRequest(req)
    }

    override fun handleUsersResponse(data: JSONObject) {
        // getBoolean throws if "success" is missing or is not a boolean. A false result shows the
        // server's message as an error.
        val isSuccess = data.getBoolean("success")

        // Example: {"success":true} calls onAccountDeleted; {"success":false} without "message"
        // shows a VolleyError with an empty message, because optString returns "" when the key is
        // missing.
        if (isSuccess) {
            view?.onAccountDeleted()
        } else view?.showError(VolleyError(data.optString("message")))
    }

    override fun deleteAccount(userType: String) {

        // Without an auth token no request is made and no view callback runs, so a progress dialog
        // already shown stays up.
        authToken?.let { it ->
            interactor?.requestAccountDeletion(
                    userType,
                    it,
                    this@MenuPresenterImpl,
                    sessionId
            )
        }

    }
}
