/*
 * Runs one screen for two flows, first registration and later profile update, and acts as the
 * RegisterView that the presenter calls back. onCreate builds the presenter, registers with
 * ErrorRouter, and then either loads the stored user for editing (sender "Menu") or prefills a
 * blank registration form. Register and update clicks send a DeviceRegistration or RegisterForm
 * through the presenter, and its replies come back through the show* callbacks, which hide the
 * progress dialog, fill fields or store tokens. State shared across these steps includes the Realm
 * instance, the current progressDialog, and mobileNumber, whose non-null value marks a loaded user
 * and keeps the main button enabled.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.register

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.ids.ViewIds
import app.network.VolleyManager
import app.network.PhoneVerifier
import app.network.ErrorRouter
import app.storage.SecurityPrefs
import app.storage.TokenRecord
import app.storage.UserPrefs
import app.storage.VpnProfileRecord
import com.android.volley.Request
import com.android.volley.VolleyError
import com.google.firebase.analytics.FirebaseAnalytics
import com.evtefen.mobilethreatdefense.R
import com.evtefen.mobilethreatdefense.uipublicuser.dashboard.DashboardActivity
import com.evtefen.mobilethreatdefense.uipublicuser.verificationcode.VerificationCodeActivity
import com.evtefen.mobilethreatdefense.utils.CountryCodes
import com.evtefen.mobilethreatdefense.utils.Country
import com.evtefen.mobilethreatdefense.utils.HelperFunctions
import com.evtefen.mobilethreatdefense.utils.InputField
import com.evtefen.mobilethreatdefense.utils.MobileSecurityApplication
import de.blinkt.openvpn.core.VpnStatus
import io.realm.Realm
import org.json.JSONObject
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu

class RegistrationActivity : AppCompatActivity(), RegisterView {

    /**
     * Opened when the activity object is constructed, before onCreate. If getDefaultInstance
     * throws, Realm is initialised with the application instance and the call is retried; any
     * other Exception is handled the same way. The application instance must be non-null, or the
     * !! throws. Every query on this screen goes through this instance, and onDestroy closes it,
     * so it must not be read after that.
     */
    private val realm: Realm = try {
        Realm.getDefaultInstance()
    } catch (e: IllegalStateException) {
        Realm.init(MobileSecurityApplication.getApplicationInstance()!!)
        Realm.getDefaultInstance()
    } catch (e: Exception) {
        Realm.init(MobileSecurityApplication.getApplicationInstance()!!)
        Realm.getDefaultInstance()
    }

    /**
     * Null until onCreate assigns it; every call uses ?., so a callback that arrives before then
     * does nothing.
     */
    private var presenter: RegistrationView? = null
    /**
     * Only the device-profile pencil listener and the update-flow branches change this, through
     * setEditable; it starts false.
     */
    private var editable: Boolean = false
    /**
     * Replaced with a new Dialog before each request is sent. The show* callbacks hide whichever
     * dialog is current, and onPause dismisses it.
     */
    private var progressDialog: Dialog? = null
    /**
     * Stays null until showDeviceRegistration loads a user. While non-null, markTermsNotAccepted
     * leaves the main button enabled, and onResume, showError and both showFieldError overloads
     * re-enable it.
     */
    private var mobileNumber: String? = null
    /**
     * The calling code that came with the loaded user. The update click compares it with
     * countryCode to tell whether the phone number was changed.
     */
    private var savedCountryCode: String? = null
    /**
     * The profile type the server returned for the loaded user, whereas selectedProfile is the tab
     * currently highlighted on screen. The update click branches on this value and compares the
     * two.
     */
    private var profileType: String? = null
    private var selectedProfile: String? = null
    /**
     * Holds the calling code without its first character, because every writer calls substring(1)
     * on Country.countryCode. For example, a map entry "+44" is stored as "44".
     */
    private var countryCode: String? = "1"
    private var countryIso: String? = "USA"
    private var countryFlagResId: Int = R.drawable.ic_us_flag
    /**
     * Reset to false on every onResume and after every error, so the box must be ticked again each
     * time the screen returns.
     */
    private var termsAccepted = false

    lateinit var mFirebaseAnalytics: FirebaseAnalytics

    // ---------------------------------------------------------------------------
    //  LIFECYCLE
    // ---------------------------------------------------------------------------

    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)

        // The api key and account token are read once here. loadUser calls elsewhere pass the
        // account token as it is read at the time of each call.
        presenter = RegisterPresenterImpl(
            view           = this,
            interactor     = UserRegistrationApi(),
            twilioInteractor = PhoneVerifier(),
            deviceToken    = UserPrefs.accessor.getApiKey(this),
            sessionId      = UserPrefs.accessor.getAccountToken(this)
        )

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Registers this activity with ErrorRouter in both roles before any request can start from
        // this screen.
        ErrorRouter.setRegistrationView(this)
        ErrorRouter.setFieldErrorView(this)

        applyTypefaces()

        // A missing extra gives null. The keys must match the callers' strings exactly.
        val sender               = intent.getStringExtra("Sender")
        val mobileFromIntent     = intent.getStringExtra("Mobile number of user")
        val countryCodeFromIntent = intent.getStringExtra("Country Code of user mobile number")

        // Only the exact sender "Menu" opens update mode; any other sender, or none, shows the
        // registration form.
        if (sender == "Menu") {
            setupUpdateScreen()
        } else {
            prefillRegistrationForm(mobileFromIntent, countryCodeFromIntent)
        }

        // The picker looks countries up by menu item title, so the titles in country_list_menu
        // must be keys of this map.
        val hashMap = CountryCodes.getCountryCodes()

        findViewById<LinearLayout>(ViewIds.country_code_layout_register)
            .setOnClickListener(CountryPickerClickListener(this, hashMap))

        // The tap is passed to the presenter rather than flipping termsAccepted here.
        findViewById<ImageView>(ViewIds.cb_Accept_terms).setOnClickListener {
            presenter?.toggleTerms()
        }

        // Opens the terms screen with the sender "Registration".
        findViewById<TextView>(ViewIds.tv_terms_register).setOnClickListener {
            val intent = Intent(this, TermsAndPolicyActivity::class.java)
            intent.putExtra("Sender", "Registration")
            startActivity(intent)
        }
    }

    override fun onDestroy() {
        // The Realm instance is closed before super.onDestroy. No query or dialog callback may use
        // realm after this point.
        realm.close()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Starting another activity triggers onPause, so the spinner does not stay open behind the
        // next screen.
        progressDialog?.dismiss()
    }

    override fun onResume() {
        super.onResume()

        // Reports the screen name on every resume; any failure is only printed.
        try {
            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics.setCurrentScreen(this, "Registration Screen", null)
            } else {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
                mFirebaseAnalytics.setCurrentScreen(this, "Registration Screen", null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Unticks the terms box on every return to this screen. markTermsNotAccepted disables the
        // button only when no user is loaded, and the next step re-enables it for a loaded user.
        termsAccepted = false
        markTermsNotAccepted()

        if (mobileNumber != null) {
            val btn = findViewById<Button>(ViewIds.bt_register_button_register_activity)
            HelperFunctions.setButtonEnabled(btn, true)
        }

        // Only the field is set here; the flag ImageView is left as it is.
        countryFlagResId = if (resources.getBoolean(R.bool.isTab))
            R.drawable.ic_india_flag_sw_600
        else
            R.drawable.ic_india_flag

        // While an email token is stored, each resume sends updateUser with the current field
        // values, that token and allowDuplicate "false". Each reply callback (showError,
        // showFieldError, showMessage, showDeviceRegistration) clears the token, so later resumes
        // do not send it again.
        if (UserPrefs.accessor.getEmailToken(this) != null) {
            presenter?.updateUser(
                RegisterForm(
                    description     = findViewById<EditText>(ViewIds.ed_device_description_register).text.toString(),
                    email           = findViewById<EditText>(ViewIds.ed_email_register).text.toString(),
                    fullName        = findViewById<EditText>(ViewIds.ed_full_name_register).text.toString(),
                    profileType     = selectedProfile,
                    reenterEmail    = findViewById<EditText>(ViewIds.ed_re_enter_email_register).text.toString(),
                    allowDuplicate  = "false",
                    emailToken      = UserPrefs.accessor.getEmailToken(this)
                )
            )
        } else if (mobileNumber != null) {
            // For a loaded user, the first VpnProfileRecord is checked. A record that exists but
            // is inactive opens the dashboard. Otherwise the loaded profile tab is highlighted
            // again, which also resets selectedProfile to the loaded type.
            val profile = realm.where(VpnProfileRecord::class.java).findFirst()
            if (profile != null && !profile.isActive()) {
                startActivity(Intent(this, DashboardActivity::class.java))
            } else {
                when {
                    profileType == "device" -> selectDeviceProfile()
                    profileType == "parental_device" -> selectParentalProfile()
                }
            }
        } else {
            Log.d("Registration", "null")
        }
    }

    // ---------------------------------------------------------------------------
    //  REGISTERVIEW
    // ---------------------------------------------------------------------------

    override fun toggleTerms() {
        // Ticking always enables the button. Unticking disables it only when no user is loaded.
        if (!termsAccepted) {
            termsAccepted = true
            markTermsAccepted()
        } else {
            termsAccepted = false
            markTermsNotAccepted()
        }
    }

    override fun hideProgress() {
        HelperFunctions.getRealmInstance(this)
    }

    override fun <T> submitRequest(req: Request<T>) {
        // Each request is added to the shared Volley queue, which is looked up again on every
        // call.
        VolleyManager.obtainInstance(this).addToRequestQueue(req)
    }

    /**
     * Undoes the submit state: hides the spinner, unticks terms and clears any email token, so the
     * next onResume will not resend the update. ErrorRouter.handleError runs last, after any
     * reload has started.
     */
    override fun showError(error: VolleyError) {
        HelperFunctions.setProgressVisible(progressDialog, false)
        termsAccepted = false
        markTermsNotAccepted()
        if (UserPrefs.accessor.getEmailToken(this) != null)
            UserPrefs.accessor.setEmailToken(this, null)
        if (mobileNumber != null) {
            val btn = findViewById<Button>(ViewIds.bt_register_button_register_activity)
            HelperFunctions.setButtonEnabled(btn, true)
            // With a session token present, loadUser runs again under a fresh progress
            // dialog, as in setupUpdateMode.
            if (UserPrefs.accessor.getAccountToken(this) != null) {
                progressDialog = Dialog(this)
                HelperFunctions.setProgressVisible(progressDialog, true)
                presenter?.loadUser(UserPrefs.accessor.getAccountToken(this))
            }
        }
        ErrorRouter.handleError(error, this)
    }

    override fun showTwilioSuccess(response: JSONObject) {
        // getJSONObject and getString throw JSONException if the nested response object or its id
        // field is missing. The id is stored through UserPrefs.
        UserPrefs.accessor.setTwilioToken(this, response.getJSONObject("response").getString("twilio_id"))
    }

    /**
     * Differs from showVerificationSuccess only in the Sender extra: "Registration" here and
     * "Update Profile" there.
     */
    override fun navigateToVerification() {
        HelperFunctions.setProgressVisible(progressDialog, false)
        val intent = Intent(this, VerificationCodeActivity::class.java)
        intent.putExtra("Sender", "Registration")
        startActivity(intent)
    }

    override fun showVerificationSuccess() {
        HelperFunctions.setProgressVisible(progressDialog, false)
        val intent = Intent(this, VerificationCodeActivity::class.java)
        intent.putExtra("Sender", "Update Profile")
        startActivity(intent)
    }

    override fun showCodeVerified() {
        // Order matters: the VPN is disconnected while its Realm data still exists, and only then
        // is Realm cleared, notifications removed and the user type set to "Public". The
        // registration is then rebuilt from the current fields.
        HelperFunctions.disconnectVpn(this, realm)
        HelperFunctions.clearRealm(realm)
        HelperFunctions.clearNotifications(this)
        UserPrefs.accessor.setUserType(this, "Public")
        // Takes selectedProfile as the profile, while the register click takes the stored
        // TokenRecord. The arguments are positional, so they must stay in the constructor order
        // used with names in prefillRegistrationForm: phone, calling code, ISO, description,
        // profile, email, re-entered email, name, device id.
        presenter?.submitRegistration(
            DeviceRegistration(
                findViewById<EditText>(ViewIds.ed_phone_number_register).text.toString(),
                countryCode, countryIso,
                findViewById<EditText>(ViewIds.ed_device_description_register).text.toString(),
                selectedProfile,
                findViewById<EditText>(ViewIds.ed_email_register).text.toString(),
                findViewById<EditText>(ViewIds.ed_re_enter_email_register).text.toString(),
                findViewById<EditText>(ViewIds.ed_full_name_register).text.toString(),
                HelperFunctions.getAndroidId(this)
            ),
            UserPrefs.accessor.getApiKey(this)
        )
    }

    /**
     * Fills the form with the user returned by the server. It also records the loaded phone,
     * calling code and profile type, which the update click compares against later.
     */
    override fun showDeviceRegistration(body: DeviceRegistration) {
        HelperFunctions.setProgressVisible(progressDialog, false)

        countryCode = body.countryCallingCode
        // DeviceRegistration.countryCode carries the ISO value and countryCallingCode carries the
        // numeric code. That is why the two are assigned crosswise here.
        countryIso  = body.countryCode
        mobileNumber = body.phoneNumber
        savedCountryCode = body.countryCallingCode
        profileType = body.profileType

        // Every country whose code without its first character equals the loaded calling code
        // updates the label and flag. For example, "44" matches "+44". If several countries share
        // a code, the last match in HashMap iteration order wins. A matching entry with no icon
        // throws NullPointerException.
        for ((key, value) in CountryCodes.getCountryCodes()) {
            if (value.countryCode?.substring(1) == body.countryCallingCode) {
                findViewById<TextView>(ViewIds.tv_country_code_register).text = value.countryCode
                countryFlagResId = if (resources.getBoolean(R.bool.isTab))
                    value.tabIcon ?: throw NullPointerException()
                else
                    value.phoneIcon ?: throw NullPointerException()
                findViewById<ImageView>(ViewIds.iv_country_flag_register)
                    .setImageResource(countryFlagResId)
            }
        }

        findViewById<EditText>(ViewIds.ed_phone_number_register).setText(body.phoneNumber)
        // Html.fromHtml turns markup and entities into plain text, so "A &amp; B" is shown as "A &
        // B".
        findViewById<EditText>(ViewIds.ed_device_description_register)
            .setText(Html.fromHtml(body.deviceDescription).toString())
        findViewById<EditText>(ViewIds.ed_email_register).setText(body.email)
        findViewById<EditText>(ViewIds.ed_re_enter_email_register).setText(body.reenterEmail)
        findViewById<EditText>(ViewIds.ed_full_name_register).setText(body.fullName)

        // The pencil becomes visible, and editing mode starts off. The phone field's actual state
        // is then set by the profile branch below.
        findViewById<ImageView>(ViewIds.iv_editable).visibility = View.VISIBLE
        editable = false

        findViewById<Button>(ViewIds.bt_register_button_register_activity)
            .let { HelperFunctions.setButtonEnabled(it, true) }

        if (UserPrefs.accessor.getEmailToken(this) != null)
            UserPrefs.accessor.setEmailToken(this, null)

        // Device profiles may toggle phone editing with the pencil. Parental profiles lock the
        // phone and both email fields, and their pencil calls showChildProfileAlert instead.
        when {
            // Each pencil tap flips the editable flag and the phone/country controls together. The
            // first tap enables editing, because editable was just set to false. Any other
            // profileType matches neither branch, so no tab is highlighted and the pencil gets no
            // listener here.
            profileType == "device" -> {
                selectDeviceProfile()
                findViewById<ImageView>(ViewIds.iv_editable).setOnClickListener {
                    if (isEditable()) {
                        setEditable(false)
                        disablePhoneEditing()
                    } else {
                        setEditable(true)
                        enablePhoneEditing()
                    }
                }
            }
            profileType == "parental_device" -> {
                selectParentalProfile()
                disablePhoneEditing()
                findViewById<EditText>(ViewIds.ed_email_register).apply {
                    alpha = 0.5f; isCursorVisible = false
                    isLongClickable = false; isEnabled = false
                }
                findViewById<EditText>(ViewIds.ed_re_enter_email_register).apply {
                    alpha = 0.5f; isCursorVisible = false
                    isLongClickable = false; isEnabled = false
                }
                findViewById<ImageView>(ViewIds.iv_editable).setOnClickListener {
                    HelperFunctions.showChildProfileAlert(this)
                }
            }
        }
    }

    override fun showRegistrationSuccess(
        response: JSONObject?,
        fullName: String?,
        email: String?,
        phoneNumber: String?,
        countryCallingCode: String?
    ) {
        // A null response does nothing. Otherwise the profile type is saved as the TokenRecord and
        // the nested account id as the account token. Then a VpnProfileRecord is saved with id 0,
        // the given name and email, inactive, and an ISO resolved from the calling code. A missing
        // JSON key throws JSONException.
        if (response != null) {
            HelperFunctions.saveTokenRecord(realm, response.getJSONObject("response").getString("profile_type"))
            UserPrefs.accessor.setAccountToken(this, response.getJSONObject("response").getString("ijura_id"))
            HelperFunctions.saveProfileRecord(realm, VpnProfileRecord(0, fullName, email, false, HelperFunctions.resolveCountryIso(countryCallingCode)))
        }
    }

    /**
     * Handles the reply to an update. The form's profile type is compared with the stored
     * TokenRecord. If there is no stored record and the form type is not null, the two count as
     * different. If a record exists but form is null, they also differ, and the !! below throws.
     */
    override fun showMessage(message: String?, form: RegisterForm?) {
        val btn = findViewById<Button>(ViewIds.bt_register_button_register_activity)
        HelperFunctions.setButtonEnabled(btn, true)
        HelperFunctions.setProgressVisible(progressDialog, false)

        val existingToken = realm.where(TokenRecord::class.java).findFirst()
        val sameProfile   = form?.profileType == existingToken?.getToken()

        // A profile change stores the new type and drops the email token. It also clears the saved
        // VPN profile and turns VPN off in Realm. The success dialog then restarts the app at the
        // dashboard. A null message shows no dialog, so neither the navigation nor the reload
        // happens.
        if (!sameProfile) {
            HelperFunctions.saveTokenRecord(realm, form?.profileType!!)

            if (UserPrefs.accessor.getEmailToken(this) != null)
                UserPrefs.accessor.setEmailToken(this, null)

            // Both branches clear the stored VPN profile; only an active VPN is also disconnected.
            if (VpnStatus.isVPNActive()) {
                SecurityPrefs.setVpnProfile(this, null, null)
                HelperFunctions.disconnectVpn(this, realm)
            } else {
                SecurityPrefs.setVpnProfile(this, null, null)
            }

            HelperFunctions.setVpnEnabled(realm, false)
            message?.let { showResultDialog(it, true) }
        } else {
            message?.let { showResultDialog(it, false) }
        }
    }

    /**
     * Resets the screen the same way as showError, but starts no reload. The message is set on the
     * matching field, and any field not listed, including ReSendEmail, is ignored.
     */
    override fun showFieldError(field: InputField, msg: String?) {
        HelperFunctions.setProgressVisible(progressDialog, false)
        termsAccepted = false
        markTermsNotAccepted()
        if (mobileNumber != null) {
            HelperFunctions.setButtonEnabled(
                findViewById<Button>(ViewIds.bt_register_button_register_activity), true)
        }
        if (UserPrefs.accessor.getEmailToken(this) != null)
            UserPrefs.accessor.setEmailToken(this, null)

        when (field) {
            InputField.PhoneNumber -> findViewById<EditText>(ViewIds.ed_phone_number_register).error = msg
            InputField.Description -> findViewById<EditText>(ViewIds.ed_device_description_register).error = msg
            InputField.Email       -> findViewById<EditText>(ViewIds.ed_email_register).error = msg
            InputField.FullName    -> findViewById<EditText>(ViewIds.ed_full_name_register_enterprise).error = msg
            else -> {}
        }
    }

    /**
     * Same as the String overload, but the text comes from a string resource, and the re-entered
     * email field (ReSendEmail) is handled here too.
     */
    override fun showFieldError(field: InputField, resId: Int) {
        HelperFunctions.setProgressVisible(progressDialog, false)
        termsAccepted = false
        markTermsNotAccepted()
        if (mobileNumber != null) {
            HelperFunctions.setButtonEnabled(
                findViewById<Button>(ViewIds.bt_register_button_register_activity), true)
        }
        if (UserPrefs.accessor.getEmailToken(this) != null)
            UserPrefs.accessor.setEmailToken(this, null)

        when (field) {
            InputField.PhoneNumber -> findViewById<EditText>(ViewIds.ed_phone_number_register).error = getString(resId)
            InputField.Description -> findViewById<EditText>(ViewIds.ed_device_description_register).error = getString(resId)
            InputField.Email       -> findViewById<EditText>(ViewIds.ed_email_register).error = getString(resId)
            InputField.ReSendEmail -> findViewById<EditText>(ViewIds.ed_re_enter_email_register).error = getString(resId)
            InputField.FullName    -> findViewById<EditText>(ViewIds.ed_full_name_register_enterprise).error = getString(resId)
            else -> {}
        }
    }

    // ---------------------------------------------------------------------------
    //  PRIVATE HELPERS
    // ---------------------------------------------------------------------------

    private fun disablePhoneEditing() {
        // Dims the phone field and the country picker and shows the active pencil at full opacity,
        // which is the opposite of enablePhoneEditing.
        findViewById<EditText>(ViewIds.ed_phone_number_register).alpha = 0.5f
        findViewById<ImageView>(ViewIds.iv_editable).setImageResource(R.drawable.ic_edit_active)
        findViewById<ImageView>(ViewIds.iv_editable).alpha = 1f
        setEditTextState(false, findViewById<EditText>(ViewIds.ed_phone_number_register))
        findViewById<LinearLayout>(ViewIds.country_code_layout_register).alpha = 0.5f
        findViewById<LinearLayout>(ViewIds.country_code_layout_register).isClickable = false
    }

    /**
     * Enabling restores every touch and focus flag. Disabling leaves the focusable flags untouched
     * and relies on isEnabled false to block input.
     */
    private fun setEditTextState(enabled: Boolean, view: EditText) {
        if (enabled) {
            view.isClickable = true; view.isCursorVisible = true
            view.isLongClickable = true; view.isFocusable = true
            view.isFocusableInTouchMode = true; view.isEnabled = true
        } else {
            view.isClickable = false; view.isCursorVisible = false
            view.isLongClickable = false; view.isEnabled = false
        }
    }

    /**
     * Undoes disablePhoneEditing: full opacity for the phone and picker, a dimmed inactive pencil,
     * and a clickable country row.
     */
    private fun enablePhoneEditing() {
        findViewById<EditText>(ViewIds.ed_phone_number_register).alpha = 1f
        findViewById<ImageView>(ViewIds.iv_editable).setImageResource(R.drawable.ic_edit)
        findViewById<ImageView>(ViewIds.iv_editable).alpha = 0.5f
        findViewById<LinearLayout>(ViewIds.country_code_layout_register).alpha = 1f
        findViewById<LinearLayout>(ViewIds.country_code_layout_register).isClickable = true
        setEditTextState(true, findViewById<EditText>(ViewIds.ed_phone_number_register))
    }

    /**
     * Sets selectedProfile and swaps the two tab backgrounds and colours. Below API 23 the colour
     * is read without the theme. The titles switch to the device wording.
     */
    private fun selectDeviceProfile() {
        selectedProfile = "device"
        findViewById<TextView>(ViewIds.tv_profile_Device).background =
            resources.getDrawable(R.drawable.bg_profile_active, theme)
        findViewById<TextView>(ViewIds.tv_profile_Device).setTextColor(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                resources.getColor(R.color.white, theme)
            else resources.getColor(R.color.white))

        findViewById<TextView>(ViewIds.tv_profile_parental).background =
            resources.getDrawable(R.drawable.bg_profile_inactive, theme)
        findViewById<TextView>(ViewIds.tv_profile_parental).setTextColor(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                resources.getColor(R.color.text_profile_unselected, theme)
            else resources.getColor(R.color.text_profile_unselected))

        findViewById<TextView>(ViewIds.tv_title_phone_number_register)
            .text = getString(R.string.register_tv_mobile_number)
        findViewById<TextView>(ViewIds.tv_title_email_register)
            .text = getString(R.string.register_tv_email)
    }

    /**
     * Mirror of selectDeviceProfile for the parental tab and its titles.
     */
    private fun selectParentalProfile() {
        selectedProfile = "parental_device"
        findViewById<TextView>(ViewIds.tv_profile_Device).background =
            resources.getDrawable(R.drawable.bg_profile_inactive, theme)
        findViewById<TextView>(ViewIds.tv_profile_Device).setTextColor(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                resources.getColor(R.color.text_profile_unselected, theme)
            else resources.getColor(R.color.text_profile_unselected))

        findViewById<TextView>(ViewIds.tv_profile_parental).background =
            resources.getDrawable(R.drawable.bg_profile_active, theme)
        findViewById<TextView>(ViewIds.tv_profile_parental).setTextColor(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                resources.getColor(R.color.white, theme)
            else resources.getColor(R.color.white))

        findViewById<TextView>(ViewIds.tv_title_phone_number_register)
            .text = getString(R.string.register_tv_mobile_number_for_parental)
        findViewById<TextView>(ViewIds.tv_title_email_register)
            .text = getString(R.string.register_tv_email_for_parental)
    }

    /**
     * Update-mode button: disables itself, shows a new spinner and clears the email errors. It
     * then branches on the profile type loaded from the server, not on the tab currently selected.
     */
    private fun setupUpdateScreen() {
        setupUpdateMode()
        findViewById<TextView>(ViewIds.tv_title_register).text = "Update"
        findViewById<Button>(ViewIds.bt_register_button_register_activity)
            .setOnClickListener {
                HelperFunctions.setButtonEnabled(
                    findViewById<Button>(ViewIds.bt_register_button_register_activity), false)
                progressDialog = Dialog(this)
                HelperFunctions.setProgressVisible(progressDialog, true)
                findViewById<EditText>(ViewIds.ed_email_register).error = null
                findViewById<EditText>(ViewIds.ed_re_enter_email_register).error = null

                when {
                    // If no user has loaded yet, profileType is null and neither branch runs. In
                    // that case the button stays disabled and the spinner stays up.
                    getProfileType() == "device" -> {
                        // The number counts as unchanged only if both the text and the calling
                        // code match the loaded values. For example, if "5551234567" was loaded
                        // with "1" and the user picks "+44", the confirmation dialog opens.
                        // Unchanged numbers send trimmed fields with selectedProfile and
                        // allowDuplicate "true".
                        if (getMobileNumber() == findViewById<EditText>(ViewIds.ed_phone_number_register).text.toString()
                            && getSavedCountryCode() == countryCode) {
                            setEditable(false)
                            disablePhoneEditing()
                            presenter?.updateUser(
                                RegisterForm(
                                    description  = findViewById<EditText>(ViewIds.ed_device_description_register).text.toString().trim(),
                                    email        = findViewById<EditText>(ViewIds.ed_email_register).text.toString().trim(),
                                    fullName     = findViewById<EditText>(ViewIds.ed_full_name_register).text.toString().trim(),
                                    profileType  = getSelectedProfile(),
                                    reenterEmail  = findViewById<EditText>(ViewIds.ed_re_enter_email_register).text.toString().trim(),
                                    allowDuplicate  = "true"
                                )
                            )
                        } else {
                            showUpdateConfirmationDialog()
                        }
                    }
                    getProfileType() == "parental_device" -> {
                        // For a parental profile, only an unchanged profile type is sent as an
                        // update. Switching to device calls presenter.verifyEmail instead.
                        if (getProfileType() == getSelectedProfile()) {
                            presenter?.updateUser(
                                RegisterForm(
                                    description  = findViewById<EditText>(ViewIds.ed_device_description_register).text.toString().trim(),
                                    email        = findViewById<EditText>(ViewIds.ed_email_register).text.toString().trim(),
                                    fullName     = findViewById<EditText>(ViewIds.ed_full_name_register).text.toString().trim(),
                                    profileType  = getProfileType(),
                                    reenterEmail  = findViewById<EditText>(ViewIds.ed_re_enter_email_register).text.toString().trim(),
                                    allowDuplicate  = "false"
                                )
                            )
                        } else {
                            presenter?.verifyEmail()
                        }
                    }
                }
            }
    }

    /**
     * The dialog cannot be cancelled, so the spinner from the update click ends only through one
     * of its two buttons.
     */
    private fun showUpdateConfirmationDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.dialog_text_for_update_mobile_number))
        builder.setCancelable(false)

        // Runs every check instead of stopping at the first, so all failing fields show their
        // errors together. A phone under 10 characters fails; for example, "12345" has length 5.
        // The first email is validated untrimmed and the re-entered one trimmed, and the match
        // test trims both. Only when every check passes does the presenter's deleteUser run.
        builder.setPositiveButton("Yes") { dialog, _ ->
            var valid = when {
                findViewById<EditText>(ViewIds.ed_phone_number_register).text.isNullOrEmpty() -> {
                    findViewById<EditText>(ViewIds.ed_phone_number_register).error = getString(R.string.error_mobile_number_blank); false }
                findViewById<EditText>(ViewIds.ed_phone_number_register).text.length < 10 -> {
                    findViewById<EditText>(ViewIds.ed_phone_number_register).error = getString(R.string.error_mobile_number_length); false }
                else -> true
            }

            if (findViewById<EditText>(ViewIds.ed_device_description_register).text.isNullOrEmpty()) {
                findViewById<EditText>(ViewIds.ed_device_description_register).error = getString(R.string.error_device_description_blank)
                valid = false
            }

            findViewById<EditText>(ViewIds.ed_email_register).error = null
            findViewById<EditText>(ViewIds.ed_re_enter_email_register).error = null
            when {
                findViewById<EditText>(ViewIds.ed_email_register).text.isNullOrEmpty() -> {
                    findViewById<EditText>(ViewIds.ed_email_register).error = getString(R.string.error_email_blank); valid = false }
                !HelperFunctions.isValidEmail(findViewById<EditText>(ViewIds.ed_email_register).text) -> {
                    findViewById<EditText>(ViewIds.ed_email_register).error = getString(R.string.error_email_invalid); valid = false }
            }
            when {
                findViewById<EditText>(ViewIds.ed_re_enter_email_register).text.isNullOrEmpty() -> {
                    findViewById<EditText>(ViewIds.ed_re_enter_email_register).error = getString(R.string.error_reenter_email_blank); valid = false }
                !HelperFunctions.isValidEmail(findViewById<EditText>(ViewIds.ed_re_enter_email_register).text.trim()) -> {
                    findViewById<EditText>(ViewIds.ed_re_enter_email_register).error = getString(R.string.error_reenter_email_invalid); valid = false }
                findViewById<EditText>(ViewIds.ed_email_register).text.trim().toString() !=
                        findViewById<EditText>(ViewIds.ed_re_enter_email_register).text.trim().toString() -> {
                    findViewById<EditText>(ViewIds.ed_re_enter_email_register).error = getString(R.string.error_reenter_email_not_same); valid = false }
            }

            if (valid) {
                presenter?.deleteUser()
            } else {
                HelperFunctions.setProgressVisible(getProgressDialog(), false)
                findViewById<Button>(ViewIds.bt_register_button_register_activity)
                    .let { HelperFunctions.setButtonEnabled(it, true) }
            }
            dialog?.dismiss()
        }

        // Declining a number change puts back the loaded phone text, locks editing again and sends
        // the update with the stored TokenRecord profile and allowDuplicate "true".
        builder.setNegativeButton("No") { dialog, _ ->
            val token = realm.where(TokenRecord::class.java).findFirst()
            setEditable(false)
            disablePhoneEditing()
            findViewById<EditText>(ViewIds.ed_phone_number_register).setText(getMobileNumber())
            presenter?.updateUser(
                RegisterForm(
                    description  = findViewById<EditText>(ViewIds.ed_device_description_register).text.toString(),
                    email        = findViewById<EditText>(ViewIds.ed_email_register).text.toString(),
                    fullName     = findViewById<EditText>(ViewIds.ed_full_name_register).text.toString(),
                    profileType  = token?.getToken(),
                    reenterEmail  = findViewById<EditText>(ViewIds.ed_re_enter_email_register).text.toString(),
                    allowDuplicate  = "true"
                )
            )
            dialog?.dismiss()
        }

        builder.show()
    }

    /**
     * The button starts disabled, and ticking the terms enables it. The prefill runs only when
     * both extras are present. The code extra is used as a map key. A key missing from the map
     * leaves countryCode and countryIso null, and the flag lookup then throws
     * NullPointerException.
     */
    private fun prefillRegistrationForm(mobile: String?, code: String?) {
        HelperFunctions.setButtonEnabled(
            findViewById<Button>(ViewIds.bt_register_button_register_activity), false)

        if (mobile != null && code != null) {
            findViewById<EditText>(ViewIds.ed_phone_number_register).setText(mobile)
            val hashMap = CountryCodes.getCountryCodes()
            // Drops the first character of the map's code; for example, "+91" becomes "91".
            countryCode = hashMap[code]?.countryCode?.substring(1)
            countryIso  = hashMap[code]?.countryIso
            countryFlagResId = if (resources.getBoolean(R.bool.isTab))
                hashMap[code]?.tabIcon ?: throw NullPointerException()
            else
                hashMap[code]?.phoneIcon ?: throw NullPointerException()
            findViewById<TextView>(ViewIds.tv_country_code_register).text = hashMap[code]?.countryCode
            findViewById<ImageView>(ViewIds.iv_country_flag_register).setImageResource(countryFlagResId)
        }

        // Registration click. The profile is taken from the stored TokenRecord, not from the tabs,
        // because the tabs get click listeners only in update mode. All text is trimmed before it
        // is sent.
        findViewById<Button>(ViewIds.bt_register_button_register_activity)
            .setOnClickListener {
                progressDialog = Dialog(this)
                HelperFunctions.setProgressVisible(progressDialog, true)
                HelperFunctions.setButtonEnabled(
                    findViewById<Button>(ViewIds.bt_register_button_register_activity), false)

                val token = realm.where(TokenRecord::class.java).findFirst()
                findViewById<EditText>(ViewIds.ed_email_register).error = null
                findViewById<EditText>(ViewIds.ed_re_enter_email_register).error = null

                presenter?.submitRegistration(
                    DeviceRegistration(
                        phoneNumber                    = findViewById<EditText>(ViewIds.ed_phone_number_register).text.toString().trim(),
                        countryCallingCode             = countryCode,
                        countryCode                    = countryIso,
                        deviceDescription              = findViewById<EditText>(ViewIds.ed_device_description_register).text.toString().trim(),
                        profileType                    = token?.getToken(),
                        email                          = findViewById<EditText>(ViewIds.ed_email_register).text.toString().trim(),
                        reenterEmail                   = findViewById<EditText>(ViewIds.ed_re_enter_email_register).text.toString().trim(),
                        fullName                       = findViewById<EditText>(ViewIds.ed_full_name_register).text.toString().trim(),
                        deviceId                       = HelperFunctions.getAndroidId(this)
                    ),
                    UserPrefs.accessor.getApiKey(this)
                )
            }

        // Highlights the stored profile. If no record exists, no tab is highlighted and
        // selectedProfile stays null.
        val token = realm.where(TokenRecord::class.java).findFirst()
        if (token?.getToken() == "device") selectDeviceProfile()
        else if (token?.getToken() == "parental_device") selectParentalProfile()
    }

    /**
     * Locks the phone field and hides both the pencil and the terms row. Only
     * showDeviceRegistration makes the pencil visible again. The profile tabs become clickable
     * only on this path.
     */
    private fun setupUpdateMode() {
        setEditTextState(false, findViewById<EditText>(ViewIds.ed_phone_number_register))
        findViewById<ImageView>(ViewIds.iv_editable).visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.layout_terms_and_condition).visibility = View.GONE
        disablePhoneEditing()
        progressDialog = Dialog(this)
        HelperFunctions.setProgressVisible(progressDialog, true)
        // Calls loadUser with the stored session token behind a progress dialog as
        // soon as the screen opens.
        presenter?.loadUser(UserPrefs.accessor.getAccountToken(this))
        findViewById<Button>(ViewIds.bt_register_button_register_activity)
            .text = getString(R.string.register_bt_for_update)
        findViewById<TextView>(ViewIds.tv_profile_Device).setOnClickListener {
            selectDeviceProfile()
        }
        findViewById<TextView>(ViewIds.tv_profile_parental).setOnClickListener {
            selectParentalProfile()
        }
    }

    /**
     * The dialog cannot be cancelled, and its OK button either moves to the dashboard or reloads
     * the user.
     */
    private fun showResultDialog(message: String, success: Boolean) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        builder.setCancelable(false)
        builder.setPositiveButton("Ok") { dialog, _ ->
            dialog?.dismiss()
            when {
                success -> {
                    // CLEAR_TASK together with NEW_TASK replaces the whole back stack with the
                    // dashboard, so Back will not return here.
                    val intent = Intent(this, DashboardActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    finish()
                    startActivity(intent)
                }
                else -> {
                    // Without a profile change, loadUser runs again under a new
                    // progress dialog.
                    progressDialog = Dialog(this)
                    HelperFunctions.setProgressVisible(getProgressDialog(), true)
                    presenter?.loadUser(UserPrefs.accessor.getAccountToken(this))
                }
            }
        }
        builder.show()
    }

    private fun applyTypefaces() {
        // Both fonts are loaded from assets on each onCreate, and createFromAsset throws if a file
        // is missing. Titles and the button use bold; inputs and tabs use regular.
        val proximaNovaRegular = Typeface.createFromAsset(assets, "fonts/proximanovaregular.ttf")
        val proximaNovaBold    = Typeface.createFromAsset(assets, "fonts/proximanovabold.ttf")

        findViewById<TextView>(ViewIds.tv_title_register).setTypeface(proximaNovaBold)
        findViewById<Button>(ViewIds.bt_register_button_register_activity).setTypeface(proximaNovaBold)
        findViewById<TextView>(ViewIds.tv_title_phone_number_register).setTypeface(proximaNovaBold)
        findViewById<TextView>(ViewIds.tv_title_device_description_register).setTypeface(proximaNovaBold)
        findViewById<TextView>(ViewIds.tv_title_profile_type_register).setTypeface(proximaNovaBold)
        findViewById<TextView>(ViewIds.tv_title_email_register).setTypeface(proximaNovaBold)
        findViewById<TextView>(ViewIds.tv_title_re_enter_email_register).setTypeface(proximaNovaBold)
        findViewById<TextView>(ViewIds.tv_title_full_name_register).setTypeface(proximaNovaBold)
        findViewById<TextView>(ViewIds.tv_country_code_register).setTypeface(proximaNovaRegular)
        findViewById<EditText>(ViewIds.ed_phone_number_register).setTypeface(proximaNovaRegular)
        findViewById<EditText>(ViewIds.ed_device_description_register).setTypeface(proximaNovaRegular)
        findViewById<EditText>(ViewIds.ed_email_register).setTypeface(proximaNovaRegular)
        findViewById<EditText>(ViewIds.ed_re_enter_email_register).setTypeface(proximaNovaRegular)
        findViewById<EditText>(ViewIds.ed_full_name_register).setTypeface(proximaNovaRegular)
        findViewById<TextView>(ViewIds.tv_profile_Device).setTypeface(proximaNovaRegular)
        findViewById<TextView>(ViewIds.tv_profile_parental).setTypeface(proximaNovaRegular)
        findViewById<TextView>(ViewIds.tv_terms_register).setTypeface(proximaNovaRegular)
    }

    /**
     * The tablet or phone icon is chosen by R.bool.isTab. Accepting always enables the button.
     */
    private fun markTermsAccepted() {
        findViewById<ImageView>(ViewIds.cb_Accept_terms).setImageDrawable(
            if (resources.getBoolean(R.bool.isTab))
                resources.getDrawable(R.drawable.ic_check_sw_600, theme)
            else resources.getDrawable(R.drawable.ic_check, theme))
        HelperFunctions.setButtonEnabled(
            findViewById<Button>(ViewIds.bt_register_button_register_activity), true)
    }

    /**
     * Disables the button only while no user is loaded, so the update screen's button is never
     * blocked by the terms box.
     */
    private fun markTermsNotAccepted() {
        findViewById<ImageView>(ViewIds.cb_Accept_terms).setImageDrawable(
            if (resources.getBoolean(R.bool.isTab))
                resources.getDrawable(R.drawable.ic_uncheck_sw_600, theme)
            else resources.getDrawable(R.drawable.ic_uncheck, theme))
        if (mobileNumber == null) {
            HelperFunctions.setButtonEnabled(
                findViewById<Button>(ViewIds.bt_register_button_register_activity), false)
        }
    }

    // ---------------------------------------------------------------------------
    //  ACCESSORS
    // ---------------------------------------------------------------------------

    fun setEditable(value: Boolean) {
        // Called by the pencil listener and both update paths; it affects only the flag and not
        // the views.
        editable = value
    }

    /**
     * Reading through this getter picks up whichever dialog was most recently assigned, including
     * one replaced after a dialog was built.
     */
    fun getProgressDialog(): Dialog? = progressDialog
    fun setProgressDialog(dialog: Dialog?) {
        progressDialog = dialog
    }

    fun getSelectedProfile(): String? = selectedProfile
    fun isEditable(): Boolean = editable
    fun getMobileNumber(): String? = mobileNumber
    fun getSavedCountryCode(): String? = savedCountryCode
    fun getProfileType(): String? = profileType

    // ---------------------------------------------------------------------------
    //  COUNTRY PICKER
    // ---------------------------------------------------------------------------

    class CountryPickerClickListener(
        private val activity: RegistrationActivity,
        private val map: HashMap<String, Country>
    ) : View.OnClickListener {

        /**
         * A PopupMenu is inflated, but it is shown through MenuPopupHelper so that
         * setForceShowIcon can display the flag icons. The item listener is set on popupMenu,
         * whose menu the helper shows.
         */
        override fun onClick(view: View) {
            val popupMenu = PopupMenu(activity, view)
            popupMenu.inflate(R.menu.country_list_menu)
            popupMenu.setOnMenuItemClickListener(CountryMenuItemListener(this))
            val menuBuilder = popupMenu.menu as MenuBuilder
            val popupHelper = MenuPopupHelper(activity, menuBuilder, view)
            popupHelper.setForceShowIcon(true)
            popupHelper.show()
        }

        class CountryMenuItemListener(
            private val outer: CountryPickerClickListener
        ) : PopupMenu.OnMenuItemClickListener {

            /**
             * The item title is the map key. A title with no entry sets a null label and then
             * throws NullPointerException at the icon lookup. The activity's code, ISO and flag
             * fields are updated, but savedCountryCode is not. So in update mode, picking any
             * other country sends the update click to the confirmation dialog. The method always
             * returns true.
             */
            override fun onMenuItemClick(item: MenuItem): Boolean {
                outer.activity.findViewById<TextView>(ViewIds.tv_country_code_register)
                    .text = outer.map[item.title]?.countryCode

                outer.activity.findViewById<ImageView>(ViewIds.iv_country_flag_register).setImageResource(
                    if (outer.activity.resources.getBoolean(R.bool.isTab))
                        outer.map[item.title]?.tabIcon ?: throw NullPointerException()
                    else
                        outer.map[item.title]?.phoneIcon ?: throw NullPointerException()
                )

                outer.activity.countryIso  = outer.map[item.title]?.countryIso
                outer.activity.countryCode = outer.map[item.title]?.countryCode?.substring(1)
                outer.activity.countryFlagResId = if (outer.activity.resources.getBoolean(R.bool.isTab))
                    outer.map[item.title]?.tabIcon ?: throw NullPointerException()
                else
                    outer.map[item.title]?.phoneIcon ?: throw NullPointerException()

                return true
            }
        }
    }
}
