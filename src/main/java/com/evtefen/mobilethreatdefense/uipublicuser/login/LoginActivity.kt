/*
 * Drives the enterprise email login screen: it wires up the email field, login button and register
 * link, and passes input to a LoginPresenterImpl built in onCreate. A submit disables the button,
 * shows a progress Dialog and hands LoginCredentials to the presenter. The presenter answers
 * through the LoginView methods here. Each of them hides the progress and re-enables the button,
 * then shows a field error, a network error or a toast, or moves on to the next screen. All of
 * these callbacks act on the dialog created by the latest submit, and onPause dismisses it.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.login

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.ui.ids.ViewIds.ed_email_enterprise_login
import app.ui.ids.ViewIds.ed_phone_number_login
import app.ui.ids.ViewIds.layout_register
import app.ui.ids.ViewIds.linearLayout_email
import app.ui.ids.ViewIds.linearLayout_phone
import app.ui.ids.ViewIds.login_button_login_activity
import app.ui.ids.ViewIds.tv_enter_mobile
import app.ui.ids.ViewIds.tv_go_to_register
import app.ui.ids.ViewIds.tv_go_to_register2
import app.ui.ids.ViewIds.tv_login_account_description
import app.ui.ids.ViewIds.tv_login_to_you
import app.network.EmailVerifier
import app.network.ErrorRouter
import app.network.PhoneVerifier
import app.network.VolleyManager
import app.storage.UserPrefs
import com.android.volley.Request
import com.android.volley.VolleyError
import com.google.firebase.analytics.FirebaseAnalytics
import com.evtefen.mobilethreatdefense.R
import com.evtefen.mobilethreatdefense.uienterpriseuser.subscriptioncode.SubscriptionCodeActivity
import com.evtefen.mobilethreatdefense.uipublicuser.register.TermsAndPolicyActivity
import com.evtefen.mobilethreatdefense.uipublicuser.verificationcode.VerificationCodeActivity
import com.evtefen.mobilethreatdefense.utils.HelperFunctions
import com.evtefen.mobilethreatdefense.utils.InputField
import com.evtefen.mobilethreatdefense.utils.MobileSecurityApplication
import io.realm.Realm
import org.json.JSONException
import org.json.JSONObject

class LoginActivity : AppCompatActivity(), LoginView {

    /**
     * Created once in onCreate; because it is nullable, calls made through it are skipped if it
     * has not been set yet.
     */
    private var presenter: LoginPresenter? = null
    /**
     * Replaced with a new Dialog on every submit; the progress and dismiss calls all act on the
     * latest one.
     */
    private var dialog: Dialog? = null
    /**
     * Opened when the activity is constructed and closed in onDestroy. If getting the default
     * instance throws, Realm is initialised with the application instance and the default instance
     * is fetched again. A second failure propagates out of construction.
     */
    private val realm = try {
        Realm.getDefaultInstance()
    } catch (e1: IllegalStateException) {
        Realm.init(MobileSecurityApplication.getApplicationInstance()!!)
        Realm.getDefaultInstance()
    } catch (e1: Exception) {
        Realm.init(MobileSecurityApplication.getApplicationInstance()!!)
        Realm.getDefaultInstance()
    }

    /**
     * Assigned in onCreate; onResume uses it to log the screen name.
     */
    lateinit var mFirebaseAnalytics: FirebaseAnalytics

    /**
     * The button and the Enter/Done path both land here. The typed email is stored in UserPrefs
     * before validation, so even an email the presenter rejects is saved. The presenter then
     * either reports a field error through showFieldErrorRes or sends the login request.
     */
    private fun attemptLogin() {
        dialog = Dialog(this)
        HelperFunctions.setButtonEnabled(findViewById<Button>(login_button_login_activity)!!, false)
        HelperFunctions.setProgressVisible(dialog, true)
        UserPrefs.setEnterpriseUserEmail(this,findViewById<EditText>(ed_email_enterprise_login)?.text.toString())
        presenter?.validateAndLogin(LoginCredentials(HelperFunctions.getAndroidId(this),findViewById<EditText>(ed_email_enterprise_login)?.text.toString()))
    }

    /**
     * Only onLoginComplete calls this. The registration type read here is the value
     * handleLoginResponse stores from open_close, so "closed" opens SubscriptionCodeActivity. Any
     * value other than "open" or "closed" starts nothing and leaves the user on this screen.
     */
    private fun navigateAfterLogin() {
        // The email code screen resends a code only for a stored user type.
        UserPrefs.setUserType(this, "Enterprise")
        when(UserPrefs.getRegistrationType(this)) {
            "open" -> startActivity(Intent(this, VerificationCodeActivity::class.java))
            "closed" -> startActivity(Intent(this, SubscriptionCodeActivity::class.java))
        }
    }

    /**
     * The first asset font goes only to the register prompt; the second goes to the title, the
     * prompt label and the login button. The !! calls throw if the layout lacks any of these
     * views.
     */
    private fun applyFonts() {

        val titilliumFont = Typeface.createFromAsset(assets, "fonts/proximanovaregular.ttf")
        val ceraBlackFont = Typeface.createFromAsset(assets, "fonts/proximanovabold.ttf")

        findViewById<TextView>(tv_login_to_you)!!.typeface = ceraBlackFont
        findViewById<TextView>(tv_enter_mobile)!!.typeface = ceraBlackFont
        findViewById<Button>(login_button_login_activity)!!.typeface = ceraBlackFont
        findViewById<TextView>(tv_go_to_register)!!.typeface = titilliumFont
    }

    /**
     * Volley failure path: it restores the button and hides the progress first, then leaves the
     * reporting to ErrorRouter.
     */
    override fun showError(error: VolleyError) {
        HelperFunctions.setProgressVisible(dialog,false)
        HelperFunctions.setButtonEnabled(findViewById<Button>(login_button_login_activity)!!,true)
        ErrorRouter.handleError(error, this)
    }

    /**
     * Works like attemptLogin but skips validation and the login request, so the presenter goes
     * straight to email verification. The email is not written to UserPrefs here.
     */
    override fun beginLogin() {
        dialog = Dialog(this)
        HelperFunctions.setButtonEnabled(findViewById<Button>(login_button_login_activity)!!,false)
        HelperFunctions.setProgressVisible(dialog,true)
        presenter?.submitLogin(LoginCredentials(HelperFunctions.getAndroidId(this),findViewById<EditText>(ed_email_enterprise_login)?.text.toString()))
    }

    /**
     * Only Email and PhoneNumber have a target field; any other InputField value just ends the
     * progress. The phone layout is hidden in onCreate, so a phone error is not visible on this
     * screen.
     */
    override fun showFieldError(field: InputField, message: String?) {
        HelperFunctions.setProgressVisible(dialog, false)
        HelperFunctions.setButtonEnabled(findViewById<Button>(login_button_login_activity)!!,true)
        when(field){
            InputField.Email -> {
                findViewById<EditText>(ed_email_enterprise_login)?.error = message
            }
            InputField.PhoneNumber -> {
                findViewById<EditText>(ed_phone_number_login)!!.error = message
            }
            else -> {
            }
        }
    }

    /**
     * Requests built by LoginInteractor reach the Volley queue here, by way of the presenter's
     * submitRequest.
     */
    override fun <T> submitRequest(req: Request<T>) {
        VolleyManager.obtainInstance(this).addToRequestQueue(req)
    }

    /**
     * The presenter calls this after a success:true login reply and again with the
     * email-verification data. The UserPrefs writes come before onSubscriptionStatus because
     * navigateAfterLogin later reads the registration type stored here. getJSONObject throws
     * JSONException when the object has no "response" key.
     */
    @Throws(JSONException::class)
    override fun handleLoginResponse(response: JSONObject?) {
        if (response != null && HelperFunctions.isSubscribed(response)) {
            UserPrefs.setRegistrationType(this,response.getJSONObject("response")?.optString("open_close"))
            UserPrefs.setAccountToken(this, response.getJSONObject("response")?.optString("ijura_id"))
            UserPrefs.setEnterpriseProfileType(this,response.getJSONObject("response")?.optString("profile_type"))
            UserPrefs.setEnterpriseSubProfileType(this,response.getJSONObject("response")?.optString("sub_profile_type"))
            UserPrefs.setNetworkCoverage(this,response.getJSONObject("response")?.optString("network_coverage"))
            UserPrefs.setSubscriptionStatus(this,response.getJSONObject("response")?.optString("sub_status"))
            val email: String? = response.getJSONObject("response")?.optString("email")
            UserPrefs.setEnterpriseInfoSubmitted(this, true)
            presenter?.onSubscriptionStatus(response.getJSONObject("response")?.optString("open_close"),email)
        }else{
            // Also reached with a null response; the user sees a toast and can submit again.
            HelperFunctions.setProgressVisible(dialog,false)
            HelperFunctions.setButtonEnabled(findViewById<Button>(login_button_login_activity)!!, true)
            HelperFunctions.showLongToast(this, "The subscription is inactive, contact your admin.")
        }
    }

    /**
     * Same as showFieldError, but the message comes from a string resource; the presenter's email
     * validation uses this one.
     */
    override fun showFieldErrorRes(field: InputField, messageRes: Int) {
        HelperFunctions.setProgressVisible(dialog, false)
        HelperFunctions.setButtonEnabled(findViewById<Button>(login_button_login_activity)!!,true)
        when(field){
            InputField.Email -> {
                findViewById<EditText>(ed_email_enterprise_login)?.error = getString(messageRes)
            }
            InputField.PhoneNumber -> {
                findViewById<EditText>(ed_phone_number_login)!!.error = getString(messageRes)
            }
            else -> {
            }
        }    }

    /**
     * Completion path for a "closed" status and for successful verification callbacks.
     */
    override fun onLoginComplete() {
        HelperFunctions.setProgressVisible(dialog,false)
        HelperFunctions.setButtonEnabled(findViewById<Button>(login_button_login_activity)!!,true)
        navigateAfterLogin()
    }

    /**
     * The presenter is built first because the listeners below call it. The email layout is shown
     * and the phone layout hidden, so the screen accepts only an email.
     */
    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        presenter = LoginPresenterImpl(this, LoginInteractor(),  EmailVerifier(), PhoneVerifier(), UserPrefs.getApiKey(this), HelperFunctions.getAndroidId(this), UserPrefs.getEnterpriseUserEmail(this))
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        HelperFunctions.configureWindow(this)
        applyFonts()

        ErrorRouter.setFieldErrorView(this)
        ErrorRouter.setLoginView(this)

        findViewById<TextView>(tv_go_to_register2)!!.text  = getString(R.string.tv_title_register2)
        findViewById<TextView>(tv_go_to_register2)!!.paintFlags = findViewById<TextView>(tv_go_to_register2)!!.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        findViewById<LinearLayout>(linearLayout_email)?.visibility = View.VISIBLE
        findViewById<LinearLayout>(linearLayout_phone)?.visibility = View.GONE
        findViewById<TextView>(tv_login_account_description)?.text = getString(R.string.login_description_for_ent)
        findViewById<TextView>(tv_enter_mobile)?.text = getString(R.string.title_email_ent)
        findViewById<TextView>(tv_go_to_register)?.text = getString(R.string.enterprise_login_tv_do_not_have_acc)
        findViewById<Button>(login_button_login_activity)?.text = getString(R.string.bt_next)
        findViewById<EditText>(ed_email_enterprise_login)?.setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs after attemptLogin.
                if(event?.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin()
                }
                return false
            }

        })
        findViewById<Button>(login_button_login_activity)!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                attemptLogin()
            }

        })
        // The register link opens TermsAndPolicyActivity and tags it with a Sender extra.
        findViewById<LinearLayout>(layout_register)!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@LoginActivity, TermsAndPolicyActivity::class.java)
                    intent.putExtra("Sender","Profile Selection")
                startActivity(intent)
            }
        })
    }

    /**
     * Closes the Realm opened when the activity was constructed.
     */
    override fun onDestroy() {
        realm.close()
        super.onDestroy()
    }

    /**
     * Dismisses the progress dialog when the screen leaves the foreground; the login button's
     * enabled state is not restored here.
     */
    override fun onPause() {
        super.onPause()
        if (dialog != null) {
            dialog?.dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        when(UserPrefs.getUserType(this)){
            "Public" -> {
                getResources().getBoolean(R.bool.isTab)
            }
            "Enterprise" -> {
            }
        }
        // Analytics errors are printed and swallowed so they never stop onResume.
        try {
            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics.setCurrentScreen(this, "Login Screen", null)
            } else {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
                mFirebaseAnalytics.setCurrentScreen(this, "Login Screen", null)
            }
        }
        catch(e: Exception) {
            e.printStackTrace()
        }
    }
}
