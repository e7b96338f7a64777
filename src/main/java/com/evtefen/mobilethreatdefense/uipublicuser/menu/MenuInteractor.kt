/*
 * Builds the Volley DELETE request that removes the current account and wires its callbacks back
 * to a MenuPresenter. requestAccountDeletion picks an endpoint by user type and wraps the
 * presenter in a response listener and an error listener. It gives the request to
 * presenter.submitRequest instead of queuing it, so the view owns the request queue. Replies reach
 * handleUsersResponse and failures reach showError.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.menu

import app.network.VolleyManager
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

class MenuInteractor {
    /**
     * Forwards the JSON body unchanged; the presenter decides whether it means success.
     */
    class UsersResponseListener(
            private val presenter: MenuPresenter
    ) : Response.Listener<JSONObject> {
        override fun onResponse(response: JSONObject) {
            presenter.handleUsersResponse(response)
        }
    }

    class UsersErrorListener(private val presenter: MenuPresenter) : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            presenter.showError(error)
        }
    }

    /**
     * Differs from JsonObjectRequest only in its headers, which VolleyManager.userTypeHeaders
     * builds from the user type, session id and auth token whenever Volley asks for them.
     */
    class UsersRequest(
            private val userType: String,
            private val sessionId: String?,
            private val authToken: String,
            presenter: MenuPresenter,
            method: Int,
            url: String,
            body: JSONObject?,
            listener: Response.Listener<JSONObject>,
            errorListener: Response.ErrorListener
    ) : JsonObjectRequest(
            method, url, body, listener, errorListener
    ) {
        override fun getHeaders(): MutableMap<String, String> {
            return VolleyManager.userTypeHeaders(userType, sessionId, authToken)
        }
    }

    fun requestAccountDeletion(
            userType: String,
            authToken: String,
            presenter: MenuPresenter,
            sessionId: String?
    ) {

        var url = ""
        // "Public" and "Enterprise" each map to their own endpoint.
        when(userType) {
            "Public" -> url = "https://api-prod.example/v2/users"
            "Enterprise" -> url = "https://portal.example/appapi/v3/enterprise/subscribers"
        }

        // DELETE with a null body, so no JSON payload is sent.
        val request = UsersRequest(
                userType,
                sessionId,
                authToken, presenter, Request.Method.DELETE,
                url, null,
                UsersResponseListener(presenter),
                UsersErrorListener(presenter)
        )
        presenter.submitRequest(request)

    }
}
