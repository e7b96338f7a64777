/*
 * Shows the menu screen where a user can open profile editing or delete their account, with
 * behaviour chosen by the stored user type. onCreate builds a MenuPresenterImpl from a
 * MenuInteractor and the stored API key and account token. A confirmed deletion goes to the
 * presenter, whose interactor builds a Volley request that comes back to this activity's
 * submitRequest to be queued. Results return through the presenter to onAccountDeleted or
 * showError, and both hide the progress dialog held in the dialog field. The Realm instance opened
 * at construction is used by the token lookup and the session-clearing helpers, and it is closed
 * in onDestroy.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.menu

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.ui.ids.ViewIds
import app.network.ErrorRouter
import app.network.VolleyManager
import app.storage.TokenRecord
import app.storage.UserPrefs
import com.android.volley.Request
import com.android.volley.VolleyError
import com.evtefen.mobilethreatdefense.R
import com.evtefen.mobilethreatdefense.uipublicuser.register.RegistrationActivity
import com.evtefen.mobilethreatdefense.utils.HelperFunctions
import com.evtefen.mobilethreatdefense.utils.InputField
import com.evtefen.mobilethreatdefense.utils.MobileSecurityApplication
import io.realm.Realm

class MenuActivity : AppCompatActivity(), MenuView {

    /**
     * Created in onCreate; the safe calls in the click handlers make it a no-op if it is still
     * null.
     */
    private var presenter: MenuPresenter? = null
    /**
     * Opened once per activity instance in init and closed in onDestroy, so it must not be used
     * after onDestroy.
     */
    private val realm: Realm
    /**
     * Progress dialog replaced on each confirmed deletion; showError, onAccountDeleted and onPause
     * hide or dismiss it, and it stays null until the first confirmation.
     */
    var dialog: Dialog? = null

    init {
        // Realm may not be initialised yet; initialise it and retry
        realm = try {
            Realm.getDefaultInstance()
        } catch(e: IllegalStateException) {
            // The !! throws if no application instance is available, so construction fails in that
            // case.
            Realm.init(MobileSecurityApplication.getApplicationInstance()!!)
            Realm.getDefaultInstance()
        } catch(e: Exception) {
            Realm.init(MobileSecurityApplication.getApplicationInstance()!!)
            Realm.getDefaultInstance()
        }
    }

    override fun onDestroy() {
        // Balances the getDefaultInstance in init; a Realm instance is closed on the thread that
        // opened it, which here is the main thread.
        realm.close()
        super.onDestroy()
    }

    /**
     * Stateless listener for the "No" button that only dismisses the dialog; as an object it holds
     * no reference to the activity.
     */
    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, i: Int) {
            di?.dismiss()
        }
    }

    /**
     * Loads both typefaces from assets on each call; createFromAsset throws a RuntimeException if
     * a font asset cannot be read.
     */
    private fun applyFonts() {
        val regular = Typeface.createFromAsset(assets, "fonts/proximanovaregular.ttf")
        val bold = Typeface.createFromAsset(assets, "fonts/proximanovabold.ttf")

        findViewById<TextView>(ViewIds.tv_title_menu).apply {
            typeface = bold
        }
        findViewById<TextView>(ViewIds.tv_update_profile).apply {
            typeface = regular
        }
    }

    private fun showDeleteConfirmDialog() {
        val builder = AlertDialog.Builder(this@MenuActivity)
        builder.setMessage("Are you sure to delete account")
        // Not cancelable, so back or an outside tap cannot close it; the user must choose Yes or
        // No.
        builder.setCancelable(false)

        builder.setPositiveButton(
            "Yes",
            object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, i: Int) {

                    // A new Dialog replaces the field on each confirmation, so the later callbacks
                    // hide the one shown for the current request.
                    dialog = Dialog(this@MenuActivity)
                    HelperFunctions.setProgressVisible(dialog, true)

                    // Only "Public" and "Enterprise" send a request; the same literal is passed on
                    // so the interactor can pick the endpoint and headers.
                    when(UserPrefs.getUserType(this@MenuActivity)) {
                        "Public" -> {
                            presenter?.deleteAccount("Public")
                        }
                        "Enterprise" -> {
                            presenter?.deleteAccount("Enterprise")
                        }
                    }

                    di?.dismiss()
                }
            }
        )

        builder.setNegativeButton("No", DismissClickListener)
        builder.show()
    }

    /**
     * Reached on a Volley failure or on a server reply with success=false; the progress is hidden
     * before ErrorRouter handles the error.
     */
    override fun showError(error: VolleyError) {
        HelperFunctions.setProgressVisible(dialog, false)
        ErrorRouter.handleError(error, this)
    }

    /**
     * The VPN and session helpers get the realm before clearRealm empties it, and navigation to
     * login comes last.
     */
    override fun onAccountDeleted() {
        HelperFunctions.setProgressVisible(dialog, false)
        HelperFunctions.disconnectVpn(this, realm)
        HelperFunctions.stopWifiMonitor(this)
        HelperFunctions.clearSessionData(this, realm)
        HelperFunctions.clearRealm(realm)
        HelperFunctions.navigateToLogin(this)
    }

    /**
     * Only InputField.UnAuthorise has an effect (a logout); the message s is ignored.
     */
    override fun showFieldError(field: InputField, s: String?) {
        if (field == InputField.UnAuthorise) {
            HelperFunctions.logout(this, realm)
        }
    }

    /**
     * Every request built by the interactor reaches the network here, through
     * presenter.submitRequest.
     */
    override fun <T> submitRequest(req: Request<T>) {
        VolleyManager.obtainInstance(this).addToRequestQueue(req)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)
        // The API key is passed as the session id and the account token as the auth token; if the
        // token is null, deleteAccount sends nothing.
        presenter = MenuPresenterImpl(
                this,
                MenuInteractor(),
                UserPrefs.getApiKey(this@MenuActivity),
                UserPrefs.getAccountToken(this@MenuActivity)
        )

        // Registers this activity with ErrorRouter as its field error view; showFieldError handles
        // the UnAuthorise case.
        ErrorRouter.setFieldErrorView(this)
        applyFonts()
        
        findViewById<LinearLayout>(ViewIds.layout_update_profile)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                
                // Public users open RegistrationActivity with Sender=Menu, Enterprise users get a
                // toast, and any other type does nothing.
                when(UserPrefs.getUserType(this@MenuActivity)) {
                    "Public" -> {
                        val intent = Intent(this@MenuActivity, RegistrationActivity::class.java)
                        intent.putExtra("Sender", "Menu")
                        startActivity(intent)
                    }
                    "Enterprise" -> {
                        HelperFunctions.showLongToast(this@MenuActivity, "Screen under development!!!")
                    }
                }
            }
        })

        findViewById<LinearLayout>(ViewIds.layout_delete_account)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                when(UserPrefs.getUserType(this@MenuActivity)) {
                    "Public" -> {

                        // A TokenRecord whose token is "parental_device" shows the child profile
                        // alert instead; a missing record or any other token goes to confirmation.
                        val tokenRecord = realm.where(TokenRecord::class.java).findFirst()
                        if (tokenRecord?.getToken() == "parental_device") {
                            HelperFunctions.showChildProfileAlert(this@MenuActivity)
                        } else {
                            showDeleteConfirmDialog()
                        }
                    }
                    "Enterprise" -> {
                        showDeleteConfirmDialog()
                    }
                }
            }
        })
    }

    override fun onPause() {
        super.onPause()

        // Dismissing on pause keeps the progress window from outliving the visible activity.
        dialog?.dismiss()
    }

}
