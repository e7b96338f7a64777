/*
 * Runs the screen where the user types a verification code, and acts on the result. onCreate maps
 * the "Sender" extra to a code from "0" to "3" and builds a VerificationCodePresenter from the
 * stored key, email and ids. The verify button, the keyboard action and the resend link call the
 * presenter. The presenter answers through the RegistrationView methods here, which hide the
 * progress dialog held in dialog and re-enable the verify button. onDataLoaded then uses the Realm
 * instance, opened when the activity is built and closed in onDestroy, before moving to the
 * dashboard or to enterprise registration.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.verificationcode

import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.ui.ids.ViewIds
import app.network.EmailVerifier
import app.network.ErrorRouter
import app.network.VolleyManager
import app.storage.SecurityPrefs
import app.storage.UserPrefs
import app.storage.VpnProfileRecord
import com.android.volley.Request
import com.android.volley.VolleyError
import com.evtefen.mobilethreatdefense.R
import com.evtefen.mobilethreatdefense.uienterpriseuser.registration.RegistrationEnterpriseActivity
import com.evtefen.mobilethreatdefense.uipublicuser.dashboard.DashboardActivity
import com.evtefen.mobilethreatdefense.utils.HelperFunctions
import com.evtefen.mobilethreatdefense.utils.InputField
import com.evtefen.mobilethreatdefense.utils.MobileSecurityApplication
import io.realm.Realm
import org.json.JSONObject

class VerificationCodeActivity : AppCompatActivity(), RegistrationView {

    companion object {
        /**
         * Intent extra key. When its value equals TAG_CHECK_SECURITY_PING, a successful check
         * takes the VPN-reset path in onDataLoaded.
         */
        private const val TAG_CHECK_SECURITY = "key_check_security"
        private const val TAG_CHECK_SECURITY_PING = "check_security"
    }

    /**
     * Set in onCreate. The safe calls make the listeners do nothing if it is still null.
     */
    private var presenter: VerificationCodePresenter? = null
    /**
     * "0" is login, "1" registration, "2" profile update and "3" dashboard. It stays null for any
     * other or missing Sender extra.
     */
    private var sender: String? = null
    /**
     * Each submit or resend replaces it with a new Dialog, and every callback hides whichever
     * dialog is current.
     */
    private var dialog: Dialog? = null


    // Realm may not be initialised yet; initialise it and retry
    private var realm = try {
        Realm.getDefaultInstance()
    } catch (e: IllegalStateException) {
        // Both catch branches do the same thing. The !! throws if the application instance is
        // null.
        Realm.init(MobileSecurityApplication.getApplicationInstance()!!)
        Realm.getDefaultInstance()
    } catch (e: Exception) {
        Realm.init(MobileSecurityApplication.getApplicationInstance()!!)
        Realm.getDefaultInstance()
    }


    /**
     * Stays empty unless the extra is given, so the ping path in onDataLoaded is then skipped.
     */
    private var checkSecurity = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification_code)
        try {
            // A missing extra gives null, which becomes "", so the comparison with
            // TAG_CHECK_SECURITY_PING fails.
            checkSecurity = intent.getStringExtra(TAG_CHECK_SECURITY) ?: ""
        } catch (e: Exception) {
        }
        // For example, Sender "Update Profile" sets "2", so submitCode only stores the code and
        // resend calls resendCode.
        when (intent.getStringExtra("Sender")) {
            "Registration" -> sender = "1"
            "Login" -> sender = "0"
            "Update Profile" -> sender = "2"
            "Dashboard" -> sender = "3"
        }
        // The presenter gets the stored key, email and ids as they are now, so preference
        // changes after this point do not reach it.
        presenter = VerificationCodePresenter(
                this, VerificationApi(), EmailVerifier(), sender,
                UserPrefs.accessor.getApiKey(this),
                HelperFunctions.getAndroidId(this),
                UserPrefs.accessor.getEnterpriseUserEmail(this),
                UserPrefs.accessor.getAccountToken(this),
                UserPrefs.accessor.getTwilioToken(this)

            )
        ErrorRouter.setFieldErrorView(this)
        // These texts always get the enterprise strings, whatever the user type.
        findViewById<TextView>(ViewIds.tv_we_ve_sent_your_code).text = getString(R.string.tv_we_ve_sent_your_code_ent)
        findViewById<TextView>(ViewIds.tv_you_ll_receive_text).text = getString(R.string.tv_you_ll_receive_email_ent)
        findViewById<TextView>(ViewIds.tv_resend_code).text = getString(R.string.verification_tv_resend_code_ent)
        applyFonts()
        findViewById<Button>(ViewIds.bt_verify_code).setOnClickListener { submitCode() }

        findViewById<TextView>(ViewIds.tv_resend_code).setOnClickListener {
            // The button stays disabled until a later view callback, such as showMessage or
            // showError, enables it again.
            HelperFunctions.setButtonEnabled(findViewById<Button>(ViewIds.bt_verify_code), false)

            dialog = Dialog(this)
            HelperFunctions.setProgressVisible(dialog, true)

            // Enterprise users get the email verification request, which needs the stored email
            // and device id. Public users get resendEmailCode, except during a profile update.
            when (UserPrefs.accessor.getUserType(this@VerificationCodeActivity)) {
                "Enterprise" -> presenter?.verifyEnterpriseCode()
                "Public" -> if (sender != "2") {
                    presenter?.resendEmailCode()
                } else {
                    presenter?.resendCode()
                }
            }
        }
        // Both the Enter key and the Done action submit. Returning false leaves the event
        // unconsumed.
        findViewById<EditText>(ViewIds.ed_verification_code).setOnEditorActionListener { _, actionId, event ->
            if (event?.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                submitCode()
            }
            false
        }

    }

    override fun onDestroy() {
        // Closes the instance opened when the field was initialised.
        realm.close()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Leaving the foreground removes the progress dialog even if a request is still pending.
        dialog?.dismiss()
    }

    private fun submitCode() {
        // On a profile update the code is kept as the email token: the update screen sends it with
        // the profile when it comes back, and the server checks it.
        if (sender == "2") {
            UserPrefs.accessor.setEmailToken(this, findViewById<EditText>(ViewIds.ed_verification_code).text.toString())
            // finish() returns Unit, so this leaves the method without disabling the button or
            // calling the presenter.
            return finish()
        }
        HelperFunctions.setButtonEnabled(findViewById<Button>(ViewIds.bt_verify_code), false)

        dialog = Dialog(this)
        HelperFunctions.setProgressVisible(dialog, true)

        // A blank code comes back through onFieldUpdate. Otherwise the presenter submits the code
        // when the email and device id are present.
        presenter?.verifyCode(VerificationCodeInput(findViewById<EditText>(ViewIds.ed_verification_code).text.toString()))

    }

    private fun applyFonts() {

        // The regular face goes on the input field and the resend link. The bold face goes on the
        // headings and the button.
        val protRegular = Typeface.createFromAsset(assets, "fonts/proximanovaregular.ttf")
        val protBold = Typeface.createFromAsset(assets, "fonts/proximanovabold.ttf")

        val tvWeSent = findViewById<TextView>(ViewIds.tv_we_ve_sent_your_code)
        tvWeSent.typeface = protBold

        val tvWillReceive = findViewById<TextView>(ViewIds.tv_you_ll_receive_text)
        tvWillReceive.typeface = protBold

        val tvTypeCode = findViewById<TextView>(ViewIds.tv_type_code_to_confirm)
        tvTypeCode.typeface = protBold

        val btVerifyCode = findViewById<Button>(ViewIds.bt_verify_code)
        btVerifyCode.typeface = protBold

        val edVerificationCode = findViewById<EditText>(ViewIds.ed_verification_code)
        edVerificationCode.typeface = protRegular

        val tvResendCode = findViewById<TextView>(ViewIds.tv_resend_code)
        tvResendCode.typeface = protRegular
    }

    override fun <T> submitRequest(req: Request<T>) {
            // Every request the presenter builds is queued here.
            VolleyManager.obtainInstance(this).addToRequestQueue(req)
    }


    override fun showError(error: VolleyError) {
        HelperFunctions.setProgressVisible(dialog, false)
        // The typed code is cleared before the error is routed, so the user must enter it again.
        findViewById<EditText>(ViewIds.ed_verification_code).setText(null)
        HelperFunctions.setButtonEnabled(findViewById<Button>(ViewIds.bt_verify_code), true)
        ErrorRouter.handleError(error, this)
    }

    /**
     * Unlike the error paths, this keeps the typed code in the field.
     */
    override fun showMessage(message: String) {
        HelperFunctions.setProgressVisible(dialog, false)
        HelperFunctions.showLongToast(this, message)

        HelperFunctions.setButtonEnabled(findViewById<Button>(ViewIds.bt_verify_code), true)
    }

    override fun showFieldError(field: InputField, s: String?) {
        HelperFunctions.setProgressVisible(dialog, false)

        findViewById<EditText>(ViewIds.ed_verification_code).setText(null)

        // On a profile update, this drops the token that submitCode stored.
        if (sender == "2") {
            UserPrefs.accessor.setEmailToken(this, null)
        }

        if (s != null) {
            HelperFunctions.showLongToast(this, s)
        }

        HelperFunctions.setButtonEnabled(findViewById<Button>(ViewIds.bt_verify_code), true)
    }

    /**
     * The presenter calls this with R.string.error_verification_code_blank when the code is null
     * or empty.
     */
    override fun onFieldUpdate(field: InputField, errorId: Int) {
        HelperFunctions.setProgressVisible(dialog, false)

        findViewById<EditText>(ViewIds.ed_verification_code).setText(null)


        findViewById<EditText>(ViewIds.ed_verification_code).error = getString(errorId)

        HelperFunctions.setButtonEnabled(findViewById<Button>(ViewIds.bt_verify_code), true)
    }

    /**
     * The presenter forwards only responses whose success is true. The check here repeats that
     * test.
     */
    override fun onDataLoaded(data: JSONObject) {
        if (data.getBoolean("success")) {
            HelperFunctions.setProgressVisible(dialog, false)

            val isLoginPing = checkSecurity == TAG_CHECK_SECURITY_PING
            if (isLoginPing) {
                // On the ping path, the code disconnects and disables the VPN, sets the security
                // flags, clears the stored profile and stops the wifi monitor before going to the
                // dashboard.
                HelperFunctions.disconnectVpn(this@VerificationCodeActivity, realm)
                HelperFunctions.setVpnEnabled(realm, false)
                HelperFunctions.setSecurityFlags(realm, true)

                SecurityPrefs.accessor.setVpnProfile(this@VerificationCodeActivity, null, null)
                HelperFunctions.stopWifiMonitor(this@VerificationCodeActivity)

                val intent = Intent(this@VerificationCodeActivity, DashboardActivity::class.java)

                // "== true" treats a null result as false. The extra is decided before
                // setFirstTime writes the flag.
                if (UserPrefs.accessor.isFirstTime(this) == true) {
                    intent.putExtra("Successful Verify", true)
                }

                UserPrefs.accessor.setFirstTime(this, true)

                intent.putExtra("Sender", "Code Verification")
                // CLEAR_TASK together with NEW_TASK makes the dashboard the root of a fresh task,
                // so Back does not return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                finish()
                startActivity(intent)
            } else {
                // A failure here is only printed, and navigation still continues.
                try {
                    // create the record if it is missing, otherwise mark the existing one
                    val vpnProfileRecord = realm
                        .where(VpnProfileRecord::class.java)
                        .findFirst()
                    if (vpnProfileRecord == null) {
                        realm.executeTransaction(CreateActiveRecord)
                    } else {
                        realm.executeTransaction(MarkActiveRecord)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // A submitted enterprise profile leads to the dashboard as an Enterprise user.
                // Otherwise the user goes to enterprise registration.
                val isRegistered = UserPrefs.accessor.isEnterpriseInfoSubmitted(this)
                if (isRegistered) {
                    val intent = Intent(this, DashboardActivity::class.java)

                    if (UserPrefs.accessor.isFirstTime(this) == true) {
                        intent.putExtra("Successful Verify", true)
                    }

                    UserPrefs.accessor.setUserType(this, "Enterprise")
                    UserPrefs.accessor.setFirstTime(this, true)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    finish()
                    startActivity(intent)
                } else if (!isRegistered) {

                    finish()
                    val intent = Intent(this, RegistrationEnterpriseActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Creates the record with primary key 0. It runs only when findFirst found no record, since a
     * second object with that key would fail.
     */
    private object CreateActiveRecord : Realm.Transaction {
        override fun execute(realm: Realm) {
            val record = realm
                .createObject(VpnProfileRecord::class.java, 0)
            record.setActive(true)
        }

    }

    private object MarkActiveRecord : Realm.Transaction {
        override fun execute(realm: Realm) {
            // Looks the record up again inside the transaction. The ?. makes this a no-op if the
            // record is gone by then.
            val record = realm
                .where(VpnProfileRecord::class.java)
                .findFirst()

            record?.setActive(true)
        }

    }
}
