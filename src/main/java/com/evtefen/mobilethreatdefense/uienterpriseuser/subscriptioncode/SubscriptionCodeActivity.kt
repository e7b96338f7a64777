/*
 * Screen where an enterprise user enters a subscription code. The keyboard's done or enter action
 * and the next button both disable the button, open a progress dialog and pass the trimmed code to
 * the presenter. The presenter answers through the view methods: each error path hides the dialog,
 * clears the field and re-enables the button, while navigateToVerification saves the code and
 * opens VerificationCodeActivity. Requests built downstream are queued through VolleyManager from
 * this activity.
 */
package com.evtefen.mobilethreatdefense.uienterpriseuser.subscriptioncode

import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AppCompatActivity
import app.network.EmailVerifier
import app.network.ErrorRouter
import app.network.VolleyManager
import app.storage.UserPrefs
import com.android.volley.Request
import com.android.volley.VolleyError
import com.evtefen.mobilethreatdefense.R
import com.evtefen.mobilethreatdefense.uipublicuser.verificationcode.VerificationCodeActivity
import com.evtefen.mobilethreatdefense.utils.HelperFunctions
import com.evtefen.mobilethreatdefense.utils.HelperFunctions.Companion.setButtonEnabled
import com.evtefen.mobilethreatdefense.utils.HelperFunctions.Companion.setProgressVisible
import com.evtefen.mobilethreatdefense.utils.HelperFunctions.Companion.showLongToast
import com.evtefen.mobilethreatdefense.utils.InputField
import kotlinx.android.synthetic.main.activity_subscription_code.*

class SubscriptionCodeActivity : AppCompatActivity(), SubscriptionCodeView {
    // Null until onCreate builds it, hence the ?. calls.
    private var presenter: SubscriptionCodePresenterContract? = null
    // A new Dialog replaces it on every submit. The error and navigation paths hide whichever one
    // is current, and onPause dismisses it.
    var progressDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription_code)
        // The device id and stored user email may be null. The presenter then skips the email
        // verification step.
        presenter = SubscriptionCodePresenter(this, SubscriptionCodeApi(), EmailVerifier(), HelperFunctions.getAndroidId(this), UserPrefs.getEnterpriseUserEmail(this))
        // Registers this activity with ErrorRouter, which also receives it in showError.
        ErrorRouter.setFieldErrorView(this)
        setupFonts()
        ed_subscription_code?.apply {
            setOnEditorActionListener { view, actionId, event ->
                if ((event != null && (event.keyCode == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                    setButtonEnabled(bt_next_subscription_code, false)
                    progressDialog = Dialog(this@SubscriptionCodeActivity)
                    setProgressVisible(progressDialog, true)
                    presenter?.verifyCode(ed_subscription_code.text.toString().trim())
                }
                false
            }
        }
        bt_next_subscription_code.setOnClickListener {
            setButtonEnabled(bt_next_subscription_code, false)
            progressDialog = Dialog(this)
            setProgressVisible(progressDialog, true)
            presenter?.verifyCode(ed_subscription_code.text.toString().trim())
        }
    }

    // Bold is used for the labels and the button, regular for the input. Fonts load from the app's
    // assets, and a missing file makes createFromAsset throw.
    private fun setupFonts() {
        val typefaceRegular = Typeface.createFromAsset(assets, "fonts/proximanovaregular.ttf")
        val typefaceBold = Typeface.createFromAsset(assets, "fonts/proximanovabold.ttf")
        tv_enter_subscription_code.typeface = typefaceBold
        tv_if_you_do_not_know_subscription_code.typeface = typefaceBold
        tv_type_code_to_proceed_subscription_code.typeface = typefaceBold
        bt_next_subscription_code.typeface = typefaceBold
        ed_subscription_code.typeface = typefaceRegular
    }

    override fun showError(error: VolleyError) {
        setProgressVisible(progressDialog, false)
        ed_subscription_code.setText(null)
        setButtonEnabled(bt_next_subscription_code, true)
        ErrorRouter.handleError(error, this)
    }

    // String-message variant from FieldErrorView: shows the text as a long toast rather than on
    // the field, and skips it when null.
    override fun showFieldError(field: InputField, s: String?) {
        setProgressVisible(progressDialog, false)
        ed_subscription_code.setText(null)
        if (s != null) {
            showLongToast(this, s)
        }
        setButtonEnabled(bt_next_subscription_code, true)
    }

    override fun <T> submitRequest(req: Request<T>) {
        VolleyManager.obtainInstance(this).addToRequestQueue(req)
    }

    // Resource-message variant used by the presenter's checks: sets the text as the field's inline
    // error right after clearing the field.
    override fun showFieldError(field: InputField, messageId: Int) {
        setProgressVisible(progressDialog, false)
        ed_subscription_code.setText(null)
        ed_subscription_code.error= getString(messageId)
        setButtonEnabled(bt_next_subscription_code, true)
    }

    // The error paths clear the field but this path does not, so the stored value is the code just
    // submitted, unless the user edited it while waiting.
    override fun navigateToVerification() {
        UserPrefs.setEnterpriseSubscriptionCode(this, ed_subscription_code.text.toString().trim())
        setProgressVisible(progressDialog, false)
        setButtonEnabled(bt_next_subscription_code, true)
        startActivity(Intent(this, VerificationCodeActivity::class.java))
    }

    // Dismisses the dialog so it does not outlive the visible activity. The reference remains for
    // later hide calls.
    override fun onPause() {
        super.onPause()
        progressDialog?.dismiss()
    }
}
