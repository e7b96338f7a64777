/*
 * Runs the enterprise registration screen: the user picks a country from an icon popup, fills in
 * name, email, description and phone, and submits with the Next button or the keyboard's done key.
 * Submitting shows a progress dialog, disables Next, gathers the fields and stored preferences
 * into a RegistrationData and hands it to the presenter. The presenter answers through the
 * RegistrationView overrides: the failure paths shown hide the progress and re-enable Next, while
 * success stores the account token and replaces the task with the dashboard. The picker writes
 * country state into fields that are read only at submit time.
 */
package com.evtefen.mobilethreatdefense.uienterpriseuser.registration

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu

import app.ui.ids.ViewIds
import app.network.ErrorRouter
import app.network.VolleyManager
import app.storage.UserPrefs

import com.android.volley.Request
import com.android.volley.VolleyError
import com.evtefen.mobilethreatdefense.R
import com.evtefen.mobilethreatdefense.uipublicuser.dashboard.DashboardActivity
import com.evtefen.mobilethreatdefense.utils.CountryCodes
import com.evtefen.mobilethreatdefense.utils.HelperFunctions
import com.evtefen.mobilethreatdefense.utils.InputField

import org.json.JSONObject

class RegistrationEnterpriseActivity : AppCompatActivity(), RegistrationView, HelperFunctions.HelperCallback {

    /**
     * Replaced with a new Dialog on every attempt and null before the first, so onPause must use a
     * safe call.
     */
    private var progressDialog: Dialog? = null
    /**
     * Created during construction with this activity as its view; its results come back through
     * the overrides below.
     */
    private val presenter = RegistrationPresenter(this, RegistrationApi())
    /**
     * Holds the tablet or phone flag drawable of the picked country, chosen by R.bool.isTab.
     */
    private var flagResId: Int = 0
    /**
     * Defaults are sent when the user never opens the picker; nullable because the picker assigns
     * them through safe calls on a map lookup.
     */
    private var countryCallingCode: String? = "1"
    private var countryCode: String? = "USA"

    /**
     * MenuBuilder and MenuPopupHelper are restricted library APIs, so the lint warning is
     * suppressed for the popup code.
     */
    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration_enterprise)
        applyTypefaces()
        HelperFunctions.registerAlertCallback(this)
        ErrorRouter.setFieldErrorView(this)

        val countryList = CountryCodes.getCountryCodes()

        findViewById<LinearLayout>(ViewIds.country_code_layout_register_enterprise)?.setOnClickListener {
            val popup = PopupMenu(this, it)
            popup.inflate(R.menu.country_list_menu)
            popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem): Boolean {
                    // The country map is looked up by the menu item title, so menu titles must
                    // match its keys. For a missing key this text becomes null, but the !! icon
                    // lookups then throw.
                    findViewById<TextView>(ViewIds.tv_country_code_register_enterprise).text = countryList[item.title]?.countryCode
                    findViewById<ImageView>(ViewIds.iv_country_flag_register_enterprise).setImageResource(
                        if (resources.getBoolean(R.bool.isTab)) countryList[item.title]!!.tabIcon!!
                        else countryList[item.title]!!.phoneIcon!!
                    )
                    countryCode = countryList[item.title]?.countryIso
                    // Drops the first character of the displayed code; for "+44" the stored value
                    // is "44", matching the bare "1" default.
                    countryCallingCode = countryList[item.title]?.countryCode?.substring(1)
                    flagResId = if (resources.getBoolean(R.bool.isTab)) countryList[item.title]!!.tabIcon!!
                    else countryList[item.title]!!.phoneIcon!!
                    return true
                }
            })
            // Show the popup through a helper so the flag icons of the menu items are visible
            val menuBuilder = popup.menu as MenuBuilder
            val optionsMenuHelper = MenuPopupHelper(this, menuBuilder, it)
            optionsMenuHelper.setForceShowIcon(true)
            optionsMenuHelper.show()
        }

        findViewById<EditText>(ViewIds.ed_phone_number_register_enterprise)?.setOnEditorActionListener { view, actionId, event ->
            if ((event?.keyCode == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                // Only "fully_managed", "byod" and "both" start registration; any other
                // sub-profile value makes the key press do nothing.
                when (UserPrefs.accessor.getEnterpriseSubProfileType(this)) {
                    "fully_managed", "byod" -> beginRegistration()
                    "both" -> {
                        if (UserPrefs.accessor.getEnterpriseProfileType(this) == "both") {
                            // Must precede beginRegistration, because sendRegistrationRequest
                            // reads the profile type from prefs into the model, so the request
                            // carries "byod" instead of "both".
                            UserPrefs.accessor.setEnterpriseProfileType(this, "byod")
                            beginRegistration()
                            UserPrefs.accessor.setUserType(this, "Enterprise")
                        } else {
                            beginRegistration()
                        }
                    }
                }
            }
            // Returning false leaves the action unconsumed, so the system's default handling for
            // the key or done action still runs.
            false
        }

        // Same branching as the editor action above; a change to one should be made in both.
        findViewById<Button>(ViewIds.bt_next_register_enterprise).setOnClickListener {
            when (UserPrefs.accessor.getEnterpriseSubProfileType(this)) {
                "fully_managed", "byod" -> beginRegistration()
                "both" -> {
                    if (UserPrefs.accessor.getEnterpriseProfileType(this) == "both") {
                        UserPrefs.accessor.setEnterpriseProfileType(this, "byod")
                        beginRegistration()
                        UserPrefs.accessor.setUserType(this, "Enterprise")
                    } else {
                        beginRegistration()
                    }
                }
            }
        }

        findViewById<LinearLayout>(ViewIds.layout_description).setOnClickListener {
            HelperFunctions.showTooltip(this, getString(R.string.tool_tip_description_ent), findViewById(ViewIds.iv_info_description))
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a stored email overwrites whatever the user typed into the
        // field before leaving the screen.
        if (UserPrefs.accessor.getEnterpriseUserEmail(this@RegistrationEnterpriseActivity) != null) {
            findViewById<EditText>(ViewIds.ed_email_register_enterprise).setText(UserPrefs.accessor.getEnterpriseUserEmail(this@RegistrationEnterpriseActivity))
        }
    }

    /**
     * Disables Next to block duplicate submissions; only the failure callbacks re-enable it, since
     * success finishes the activity.
     */
    private fun beginRegistration() {
        progressDialog = Dialog(this@RegistrationEnterpriseActivity);
        HelperFunctions.setButtonEnabled(findViewById<Button>(ViewIds.bt_next_register_enterprise), false)
        HelperFunctions.setProgressVisible(progressDialog, true)

        sendRegistrationRequest()
    }

    private fun sendRegistrationRequest() {
        // Text fields are trimmed; the country values come from picker state or the defaults, and
        // profile type, coverage and subscription code come from preferences.
        val model = RegistrationData(
            HelperFunctions.getAndroidId(this),
            findViewById<EditText>(ViewIds.ed_phone_number_register_enterprise).text.toString().trim(),
            countryCallingCode,
            countryCode,
            findViewById<EditText>(ViewIds.ed_device_description_register_enterprise).text.toString().trim(),
            findViewById<EditText>(ViewIds.ed_email_register_enterprise).text.toString().trim(),
            findViewById<EditText>(ViewIds.ed_full_name_register_enterprise).text.toString().trim(),
            UserPrefs.accessor.getEnterpriseProfileType(this),
            UserPrefs.accessor.getNetworkCoverage(this),
            UserPrefs.accessor.getEnterpriseSubscriptionCode(this)
        )
        // Validation and the request both happen in the presenter; its outcome arrives through
        // showFieldError, showError or onRegistrationSuccess.
        presenter.validate(model)

    }

    private fun applyTypefaces() {
        // Typeface.createFromAsset throws if a font file is absent from assets, which would crash
        // onCreate.
        val regularFont = Typeface.createFromAsset(assets, "fonts/proximanovaregular.ttf")
        val boldFont = Typeface.createFromAsset(assets, "fonts/proximanovabold.ttf")

        findViewById<TextView>(ViewIds.tv_title_register_enterprise).typeface = boldFont
        findViewById<Button>(ViewIds.bt_next_register_enterprise).typeface = boldFont
        findViewById<TextView>(ViewIds.tv_title_full_name_register_enterprise).typeface = boldFont
        findViewById<TextView>(ViewIds.tv_title_email_register_enterprise).typeface = boldFont
        findViewById<TextView>(ViewIds.tv_title_device_description_register_enterprise).typeface = boldFont
        findViewById<TextView>(ViewIds.tv_title_phone_number_register_enterprise).typeface = boldFont
        findViewById<TextView>(ViewIds.tv_country_code_register_enterprise).typeface = regularFont
        findViewById<EditText>(ViewIds.ed_full_name_register_enterprise).typeface = regularFont
        findViewById<EditText>(ViewIds.ed_email_register_enterprise).typeface = regularFont
        findViewById<EditText>(ViewIds.ed_device_description_register_enterprise).typeface = regularFont
        findViewById<EditText>(ViewIds.ed_phone_number_register_enterprise).typeface = regularFont
    }

    override fun onPause() {
        super.onPause()
        // Dismisses the dialog so it does not outlive the window; the next attempt makes a fresh
        // one.
        progressDialog?.dismiss()
    }

    /**
     * Restores the form before marking the field, so the user can correct it and resubmit.
     * InputField values other than the three listed set no error but still re-enable Next.
     */
    override fun showFieldError(field: InputField, s: String?) {
        HelperFunctions.setProgressVisible(progressDialog, false)
        HelperFunctions.setButtonEnabled(findViewById<Button>(ViewIds.bt_next_register_enterprise), true)
        when (field) {
            InputField.FullName -> findViewById<EditText>(ViewIds.ed_full_name_register_enterprise).error = s
            InputField.Description -> findViewById<EditText>(ViewIds.ed_device_description_register_enterprise).error = s
            InputField.PhoneNumber -> findViewById<EditText>(ViewIds.ed_phone_number_register_enterprise).error = s
            else -> {
            }
        }
    }

    /**
     * Network and server failures are routed to ErrorRouter after the progress is hidden and Next
     * is re-enabled.
     */
    override fun showError(error: VolleyError) {
        HelperFunctions.setProgressVisible(progressDialog, false)
        HelperFunctions.setButtonEnabled(findViewById<Button>(ViewIds.bt_next_register_enterprise), true)
        ErrorRouter.handleError(error, this)
    }

    /**
     * Same as the string overload, but the message is resolved from a string resource id.
     */
    override fun showFieldError(field: InputField, messageID: Int) {
        HelperFunctions.setProgressVisible(progressDialog, false)
        HelperFunctions.setButtonEnabled(findViewById<Button>(ViewIds.bt_next_register_enterprise), true)
        when (field) {
            InputField.FullName -> findViewById<EditText>(ViewIds.ed_full_name_register_enterprise).error = getString(messageID)
            InputField.Description -> findViewById<EditText>(ViewIds.ed_device_description_register_enterprise).error = getString(messageID)
            InputField.PhoneNumber -> findViewById<EditText>(ViewIds.ed_phone_number_register_enterprise).error = getString(messageID)
            else -> {
            }
        }
    }

    override fun <T> submitRequest(req: Request<T>) {
        // Uses the app-wide queue from VolleyManager rather than a queue owned by this activity.
        VolleyManager.obtainInstance(this).addToRequestQueue(req)
    }

    override fun onRegistrationSuccess(response: JSONObject?) {
        HelperFunctions.setProgressVisible(progressDialog, false)
        // getJSONObject throws if "response" is missing, while optString gives an empty string
        // when "ijura_id" is absent.
        UserPrefs.accessor.setAccountToken(this, response?.getJSONObject("response")?.optString("ijura_id"))
        UserPrefs.accessor.setEnterpriseInfoSubmitted(this, true)
        UserPrefs.accessor.setUserType(this, "Enterprise")
        // CLEAR_TASK with NEW_TASK empties the back stack, so Back from the dashboard cannot
        // return to registration.
        startActivity(Intent(this, DashboardActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

}
