package com.evtefen.mobilethreatdefense.uipublicuser.dashboard

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.app.AlarmManager
import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Color
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import app.ui.ids.ViewIds
import app.network.EmailVerifier
import app.network.ErrorRouter
import app.network.PhoneVerifier
import app.network.VolleyManager
import app.storage.SecurityFlagsRecord
import app.storage.SecurityPrefs
import app.storage.TokenRecord
import app.storage.UserPrefs
import app.storage.VpnProfileRecord

import com.android.volley.Request
import com.android.volley.VolleyError
import com.evtefen.mobilethreatdefense.R
import com.evtefen.mobilethreatdefense.services.CheckAppUpdateAlarmReceiver
import com.evtefen.mobilethreatdefense.services.KeyChainChangeReceiver
import com.evtefen.mobilethreatdefense.services.NetworkStateReceiver
import com.evtefen.mobilethreatdefense.uipublicuser.login.LoginActivity
import com.evtefen.mobilethreatdefense.uipublicuser.login.LoginCredentials
import com.evtefen.mobilethreatdefense.uipublicuser.menu.MenuActivity
import com.evtefen.mobilethreatdefense.uipublicuser.verificationcode.VerificationCodeActivity
import com.evtefen.mobilethreatdefense.utils.HelperFunctions
import com.evtefen.mobilethreatdefense.utils.InputField
import com.evtefen.mobilethreatdefense.utils.filedownloadandread.FileDownloader
import com.evtefen.mobilethreatdefense.utils.MobileSecurityApplication

import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.VpnStatus
import de.blinkt.openvpn.core.l

import io.realm.Realm

import org.json.JSONObject

/**
 * Acts as the view handed to DashboardPresenterImpl, as the listener NetworkStateReceiver notifies
 * through networkAvailable and networkUnavailable, and as the UiCallback that initializeDashboard
 * passes to HelperFunctions.bindUiCallback.
 */
class DashboardActivity : AppCompatActivity(), DashboardView, NetworkStateReceiver.NetworkChangeListener, HelperFunctions.UiCallback {
    /**
     * Opened when the activity object is built, before onCreate runs. If getDefaultInstance
     * throws, for example the IllegalStateException Realm raises when it was never initialised in
     * this process, Realm.init runs with the application object and the instance is requested
     * again; the !! throws if no application instance is available. releaseResources closes this
     * instance in onDestroy, and queries on it throw after that.
     */
    var realm = try {
        Realm.getDefaultInstance()
    } catch (iEx: IllegalStateException) {
        //reinitialize Realm
        Realm.init(MobileSecurityApplication.getApplicationInstance()!!)

        Realm.getDefaultInstance()
    } catch (e: Exception) {
        //reinitialize Realm
        Realm.init(MobileSecurityApplication.getApplicationInstance()!!)

        // Any other exception gets the same init and retry; a second failure inside this catch
        // propagates out of construction.
        Realm.getDefaultInstance()
    }
    /**
     * Assigned in onCreate after the layout is chosen; the ?. calls elsewhere are skipped while it
     * is still null.
     */
    private var presenter: DashboardPresenter? = null
    /**
     * Held so releaseResources can unregister the receiver that registerKeyChainReceiver created.
     */
    private var keyChainChangeReceiver: KeyChainChangeReceiver? = null
    /**
     * Held so releaseResources can detach this activity from it through unregisterNetworkListener.
     */
    private var networkStateReceiver: NetworkStateReceiver? = null
    /**
     * Created first in onCreate; every progress toggle goes through
     * HelperFunctions.setProgressVisible with this dialog, and onPause dismisses it.
     */
    lateinit var mDialog: Dialog

    /**
     * The download result receiver built in registerDownloadReceiver; it stays null until then,
     * which releaseResources checks before unregistering.
     */
    private var broadcastReceiver: BroadcastReceiver? = null
    /**
     * True only after bindService in startVpnService reported success. onPause clears it before
     * calling unbindService, so a failing unbind still leaves it false and the next pause does not
     * try again.
     */
    private var mBound = false

    /**
     * Publishes the bound OpenVPNService through HelperFunctions; the binding keeps it created
     * through BIND_AUTO_CREATE while it is bound.
     */
    private val mConnection: ServiceConnection = VpnServiceConnection()

    /**
     * Lazily created map from view id to the view found for it; it is never cleared, so it relies
     * on the content view being set once, before the first lookup.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * HashMap.get returns null both for a missing key and for a stored null, so an id absent from
     * the layout is searched with findViewById again on every call instead of being remembered as
     * missing. Most callers cast the result to a non-null type, so a missing view surfaces as an
     * exception at that cast.
     */
    fun findViewCached(viewId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![viewId]
        if (view == null) {
            view = findViewById(viewId)
            viewCache!![viewId] = view
        }
        return view
    }


    /**
     * Setting the theme before super.onCreate lets the window and the layout inflated below use
     * it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        this.setTheme(R.style.AppTheme_BrandedLaunch)
        super.onCreate(savedInstanceState)
        // Set up progress dialog
        mDialog = Dialog(this)

        // Picks the layout by user type; any other value sets no layout. For a null type both
        // later paths end in goToLogin.
        when (UserPrefs.getUserType(this)) {
            "Enterprise" -> {
                setContentView(R.layout.activity_dashboard_enterprise)
                // Progress is shown now; the deferred task below hides it only in its catch
                // branch.
                HelperFunctions.setProgressVisible(mDialog, true)
                // HandlerTask runs its lambda in onPostExecute, which is posted to the main
                // thread, so it runs after onCreate has returned and the click listeners below are
                // in place.
                HandlerTask {
                    // The extra is read and its value is not used; the catch body, which starts
                    // the toggle, hides progress and re-enables the button, runs only if that read
                    // throws.
                    try {
                        intent.getBooleanExtra("Successful Verify", false)
                    } catch (e: Exception) {
                        setSecurityState(true)
                        HelperFunctions.setProgressVisible(mDialog, false)
                        HelperFunctions.setButtonEnabled(findViewCached(ViewIds.bt_security_button) as Button, true)
                    }
                }
            }

            "Public" -> {
                setContentView(R.layout.activity_dashboard)
                // Same deferral as the Enterprise branch, so setSecurityState runs after onCreate
                // has finished its setup.
                HandlerTask {
                    // Check if the flow came from VerificationCodeActivity else call security function
                    try {
                        // A normal launch, without the extra or with it false, calls
                        // setSecurityState(true), which for Public posts
                        // applySecurityToggle(true); with the extra true only the button is
                        // re-enabled.
                        if (!intent.getBooleanExtra("Successful Verify", false)) {
                            setSecurityState(true)
                            HelperFunctions.setButtonEnabled(findViewCached(ViewIds.bt_security_button) as Button, true)
                        } else {
                            HelperFunctions.setButtonEnabled(findViewCached(ViewIds.bt_security_button) as Button, true)
                        }
                    } catch (e: Exception) {
                        setSecurityState(true)
                        HelperFunctions.setButtonEnabled(findViewCached(ViewIds.bt_security_button) as Button, true)
                    }
                }
            }
        }

        // The prefs values and device id are read once here and passed as constructor arguments,
        // so later pref writes such as those in onSuccess do not change the arguments this
        // presenter received.
        presenter = DashboardPresenterImpl(
            this,
            LoginInteractor(),
            EmailVerifier(),
            PhoneVerifier(),
            UserPrefs.getApiKey(this),
            UserPrefs.getTwilioToken(this),
            HelperFunctions.getAndroidId(this),
            UserPrefs.getEnterpriseUserEmail(this)
        )

        // check if app is initialized
        val vpnProfile = realm?.where(VpnProfileRecord::class.java)?.findFirst()
        // The dashboard is built only when a VpnProfileRecord exists and reports isActive();
        // otherwise control falls through to goToLogin at the end.
        if (vpnProfile != null && vpnProfile.isActive()) {
            ErrorRouter.setFieldErrorView(this)
            // The gateway check runs at start-up only when a SecurityFlagsRecord is already
            // stored.
            val security = realm?.where(SecurityFlagsRecord::class.java)?.findFirst()
            if (realm != null && security != null) {
                HelperFunctions.runGatewayCheck(this)
            }

            // apply fonts
            applyFonts()
            // setup dashboard status image
            initializeDashboard()
            // Syncs the visuals with the stored flag and the live tunnel state once
            // initializeDashboard has set up labels and receivers.
            updateSecurtyState()

            // A null user type sends the user to login even though an active profile exists.
            if (UserPrefs.getUserType(this) == null) {
                goToLogin()
            } else {
                // Enterprise taps always pass false, so applySecurityToggle submits login
                // credentials to the presenter whatever the current protection state is.
                findViewCached(ViewIds.bt_security_button)!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        when (UserPrefs.getUserType(this@DashboardActivity)) {
                            "Enterprise" -> {
                                applySecurityToggle(false)
                            }

                            "Public" -> {
                                // A Public user with token "device" toggles directly. Any other
                                // token, including none, goes through showChildProfileAlert first.
                                if (realm.where(TokenRecord::class.java)
                                        .findFirst()?.getToken() == "device"
                                ) {
                                    applySecurityToggle(false)
                                } else {
                                    HelperFunctions.showChildProfileAlert(this@DashboardActivity)
                                }
                            }
                        }
                    }
                })

                // The settings icon opens MenuActivity on top of the dashboard without finishing
                // it.
                findViewCached(ViewIds.iv_settings)!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        val intent = Intent(this@DashboardActivity, MenuActivity::class.java)
                        startActivity(intent)
                    }
                })
            }
            // Returning here skips the goToLogin call that handles a missing or inactive profile.
            return
        }
        goToLogin()
    }

    /**
     * Unbinding on every pause pairs with refreshSecurityState, which binds again from onResume
     * for enterprise users that have an account token.
     */
    override fun onPause() {
        super.onPause()

        try {
            if (mBound) {
                mBound = false
                unbindService(mConnection)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // The progress dialog is dismissed on pause; onResume hides it again through
        // refreshSecurityState before any branch may reshow it.
        mDialog.dismiss()
    }

    /**
     * Only defers to the superclass; the resume work lives in onResume.
     */
    override fun onRestart() {
        super.onRestart()
    }

    /**
     * Resets the dashboard to its inactive look and re-enables the button before leaving for the
     * verification screen with Sender set to Dashboard; any exception is only printed, leaving the
     * screen in whatever state it had reached.
     */
    override fun navigateNext() {
        try {
            HelperFunctions.setProgressVisible(mDialog, false)
            animateSecurtyState(false)
            HelperFunctions.setButtonEnabled(findViewCached(ViewIds.bt_security_button) as Button, true)
            val intent = Intent(this, VerificationCodeActivity::class.java)
            intent.putExtra("Sender", "Dashboard")
            // The confirmed code switches protection off, as it does for enterprise users.
            intent.putExtra("key_check_security", "check_security")
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each return to the foreground re-syncs the visuals and then runs the per-type status checks
     * in refreshSecurityState.
     */
    override fun onResume() {
        super.onResume()
        updateSecurtyState()
        refreshSecurityState()
    }

    /**
     * The gateway check runs here only if the realm is closed. The progress dialog is hidden
     * before the per-type branch, which may show it again, for example when checkSecurityFiles
     * starts a download.
     */
    private fun refreshSecurityState() {
        updateSecurtyState()
        try {
            if (realm != null) {
                if (realm.isClosed) {
                    HelperFunctions.runGatewayCheck(this)
                }
            } else {
                HelperFunctions.runGatewayCheck(this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }


        try {
            HelperFunctions.setProgressVisible(mDialog, false)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        when (UserPrefs.getUserType(this)) {
            "Enterprise" -> {
                handleEnterpriseStatus()
                // The OpenVPNService binding is made only once an account token is stored, which
                // onSuccess writes from the enterprise reply.
                if (UserPrefs.getAccountToken(this) != null)
                    startVpnService()
            }
            "Public" -> {
                // The !! throws if the VPN status preference is absent. Once it is true, set by
                // applySecurityToggle(true) or by a granted consent in onActivityResult, the
                // Public file checks are skipped on resume.
                val setupComplete = SecurityPrefs.getVpnStatus(this)!!
                if (!setupComplete) {
                    checkSecurityFiles()
                }
            }
        }
    }

    /**
     * A failed gateway check is printed and does not stop the binding. The intent carries
     * OpenVPNService.START_SERVICE as its action, and mBound keeps the boolean bindService returns
     * so onPause unbinds only a binding that was made.
     */
    private fun startVpnService() {
        try {
            HelperFunctions.runGatewayCheck(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            val intent = Intent(this, OpenVPNService::class.java)
            intent.action = OpenVPNService.START_SERVICE;
            mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Decides the Public start-up step from stored VPN profile data and the SecurityFlagsRecord.
     * Without profile data it downloads what is missing: no flags record or ssl not yet downloaded
     * starts the ssl download, ssl done but profile files missing starts the token-specific
     * profile download, and both done only shows the inactive state. With profile data it follows
     * vpnEnabled: true shows active and starts the check if the tunnel is down, false disconnects,
     * shows inactive and toasts.
     */
    private fun checkSecurityFiles() {
        if (SecurityPrefs.getVpnProfileData(this) == null) {
            try {
                if (realm == null) {
                    return
                }
                val security = realm.where(SecurityFlagsRecord::class.java).findFirst()
                if (security != null && security.sslFilesDownloaded) {
                    // Example: sslFilesDownloaded true and profileFilesDownloaded false with token
                    // device downloads device; any other token, including no TokenRecord at all,
                    // downloads parental_device.
                    if (!security.profileFilesDownloaded) {
                        HelperFunctions.setProgressVisible(mDialog, true)
                        val tokenRef = realm.where(TokenRecord::class.java).findFirst()
                        if (tokenRef?.getToken() == "device") {
                            // The downloader object is created and not kept; the return keeps the
                            // parental_device downloader below from also being created.
                            FileDownloader(this, "device")
                            return
                        }
                        FileDownloader(this, "parental_device")
                        return
                    }
                    animateSecurtyState(false)
                    return
                }
                // Progress stays shown until one of the outcomes handled in
                // registerDownloadReceiver hides it.
                HelperFunctions.setProgressVisible(mDialog, true)
                FileDownloader(this, "ssl")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            try {
                if (realm != null) {
                    val security = realm.where(SecurityFlagsRecord::class.java).findFirst()
                    if (security != null) {
                        if (security.vpnEnabled) {
                            animateSecurtyState(true)
                            // If the tunnel is already up the flag and the tunnel agree, so no new
                            // check or consent request is started.
                            if (!VpnStatus.isVPNActive()) {
                                startSecurityCheck()
                            }
                        } else {
                            // A stored profile with vpnEnabled false disconnects any tunnel, so a
                            // running tunnel does not outlive a false flag.
                            HelperFunctions.disconnectVpn(this, realm)
                            animateSecurtyState(false)
                            HelperFunctions.showShortToast(this, getString(R.string.toast_text_for_security_disable))
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * There are four outcomes. If the flag is on and VpnStatus.isVPNActive() is false, it
     * downloads. If the flag is on and isVPNActive() is true, it shows active. If the flag is off
     * and isVPNActive() is true, the presenter stops loading. If the flag is off and
     * isVPNActive() is false, it shows inactive.
     */
    private fun handleEnterpriseStatus() {
        val security = realm.where(SecurityFlagsRecord::class.java).findFirst()

        // Without a SecurityFlagsRecord nothing changes and the visuals keep what
        // updateSecurtyState set.
        if (realm == null || security == null)
            return

        if (security.vpnEnabled) {
            if (!VpnStatus.isVPNActive()) {
                // Flag on with the tunnel down goes through checkNetworkAndDownload, which first
                // applies the wifi-only coverage rule before downloading.
                checkNetworkAndDownload()
            } else {
                // setLoading also shows a toast, so every resume with an active tunnel and the
                // flag on shows the enable toast.
                setLoading(true)
            }
        } else {
            if (VpnStatus.isVPNActive()) {
                HelperFunctions.setProgressVisible(mDialog, true)
                // The presenter is asked to stop; the progress shown here is hidden only by a
                // later callback.
                presenter?.stopLoading()
            } else {
                setLoading(false)
            }
        }
    }

    /**
     * Channel creation is guarded by the API 26 check and wrapped so a failure is only printed.
     * Registering a channel whose id already exists does not change its importance, lights or
     * vibration, so repeated calls from each onCreate keep the first settings.
     */
    private fun createNotificationChannel() {
        try {
            // Create the NotificationChannel only on API 26+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name = "My Background Service"
                val description = "My Background Service"
                val importance = NotificationManager.IMPORTANCE_HIGH
                // The channel is keyed by this fixed id string; notifications posted to it must
                // use the same id.
                val channel = NotificationChannel("com.ijura.mobilethreatdefense", name, importance)
                channel.description = description
                channel.enableLights(true)
                channel.lightColor = Color.GREEN
                channel.enableVibration(true)
                // Under Android's vibration pattern rule the first value is the delay before
                // vibrating and the rest alternate on and off in milliseconds: wait 100, vibrate
                // 200, pause 300, vibrate 400, and so on.
                channel.vibrationPattern = longArrayOf(
                    100,
                    200,
                    300,
                    400,
                    500,
                    400,
                    300,
                    200,
                    100
                )
                // Register the channel with the system
                val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                notificationManager.createNotificationChannel(channel)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Schedules a daily RTC_WAKEUP broadcast to CheckAppUpdateAlarmReceiver, first due now.
     * Because the intent, request code 0 and flags are the same on every call, getBroadcast
     * returns the matching PendingIntent and the new alarm replaces the earlier one instead of
     * adding another.
     */
    private fun scheduleUpdateCheck() {
        try {
            val intent = Intent(this, CheckAppUpdateAlarmReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0)

            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // setInexactRepeating lets the system shift deliveries to batch alarms, so the one-day
            // interval is approximate.
            alarmManager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(),
                AlarmManager.INTERVAL_DAY,
                pendingIntent
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }


    /**
     * Runs when the ssl.crt outcome arrives. Enterprise users download the kind named by their
     * network coverage value, for example always_on or wifi, and nothing when no coverage is
     * stored. Public users download by token; a token other than device and parental_device, no
     * token, or a null context starts nothing.
     */
    private fun fetchProfileFiles(context: Context?) {
        // Download the profile files that match the user type and stored token
        when (UserPrefs.getUserType(context)) {
            "Enterprise" -> {
                UserPrefs.getNetworkCoverage(this)?.let {
                    FileDownloader(this, it)
                }
            }

            "Public" -> {
                if (context != null) {
                    if (realm != null) {
                        val tokenRef =
                            realm.where(TokenRecord::class.java).findFirst()
                        when {
                            tokenRef?.getToken() == "device" -> {
                                FileDownloader(context, "device")
                            }

                            tokenRef?.getToken() == "parental_device" -> {
                                FileDownloader(
                                    context,
                                    "parental_device"
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Without stored VPN profile data it downloads the kind named by the network coverage value,
     * and a missing coverage value starts nothing while progress stays shown; with profile data it
     * goes straight to startSecurityCheck.
     */
    private fun startProtectionFlow(existingFlag: SecurityFlagsRecord?) {
        if (SecurityPrefs.getVpnProfileData(this) == null) {
            UserPrefs.getNetworkCoverage(this)?.let {
                FileDownloader(
                    this,
                    it
                )
            }
        } else {
            startSecurityCheck()
        }
    }

    /**
     * The button is disabled on the UI thread, and the dialog stays up until a result callback
     * hides it. Enterprise with enable false submits login unconditionally, while showLoginScreen
     * submits only when VpnStatus.isVPNActive() is false.
     */
    private fun applySecurityToggle(enable: Boolean) {
        // runOnUiThread runs the block at once on the main thread and posts it from any other
        // thread, so from a background caller the button can be disabled after the lines below
        // have run.
        runOnUiThread {
            HelperFunctions.setButtonEnabled(findViewCached(ViewIds.bt_security_button) as Button, false)
        }
        HelperFunctions.setProgressVisible(mDialog, true)
        when (UserPrefs.getUserType(this)) {
            "Enterprise" -> {
                if (enable) {
                    showLoginScreen()
                } else {
                    presenter?.submitLogin(
                        LoginCredentials(
                            HelperFunctions.getAndroidId(this),
                            UserPrefs.getEnterpriseUserEmail(this)
                        )
                    )
                }
            }

            "Public" -> {
                if (enable) {
                    showLoginScreen()
                    // The Public VPN status preference becomes true right after the login call,
                    // whether or not showLoginScreen submitted anything; refreshSecurityState then
                    // skips checkSecurityFiles on resume.
                    SecurityPrefs.setVpnStatus(this, true)
                } else {
                    // Disabling for Public users leaves the choice between verification and
                    // download to toggleSecurity.
                    toggleSecurity()
                }
            }
        }
    }

    /**
     * Reached from the vendor.ovpn outcome; it moves on to startSecurityCheck, which loads the
     * profile and asks for VPN consent.
     */
    private fun updateSecurityFlagsAndContinue() {
        realm?.where(SecurityFlagsRecord::class.java)?.findFirst()
        startSecurityCheck()
    }

    /**
     * Reads the always_on_vpn_app secure setting, which holds the package chosen as always-on VPN;
     * any non-empty value counts as enabled. Below API 22 the setting is not read and the result
     * is false.
     */
    private fun isAlwaysOnVpnEnabled(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            val alwaysOnApp: String? = Settings.Secure.getString(contentResolver, "always_on_vpn_app")
            return !alwaysOnApp.isNullOrEmpty()
        }
        return false
    }

    /**
     * With a flags record, vpnEnabled chooses between disabling and downloading. Without one,
     * VpnStatus.isVPNActive() makes that choice.
     */
    private fun toggleSecurity() {
        val security = realm?.where(SecurityFlagsRecord::class.java)?.findFirst()
        if (realm != null && security != null) {
            if (security.vpnEnabled) {
                HelperFunctions.setProgressVisible(mDialog, true)
                presenter?.startVerification()
            } else {
                checkNetworkAndDownload()
            }
        } else if (!VpnStatus.isVPNActive()) {
            checkNetworkAndDownload()
        } else {
            HelperFunctions.setProgressVisible(mDialog, true)
            presenter?.startVerification()
        }
    }

    /**
     * The action differs by release: KEYCHAIN_CHANGED exists from API 26, older releases use
     * STORAGE_CHANGED. The field is set before registering, so releaseResources tries to
     * unregister it even if registration threw.
     */
    private fun registerKeyChainReceiver() {
        try {
            val receiver = KeyChainChangeReceiver()
            keyChainChangeReceiver = receiver
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(
                    receiver,
                    IntentFilter("android.security.action.KEYCHAIN_CHANGED")
                )
            } else {
                registerReceiver(
                    receiver,
                    IntentFilter("android.security.STORAGE_CHANGED")
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The activity is attached as the receiver's listener first, then the receiver is registered
     * for CONNECTIVITY_ACTION; networkAvailable and networkUnavailable both re-run the gateway
     * check.
     */
    private fun registerNetworkReceiver() {
        try {
            val receiver = NetworkStateReceiver()
            networkStateReceiver = receiver
            //register listener
            networkStateReceiver?.register(this)
            registerReceiver(networkStateReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Each step has its own try, so one failure does not skip the rest. The realm is closed first,
     * so a receiver that fires before it is unregistered below would meet a closed realm.
     */
    private fun releaseResources() {
        try {
            realm.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            if (broadcastReceiver != null)
                unregisterReceiver(broadcastReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            if (keyChainChangeReceiver != null)
                unregisterReceiver(keyChainChangeReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The network receiver is released through NetworkStateReceiver.unregister with this
        // activity as both context and listener, not through unregisterReceiver directly.
        try {
            if (networkStateReceiver != null)
                unregisterNetworkListener()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun unregisterNetworkListener() {
        try {
            networkStateReceiver?.unregister(this, this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Resources are released after super.onDestroy; the realm closed there is the per-activity
     * instance opened when the object was built.
     */
    override fun onDestroy() {
        super.onDestroy()
        releaseResources()

    }

    /**
     * Despite its name it shows no screen: it submits the device id and the stored enterprise
     * email to the presenter as login credentials.
     */
    private fun showLoginScreen() {
        if (!VpnStatus.isVPNActive()) {
            // only login if vpn is not running
            presenter?.submitLogin(
                LoginCredentials(
                    HelperFunctions.getAndroidId(this),
                    UserPrefs.getEnterpriseUserEmail(this)
                )
            )
        }

    }

    /**
     * The !! throws if the preference is absent. The dashboard shows active only when the
     * preference flag is true and VpnStatus.isVPNActive() is also true.
     */
    private fun updateSecurtyState() {
        val securitySharedPreferenceFlag =
            SecurityPrefs.getSecurityStatus(this)!!
        if (securitySharedPreferenceFlag && VpnStatus.isVPNActive()) {
            animateSecurtyState(true)
        } else {
            animateSecurtyState(false)
        }
    }


    /**
     * Runs once per onCreate, only on the active-profile path, in a fixed order: notification
     * channel, daily alarm, UiCallback binding, network and keychain receivers, the profile text
     * for the user type, then the download receiver, which is therefore registered before the
     * downloads that onResume may start. The visuals are synced last.
     */
    private fun initializeDashboard() {

        // setup channel if android is greater than version 8.0
        createNotificationChannel()

        // schedule time for app upgrade check
        scheduleUpdateCheck()

        // Hands this activity to HelperFunctions as its UiCallback.
        HelperFunctions.bindUiCallback(this)

        registerNetworkReceiver()

        // register cert change receiver
        registerKeyChainReceiver()

        when (UserPrefs.getUserType(this)) {
            "Enterprise" -> {
                showEnterpriseProfile()
            }

            "Public" -> {
                setProtectionProfileText()
            }
        }

        // register receiver for file download
        registerDownloadReceiver()

        updateSecurtyState()
    }

    /**
     * Fills the Public profile label from the stored token; other or missing tokens keep the
     * layout's own text, and a failed lookup is caught and printed.
     */
    private fun setProtectionProfileText() {
        try {
            val tokenRef = realm?.where(TokenRecord::class.java)?.findFirst()
            if (tokenRef != null && tokenRef.getToken() == "device") {
                (findViewCached(ViewIds.tv_protection_profile) as TextView).text =
                    getString(R.string.dashboard_profile_text_device)
            } else if (tokenRef != null && tokenRef.getToken() == "parental_device") {
                (findViewCached(ViewIds.tv_protection_profile) as TextView).text =
                    getString(R.string.dashboard_profile_text_parental)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fills the enterprise profile and coverage labels; values other than the ones matched keep
     * the layout defaults. The isTab boolean resource selects the _sw_600 drawables for larger
     * screens.
     */
    private fun showEnterpriseProfile() {
        val profileType = UserPrefs.getEnterpriseProfileType(this)

        when (profileType) {
            "byod" -> {
                (findViewCached(ViewIds.tv_profile_type) as TextView).text =
                    getString(R.string.tv_ent_profile_type_byod)
            }
            "fully_managed" -> {
                (findViewCached(ViewIds.tv_profile_type) as TextView).text =
                    getString(R.string.tv_ent_profile_type_fully_managed)
            }
        }

        val networkCoverage = UserPrefs.getNetworkCoverage(this)

        when (networkCoverage) {
            "always_on" -> {
                (findViewCached(ViewIds.tv_network_Coverage) as TextView).text =
                    getString(R.string.tv_ent_network_coverage_always_on)
                (findViewCached(ViewIds.iv_network_Coverage) as ImageView).setImageDrawable(
                    if (resources.getBoolean(R.bool.isTab)) {
                        resources.getDrawable(
                            R.drawable.ic_wifi_and_mobile_network_sw_600,
                            theme
                        )
                    } else {
                        resources.getDrawable(R.drawable.ic_wifi_and_mobile_network, theme)
                    }
                )
            }

            "wifi" -> {
                (findViewCached(ViewIds.tv_network_Coverage) as TextView).text =
                    getString(R.string.tv_ent_network_coverage_wifi)
                (findViewCached(ViewIds.iv_network_Coverage) as ImageView).setImageDrawable(
                    if (resources.getBoolean(R.bool.isTab)) {
                        resources.getDrawable(R.drawable.ic_wifi_sw_600, theme)
                    } else {
                        resources.getDrawable(R.drawable.ic_wifi, theme)
                    }
                )
            }
        }
    }

    /**
     * Listens for the MyDownloadReceiver broadcast and reads its file extra to decide the next
     * step: ssl.crt leads to fetchProfileFiles, vendor.ovpn leads through
     * updateSecurityFlagsAndContinue to startSecurityCheck, and file error restarts from the ssl
     * download. Other values are ignored. RECEIVER_NOT_EXPORTED keeps other apps from delivering
     * this action to it.
     */
    private fun registerDownloadReceiver() {
        try {
            broadcastReceiver =
                object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {

                        when (intent.extras?.getString("file")) {
                            "ssl.crt" -> {
                                // Progress is hidden on each outcome, even when the next download
                                // starts right afterwards.
                                HelperFunctions.setProgressVisible(mDialog, false)
                                fetchProfileFiles(context)
                            }
                            "vendor.ovpn" -> {
                                HelperFunctions.setProgressVisible(mDialog, false)
                                updateSecurityFlagsAndContinue()
                            }
                            "file error" -> {
                                HelperFunctions.setProgressVisible(mDialog, false)
                                // A failed file sends the chain back to the first download, ssl,
                                // whichever file failed; progress is not shown again for this
                                // retry.
                                FileDownloader(context, "ssl")
                                HelperFunctions.showLongToast(context, "Something went wrong with file download")
                            }
                        }
                    }
                }
            broadcastReceiver?.let {
                ContextCompat.registerReceiver(
                    this,
                    it,
                    IntentFilter("MyDownloadReceiver"),
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Loads both fonts from assets on each call. If a font is missing or any view lookup or cast
     * fails, the exception is printed and every view after that point keeps its default typeface.
     */
    private fun applyFonts() {
        try {
            val regularFont = Typeface.createFromAsset(assets, "fonts/proximanovaregular.ttf")
            val boldFont = Typeface.createFromAsset(assets, "fonts/proximanovabold.ttf")

            (findViewCached(ViewIds.tv_title_dashboard) as TextView).typeface = boldFont
            (findViewCached(ViewIds.tv_title_protection_status) as TextView).typeface = boldFont
            (findViewCached(ViewIds.bt_security_button) as Button).typeface = boldFont
            (findViewCached(ViewIds.tv_security_status) as TextView).typeface = regularFont
            (findViewCached(ViewIds.tv_protection_status) as TextView).typeface = regularFont

            // Only the views for the current user type are touched, matching the layout chosen in
            // onCreate.
            when (UserPrefs.getUserType(this)) {
                "Enterprise" -> {
                    (findViewCached(ViewIds.tv_title_profile_type) as TextView).typeface = boldFont
                    (findViewCached(ViewIds.tv_profile_type) as TextView).typeface = regularFont
                    (findViewCached(ViewIds.tv_title_network_Coverage) as TextView).typeface = boldFont
                    (findViewCached(ViewIds.tv_network_Coverage) as TextView).typeface = regularFont
                }
                "Public" -> {
                    (findViewCached(ViewIds.tv_title_protection_profile) as TextView).typeface = boldFont
                    (findViewCached(ViewIds.tv_protection_profile) as TextView).typeface = regularFont
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun checkNetworkAndDownload() {
        /* On enterprise, check the network coverage. If coverage matches the current
        * connection, proceed. Else, vpn cannot be turned on.
        * */

        HelperFunctions.setProgressVisible(mDialog, true)
        // Read once; for Public users its absence decides between the ssl download and the
        // token-specific download.
        val existingFlag: SecurityFlagsRecord? =
            realm.where(SecurityFlagsRecord::class.java).findFirst()
        // Whatever branch runs, including the refusals on cellular, the code after this when
        // writes the security flags with false and starts the wifi monitor.
        when (UserPrefs.getUserType(this)) {
            "Enterprise" -> {
                // Only wifi coverage is restricted. Example: coverage wifi with getNetworkType
                // returning Cell hides progress, re-enables the button and toasts; a network type
                // other than Wifi, Cell and Not Define matches nothing and leaves progress
                // showing.
                if (UserPrefs.getNetworkCoverage(this) == "wifi") {
                    // what is the current status of connection
                    when (HelperFunctions.getNetworkType(this)) {
                        "Wifi" -> {
                            startProtectionFlow(existingFlag)
                        }
                        "Cell" -> {
                            // kindly connect to wifi
                            HelperFunctions.setProgressVisible(mDialog, false)
                            HelperFunctions.setButtonEnabled(findViewCached(ViewIds.bt_security_button) as Button, true)
                            HelperFunctions.showShortToast(this, "VPN connect only on WiFi")
                        }
                        "Not Define" -> {
                            Log.d("SStatus", "VPN - From Helper for Ent")
                            // kindly connect to wifi
                            HelperFunctions.setProgressVisible(mDialog, false)
                            HelperFunctions.setButtonEnabled(findViewCached(ViewIds.bt_security_button) as Button, true)
                            HelperFunctions.showShortToast(this, "VPN connect only on WiFi")
                        }
                    }

                } else {
                    // Coverage other than wifi, such as always_on, proceeds on any network.
                    startProtectionFlow(existingFlag)
                }
            }

            "Public" -> {
                // Example: a Public user with no SecurityFlagsRecord downloads ssl first; with a
                // record, token device downloads device and any other token downloads
                // parental_device.
                if (existingFlag == null) {
                    // Download security files
                    FileDownloader(this, "ssl")
                } else {
                    val tokenRef = realm.where(TokenRecord::class.java).findFirst()
                    if (tokenRef?.getToken() == "device") {
                        FileDownloader(this, "device")
                    } else {
                        FileDownloader(this, "parental_device")
                    }
                }
            }
        }


        //update vpn
        HelperFunctions.setSecurityFlags(
            realm,
            false
        )  //DB

        // start listener
        HelperFunctions.startWifiMonitor(this@DashboardActivity)
    }

    /**
     * Mirrors checkNetworkAndDownload step for step but posts the whole sequence with
     * runOnUiThread, so the view and toast calls run on the main thread whichever thread onSuccess
     * is called on.
     */
    private fun scheduleNetworkCheck() {
        runOnUiThread {
            HelperFunctions.setProgressVisible(mDialog, true)
            val existingFlag: SecurityFlagsRecord? =
                realm.where(SecurityFlagsRecord::class.java).findFirst()
            when (UserPrefs.getUserType(this)) {
                "Enterprise" -> {
                    if (UserPrefs.getNetworkCoverage(this) == "wifi") {
                        when (HelperFunctions.getNetworkType(this)) {
                            "Wifi" -> {
                                startProtectionFlow(existingFlag)
                            }
                            "Cell" -> {
                                HelperFunctions.setProgressVisible(mDialog, false)
                                HelperFunctions.setButtonEnabled(findViewCached(ViewIds.bt_security_button) as Button, true)
                                HelperFunctions.showShortToast(this, "VPN connect only on WiFi")
                            }
                            "Not Define" -> {
                                Log.d("SStatus", "VPN - From Helper for Ent")
                                HelperFunctions.setProgressVisible(mDialog, false)
                                HelperFunctions.setButtonEnabled(findViewCached(ViewIds.bt_security_button) as Button, true)
                                HelperFunctions.showShortToast(this, "VPN connect only on WiFi")
                            }
                        }
                    } else {
                        startProtectionFlow(existingFlag)
                    }
                }

                "Public" -> {
                    if (existingFlag == null) {
                        FileDownloader(this, "ssl")
                    } else {
                        val tokenRef = realm.where(TokenRecord::class.java).findFirst()
                        if (tokenRef?.getToken() == "device") {
                            FileDownloader(this, "device")
                        } else {
                            FileDownloader(this, "parental_device")
                        }
                    }
                }
            }
            // As in checkNetworkAndDownload, the flags write and wifi monitor run after every
            // branch, the cellular refusals included.
            HelperFunctions.setSecurityFlags(realm, false)
            HelperFunctions.startWifiMonitor(this)
        }
    }

    /**
     * Despite the name it shows no spinner: it sets the active or inactive visuals and shows the
     * matching enable or disable toast.
     */
    override fun setLoading(show: Boolean) {
        if (show) {
            animateSecurtyState(true)
            HelperFunctions.showShortToast(this, getString(R.string.toast_text_for_security_enable))
        } else {
            animateSecurtyState(false)
            HelperFunctions.showShortToast(this, getString(R.string.toast_text_for_security_disable))
        }
    }

    /**
     * Despite the name it also tears protection down: it disconnects the tunnel, stops the wifi
     * monitor and writes the security flags with true, the opposite value to the one
     * checkNetworkAndDownload writes, before hiding progress and re-enabling the button.
     */
    override fun hideProgress() {
        HelperFunctions.disconnectVpn(this, realm!!)
        // stop listener
        HelperFunctions.stopWifiMonitor(this)
        //turn off connection
        HelperFunctions.setSecurityFlags(
            realm!!,
            true
        ) //DB

        //hide progress dialog
        HelperFunctions.setProgressVisible(mDialog, false)
        //hide button progress animation
        HelperFunctions.setButtonEnabled(findViewCached(ViewIds.bt_security_button) as Button, true)
    }

    /**
     * CLEAR_TASK together with NEW_TASK removes every activity in the task before LoginActivity
     * starts, so back does not return to the dashboard.
     */
    private fun goToLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        finish()
        startActivity(intent)
    }

    /**
     * Mirrors the reported connection status into the security button's enabled state.
     */
    override fun onConnectionStatus(enable: Boolean) {
        if (enable) {
            HelperFunctions.setButtonEnabled(findViewCached(ViewIds.bt_security_button) as Button, true)
        } else {
            HelperFunctions.setButtonEnabled(findViewCached(ViewIds.bt_security_button) as Button, false)
        }
    }

    /**
     * Both network changes run the same gateway check; the direction of the change is not used.
     */
    override fun networkAvailable() {
        HelperFunctions.runGatewayCheck(this)
    }

    override fun networkUnavailable() {
        HelperFunctions.runGatewayCheck(this)
    }

    /**
     * For Enterprise, getJSONObject throws if "response" is missing, while optString gives an empty
     * string for absent fields. So an empty value, not null, is stored when a field is missing. A
     * Public reply without "response" or "twilio_id" stores no token.
     */
    override fun onSuccess(response: JSONObject?) {
        when (UserPrefs.getUserType(this)) {
            "Public" -> {
                // Public replies only update the stored token; no protection change follows from
                // here.
                UserPrefs.setTwilioToken(this, response?.optJSONObject("response")?.optString("twilio_id", null))
            }

            "Enterprise" -> {
                // On a successful response, the enterprise fields are stored first. Then
                // VpnStatus.isVPNActive() decides between starting protection and handling a disable.
                if (response != null && HelperFunctions.isSubscribed(response)) {
                    // store the enterprise registration details
                    UserPrefs.setRegistrationType(this, response.getJSONObject("response")?.optString("open_close"))
                    // The account token stored here gates the OpenVPNService binding in
                    // refreshSecurityState.
                    UserPrefs.setAccountToken(this, response.getJSONObject("response")?.optString("ijura_id"))
                    UserPrefs.setEnterpriseProfileType(this, response.getJSONObject("response")?.optString("profile_type"))
                    UserPrefs.setEnterpriseSubProfileType(this, response.getJSONObject("response")?.optString("sub_profile_type"))
                    // The coverage value written here is what checkNetworkAndDownload and
                    // scheduleNetworkCheck test for wifi, and what startProtectionFlow passes to
                    // FileDownloader.
                    UserPrefs.setNetworkCoverage(this, response.getJSONObject("response")?.optString("network_coverage"))
                    UserPrefs.setSubscriptionStatus(this, response.getJSONObject("response")?.optString("sub_status"))
                    val enterpriseUserEmail: String? = response.getJSONObject("response")?.optString("email")
                    UserPrefs.setEnterpriseInfoSubmitted(this, true)

                    // start vpn only for enterprise
                    if (!VpnStatus.isVPNActive()) {
                        // start vpn
                        scheduleNetworkCheck()
                    } else {
                        //show progress and stop security
                        if (UserPrefs.getEnterpriseProfileType(this) == "fully_managed") {
                            // Fully managed profiles cannot be switched off here: the toast
                            // explains this and only progress is hidden.
                            HelperFunctions.showLongToast(this, "Disabling security is restricted for fully managed subscription, contact your admin.")
                            HelperFunctions.setProgressVisible(mDialog, false)
                        } else {
                            // Other profiles pass the registration type and the email to the
                            // presenter to carry on the disable.
                            presenter?.onVerificationResult(
                                response.getJSONObject("response")?.optString("open_close"),
                                enterpriseUserEmail
                            )
                        }

                    }
                } else {
                    // On an unsuccessful response, an inactive subscription only hides progress
                    // when VpnStatus.isVPNActive() is false. Otherwise a fully managed profile shows the
                    // reset dialog, and other profiles pass the response to the presenter.
                    if (!VpnStatus.isVPNActive()) {
                        // only hide progress
                        HelperFunctions.setProgressVisible(mDialog, false)
                        HelperFunctions.setButtonEnabled(findViewCached(ViewIds.bt_security_button) as Button, true)
                        HelperFunctions.showLongToast(this, "The subscription is inactive, contact your admin.")
                        HelperFunctions.setProgressVisible(mDialog, false)
                    } else {
                        //show progress and stop security
                        if (UserPrefs.getEnterpriseProfileType(this) == "fully_managed") {
                            HelperFunctions.setProgressVisible(mDialog, false)
                            // showAlertDialog blocks with a non-cancelable dialog whose OK clears
                            // the session and returns to login.
                            showAlertDialog(this)
                        } else {
                            // response can be null on this branch, and then both arguments passed
                            // to the presenter are null.
                            val enterpriseUserEmail: String? = response?.getJSONObject("response")?.optString("email")
                            presenter?.onVerificationResult(
                                response?.getJSONObject("response")?.optString("open_close"),
                                enterpriseUserEmail
                            )
                        }

                    }
                }
            }
        }
    }

    /**
     * Clears progress and re-enables the button before ErrorRouter handles the Volley error, so
     * the user can tap again; exceptions from the routing are printed.
     */
    override fun showError(error: VolleyError) {
        try {
            HelperFunctions.setProgressVisible(mDialog, false)
            HelperFunctions.setButtonEnabled(findViewCached(ViewIds.bt_security_button) as Button, true)
            ErrorRouter.handleError(error, this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The security check starts only when a flags record exists and VpnStatus.isVPNActive() is false.
     */
    override fun onReady(realmInstance: Realm) {
        // Queries the realm handed in by the caller, not this activity's realm field.
        if (realmInstance != null) {
            try {
                if (realmInstance.where(SecurityFlagsRecord::class.java).findFirst() != null && !VpnStatus.isVPNActive()) {
                    startSecurityCheck()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Public toggles are posted to the UI thread. Enterprise toggles run on the caller's thread.
     */
    fun setSecurityState(enable: Boolean) {
        when (UserPrefs.getUserType(this)) {
            "Enterprise" -> {
                // Other user types, including null, make no change.
                applySecurityToggle(enable)
            }

            "Public" -> {
                runOnUiThread { applySecurityToggle(enable) }
            }
        }
    }

    /**
     * Runs itself from init, so building a HandlerTask is enough to start it. The lambda touches
     * views, so it runs in onPostExecute, on the main thread after the empty background step. Like
     * any AsyncTask, an instance can be executed only once, so every use needs a new HandlerTask.
     */
    class HandlerTask(private val handler: () -> Unit) : AsyncTask<Void, Void, Void>() {

        init {
            execute()
        }

        override fun doInBackground(vararg params: Void): Void? {
            return null
        }

        override fun onPostExecute(result: Void?) {
            handler()
        }
    }

    /**
     * VpnService.prepare returns an intent when the user still has to grant VPN consent and null
     * when it is already granted; in the null case onActivityResult is called directly with 104
     * and RESULT_OK, so both routes finish in the same branch.
     */
    private fun requestVpnPermission() {
        // prepare VPN sequence to request permission
        val vpnPrepareIntent = VpnService.prepare(this)
        // permission Request
        if (vpnPrepareIntent != null) {
            val securityFlags: SecurityFlagsRecord? = realm.where(
                SecurityFlagsRecord::class.java
            ).findFirst()
            // Marks the VPN state as waiting for user input before the consent screen appears.
            VpnStatus.updateStateString(
                "USER_VPN_PERMISSION", "VPN is start",
                R.string.state_user_vpn_permission,
                VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT
            )
            try {
                // Request code 104 routes the consent result to the matching branch of
                // onActivityResult.
                startActivityForResult(vpnPrepareIntent, 104)
            } catch (ane: ActivityNotFoundException) {
                // When no activity handles the consent intent, the 104 branch never runs, so the
                // progress and button state set earlier stay as they were.
                VpnStatus.j(R.string.no_vpn_support_image)
            }

        } else {
            onActivityResult(104, RESULT_OK, null)
        }
    }

    /**
     * Every call reloads the view animations and flip animators from resources, applies the text,
     * colors and background for active or inactive at once, and swaps the shield and logo images
     * only when their flips end. The tab slides in from the right and then from the left, the
     * cloud the reverse, each second slide started from the first one's end listener. Any
     * exception, such as a cast on a view absent from this layout, is printed and stops the rest.
     */
    private fun animateSecurtyState(active: Boolean) {
        try {

            val slideInRightTab: Animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right_tab)
            val slideInLeftTab: Animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_left_tab)
            val slideInLeftCloud: Animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_left_cloud)
            val slideInRightCloud: Animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right_cloud)
            // Two AnimatorSets are inflated from the same resource because a set drives one target
            // at a time, here the logo and the shield.
            val logoFlip = AnimatorInflater.loadAnimator(this, R.animator.flip) as AnimatorSet
            val shieldFlip = AnimatorInflater.loadAnimator(this, R.animator.flip) as AnimatorSet
            (findViewCached(ViewIds.iv_tab) as ImageView).startAnimation(slideInRightTab)
            if (active) {
                (findViewCached(ViewIds.tv_protection_status) as TextView).setTextColor(
                    resources.getColor(R.color.tv_security_active)
                )
                (findViewCached(ViewIds.bt_security_button) as Button).text =
                    getString(R.string.security_btn_disable_label_dashboard)
                (findViewCached(ViewIds.tv_security_status) as TextView).text =
                    getString(R.string.dashboard_title_security_status_enable)
                (findViewCached(ViewIds.iv_security_status) as RelativeLayout)
                    .setBackgroundResource(R.drawable.bg_dashboard_active)
                // Only Enterprise also switches the colored dot; Public changes just the status
                // text.
                when (UserPrefs.getUserType(this@DashboardActivity)) {
                    "Enterprise" -> {
                        (findViewCached(ViewIds.tv_protection_status) as TextView).text =
                            getString(R.string.dashboard_protection_status_enable_ent)
                        (findViewCached(ViewIds.iv_dot_protection_status) as ImageView)
                            .setImageResource(R.drawable.ic_green_dot_protection_status)
                    }

                    "Public" -> (findViewCached(ViewIds.tv_protection_status) as TextView).text =
                        getString(R.string.dashboard_protection_status_enable)
                }
            } else {
                (findViewCached(ViewIds.tv_protection_status) as TextView).setTextColor(
                    resources.getColor(R.color.tv_security_inactive)
                )
                (findViewCached(ViewIds.bt_security_button) as Button).text =
                    getString(R.string.security_btn_enable_label_dashboard)
                (findViewCached(ViewIds.tv_security_status) as TextView).text =
                    getString(R.string.dashboard_title_security_status_disable)
                (findViewCached(ViewIds.iv_security_status) as RelativeLayout)
                    .setBackgroundResource(R.drawable.bg_dashboard_inactive)
                when (UserPrefs.getUserType(this@DashboardActivity)) {
                    "Enterprise" -> {
                        (findViewCached(ViewIds.tv_protection_status) as TextView).text =
                            getString(R.string.dashboard_protection_status_disable_ent)
                        (findViewCached(ViewIds.iv_dot_protection_status) as ImageView)
                            .setImageResource(R.drawable.ic_red_dot_protection_status)
                    }

                    "Public" -> (findViewCached(ViewIds.tv_protection_status) as TextView).text =
                        getString(R.string.dashboard_protection_status_disable)
                }
            }
            // The connector lines are hidden while the images flip and shown again by whichever
            // flip's end listener fires.
            setLines(false)
            shieldFlip.setTarget(findViewCached(ViewIds.iv_protection_status) as ImageView)
            shieldFlip.start()
            shieldFlip.addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator?) {
                    setLines(true)
                    // The image depends on user type, the active flag and the isTab resource; for
                    // example an active Public phone gets ic_small_right and an inactive
                    // Enterprise tablet gets ic_inactive_shield_ent_sw_600.
                    when (UserPrefs.getUserType(this@DashboardActivity)) {
                        "Enterprise" -> if (active) {
                            (findViewCached(ViewIds.iv_protection_status) as ImageView).setImageDrawable(
                                if (resources.getBoolean(R.bool.isTab)) {
                                    resources.getDrawable(R.drawable.ic_active_shield_ent_sw_600, theme)
                                } else {
                                    resources.getDrawable(R.drawable.ic_active_shield_ent, theme)
                                }
                            )
                        } else {
                            (findViewCached(ViewIds.iv_protection_status) as ImageView).setImageDrawable(
                                if (resources.getBoolean(R.bool.isTab)) {
                                    resources.getDrawable(R.drawable.ic_inactive_shield_ent_sw_600, theme)
                                } else {
                                    resources.getDrawable(R.drawable.ic_inactive_shield_ent, theme)
                                }
                            )
                        }

                        "Public" -> if (active) {
                            (findViewCached(ViewIds.iv_protection_status) as ImageView).setImageDrawable(
                                if (resources.getBoolean(R.bool.isTab)) {
                                    resources.getDrawable(R.drawable.ic_small_right_sw_600, theme)
                                } else {
                                    resources.getDrawable(R.drawable.ic_small_right, theme)
                                }
                            )
                        } else {
                            (findViewCached(ViewIds.iv_protection_status) as ImageView).setImageDrawable(
                                if (resources.getBoolean(R.bool.isTab)) {
                                    resources.getDrawable(R.drawable.ic_small_wrong_sw_600, theme)
                                } else {
                                    resources.getDrawable(R.drawable.ic_small_wrong, theme)
                                }
                            )
                        }
                    }
                }

                override fun onAnimationCancel(animation: Animator?) {}
                override fun onAnimationRepeat(animation: Animator?) {}
                override fun onAnimationStart(animation: Animator?) {}
            })
            logoFlip.setTarget(findViewCached(ViewIds.iv_ijura_animate) as ImageView)
            logoFlip.start()
            logoFlip.addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator?) {
                    setLines(true)
                    // Enterprise keeps the logo image; only Public swaps it by active state.
                    when (UserPrefs.getUserType(this@DashboardActivity)) {
                        "Enterprise" -> {
                        }

                        "Public" -> if (active) {
                            (findViewCached(ViewIds.iv_ijura_animate) as ImageView).setImageDrawable(
                                if (resources.getBoolean(R.bool.isTab)) {
                                    resources.getDrawable(R.drawable.ic_ijura_animation, theme)
                                } else {
                                    resources.getDrawable(R.mipmap.ic_launcher_round, theme)
                                }
                            )
                        } else {
                            (findViewCached(ViewIds.iv_ijura_animate) as ImageView).setImageDrawable(
                                if (resources.getBoolean(R.bool.isTab)) {
                                    resources.getDrawable(R.drawable.ic_malware_sw_600, theme)
                                } else {
                                    resources.getDrawable(R.drawable.ic_malware, theme)
                                }
                            )
                        }
                    }
                }

                override fun onAnimationCancel(animation: Animator?) {}
                override fun onAnimationRepeat(animation: Animator?) {}
                override fun onAnimationStart(animation: Animator?) {}
            })

            // The second slide has no listener, so each call runs exactly two slides for the tab.
            slideInRightTab.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation) {
                    (findViewCached(ViewIds.iv_tab) as ImageView).visibility = View.GONE
                    (findViewCached(ViewIds.iv_tab) as ImageView).visibility = View.VISIBLE
                    (findViewCached(ViewIds.iv_tab) as ImageView).startAnimation(slideInLeftTab)
                }

                override fun onAnimationRepeat(animation: Animation) {}
                override fun onAnimationStart(animation: Animation) {}
            })
            (findViewCached(ViewIds.iv_cloud) as ImageView).startAnimation(slideInLeftCloud)
            // The listener is set after the first cloud animation has been started; view
            // animations run on later frames, so its end is still reported here.
            slideInLeftCloud.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation) {
                    (findViewCached(ViewIds.iv_cloud) as ImageView).visibility = View.GONE
                    (findViewCached(ViewIds.iv_cloud) as ImageView).visibility = View.VISIBLE
                    (findViewCached(ViewIds.iv_cloud) as ImageView).startAnimation(slideInRightCloud)
                }

                override fun onAnimationRepeat(animation: Animation) {}
                override fun onAnimationStart(animation: Animation) {}
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * INVISIBLE keeps the lines' space in the layout, so hiding them during the flip does not move
     * the other views.
     */
    fun setLines(show: Boolean) {
        if (show) {
            (findViewCached(ViewIds.iv_line_1) as ImageView).visibility = View.VISIBLE
            (findViewCached(ViewIds.iv_line_2) as ImageView).visibility = View.VISIBLE
        } else {
            (findViewCached(ViewIds.iv_line_1) as ImageView).visibility = View.INVISIBLE
            (findViewCached(ViewIds.iv_line_2) as ImageView).visibility = View.INVISIBLE
        }
    }

    /**
     * Writes vpnEnabled asynchronously; Realm delivers OnSuccess and OnError on the calling
     * thread's looper after the background transaction, so startSecurityCheck or setLoading(false)
     * run only once the write has committed or failed.
     */
    private fun updateSecurityRealm(securityEnabled: Boolean) {
        var realmFlag: SecurityFlagsRecord? = null

        if (realm != null) {
            realmFlag = realm.where(SecurityFlagsRecord::class.java)?.findFirst()
        }

        // With no record yet, a new SecurityFlagsRecord is built inside the transaction with only
        // vpnEnabled set; its other fields keep their defaults.
        if (realmFlag == null) {
            realm?.executeTransactionAsync(Realm.Transaction { transactionRealm ->
                val flags = SecurityFlagsRecord()
                flags.vpnEnabled = securityEnabled
                transactionRealm.insertOrUpdate(flags)
            },
                Realm.Transaction.OnSuccess {
                    // start security if set successful
                    startSecurityCheck()
                }, Realm.Transaction.OnError { //handle error
                    //stop loading
                    setLoading(false)
                })
        } else {
            // The record is queried again inside the transaction because a Realm object read on
            // this thread cannot be used on the transaction's background thread.
            realm?.executeTransactionAsync(Realm.Transaction { transactionRealm ->
                transactionRealm.where(SecurityFlagsRecord::class.java).findFirst()?.vpnEnabled = securityEnabled
            },
                Realm.Transaction.OnSuccess {   //success callback
                    // start security
                    startSecurityCheck()
                }, Realm.Transaction.OnError {  //error callback
                    //stop loading
                    setLoading(false)
                })
        }
    }

    /**
     * The boolean from loadVpnProfile decides the route: true goes on to VPN consent, false shows
     * the inactive state with the disable toast. An exception is printed and leaves progress and
     * the button as they were.
     */
    fun startSecurityCheck() {
        try {
            if (HelperFunctions.loadVpnProfile(this)) {
                // request VPN permission
                requestVpnPermission()
            } else {
                setLoading(false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Handles two request codes: 104, the VPN consent started by requestVpnPermission or called
     * directly when consent already exists, and 102. Other codes get only the superclass handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // For 102 a non-OK result reports failure with the second flag true; success reloads
            // the profile, stores the profile data again through setVpnProfile with null as the
            // last argument and reports success. Both paths hide progress.
            102 -> if (resultCode != RESULT_OK) {
                presenter?.onVpnResult(false, true)
                HelperFunctions.setProgressVisible(mDialog, false)
            } else {
                HelperFunctions.loadVpnProfile(this)
                SecurityPrefs.setVpnProfile(this, SecurityPrefs.getVpnProfileData(this), null)
                presenter?.onVpnResult(true, true)
                HelperFunctions.setProgressVisible(mDialog, false)
            }

            104 -> {
                // A refused consent re-enables the button, reports failure with the second flag
                // false and hides progress.
                if (resultCode != RESULT_OK) {
                    HelperFunctions.setButtonEnabled(findViewCached(ViewIds.bt_security_button) as Button, true)
                    presenter?.onVpnResult(false, false)
                    HelperFunctions.setProgressVisible(mDialog, false)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (isAlwaysOnVpnEnabled()) {

                        HelperFunctions.setButtonEnabled(findViewCached(ViewIds.bt_security_button) as Button, true)
                        l.f(HelperFunctions.currentVpnConfig(), this)

                        HelperFunctions.loadVpnProfile(
                            this
                        )

                        presenter?.onVpnResult(true, false)

                        HelperFunctions.setProgressVisible(mDialog, false)
                        // Both prefs become true: the VPN status one makes refreshSecurityState
                        // skip the Public file checks, and the security status one lets
                        // updateSecurtyState show active while the tunnel is up.
                        SecurityPrefs.setVpnStatus(this, true)

                        SecurityPrefs.setSecurityStatus(this, true)
                    } else {
                        // Without always-on, the state is set to not connected and a dialog that
                        // back and outside taps cannot close offers only the settings screen; the
                        // presenter is not told and progress is not hidden here.
                        VpnStatus.updateStateString(
                            "NOTCONNECTED",
                            "VPN is exiting",
                            R.string.state_exiting,
                            VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED
                        )
                        val builder =
                            AlertDialog.Builder(this)
                        builder.setMessage("Please enable \"Always-on VPN\" permission to enable security.")
                        builder.setCancelable(false)
                        builder.setPositiveButton(
                            "Go to VPN Settings", object : DialogInterface.OnClickListener {
                                override fun onClick(
                                    dialog: DialogInterface?,
                                    which: Int
                                ) {
                                    // AlertDialog's positive button also dismisses the dialog as
                                    // the settings screen opens.
                                    startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
                                }
                            })
                        val dialog = builder.create()
                        dialog.setTitle("Permissions Required")
                        dialog.show()
                    }
                } else {
                    // Before API 24 the consent result is enough, and the same success steps run
                    // without the always-on check.
                    HelperFunctions.setButtonEnabled(findViewCached(ViewIds.bt_security_button) as Button, true)
                    l.f(
                        HelperFunctions.currentVpnConfig(),
                        this
                    )

                    HelperFunctions.loadVpnProfile(
                        this
                    )

                    presenter?.onVpnResult(true, false)

                    HelperFunctions.setProgressVisible(mDialog, false)
                    SecurityPrefs.setVpnStatus(this, true)

                    SecurityPrefs.setSecurityStatus(this, true)
                }
            }
        }
    }

    /**
     * A null c leaves builder null, so the !! at create throws NullPointerException. The dialog is
     * not cancelable, so OK is the only way out: it disconnects the tunnel, clears UserPrefs and
     * the session data in the realm, and goes to login.
     */
    fun showAlertDialog(c: Context?) {
        val builder: AlertDialog.Builder? = c?.let { AlertDialog.Builder(it) }
        builder?.setTitle(R.string.alert_title)
        builder?.setMessage(R.string.alert_description)
        builder?.setPositiveButton("OK") { _, _ ->
            HelperFunctions.disconnectVpn(this, realm)
            UserPrefs.clearPrefs(this)
            HelperFunctions.clearSessionData(c, realm)
            goToLogin()
        }
        val dialog: Dialog = builder!!.create()
        dialog.setCancelable(false)
        dialog.show()
    }


    /**
     * Empty: a disconnect notice changes nothing on the dashboard.
     */
    override fun onDisconnect() {}

    /**
     * message is a string resource id. Progress is hidden and the button re-enabled first. The
     * email lookup uses a nullable cast and is skipped when that view is absent; the phone field
     * uses a non-null cast and expects its view in the current layout. Other fields only get the
     * reset.
     */
    override fun showFieldError(field: InputField, message: Int) {
        HelperFunctions.setProgressVisible(mDialog, false)
        HelperFunctions.setButtonEnabled(findViewCached(ViewIds.bt_security_button) as Button, true)
        when (field) {
            InputField.Email -> {
                val enteredEmail: EditText? = findViewCached(ViewIds.ed_email_enterprise_login) as EditText?
                if (enteredEmail != null) {
                    enteredEmail.error = getString(message)
                }
            }
            InputField.PhoneNumber -> {
                val enteredPhoneNumber: EditText =
                    findViewCached(ViewIds.ed_phone_number_login) as EditText
                enteredPhoneNumber.error = getString(message)
            }
            else -> {}
        }
    }

    /**
     * Queues the presenter's Volley request on the queue that VolleyManager.obtainInstance returns
     * for this context.
     */
    override fun <T : Any?> submitRequest(req: Request<T>) {
        VolleyManager.obtainInstance(this).addToRequestQueue(req)
    }

    /**
     * Same as the resource-id overload but with the message text as given; a null message clears
     * the field's error.
     */
    override fun showFieldError(field: InputField, message: String?) {
        HelperFunctions.setProgressVisible(mDialog, false)
        HelperFunctions.setButtonEnabled(findViewCached(ViewIds.bt_security_button) as Button, true)
        when (field) {
            InputField.Email -> {
                val enteredEmail: EditText? = findViewCached(ViewIds.ed_email_enterprise_login) as EditText?
                if (enteredEmail != null) {
                    enteredEmail.error = message
                }
            }
            InputField.PhoneNumber -> {
                val enteredPhoneNumber: EditText =
                    findViewCached(ViewIds.ed_phone_number_login) as EditText
                enteredPhoneNumber.error = message
            }
            else -> {}
        }
    }

    /**
     * Hides progress and re-enables the button, then opens the verification screen with the extras
     * for the current user type.
     */
    override fun dismiss() {
        HelperFunctions.setProgressVisible(mDialog, false)
        HelperFunctions.setButtonEnabled(findViewCached(ViewIds.bt_security_button) as Button, true)
        openVerificationCode()
    }

    /**
     * Opens the verification page; the extras differ for enterprise and public users
     */
    private fun openVerificationCode() {
        // Unlike navigateNext, which sends Sender Dashboard together with key_check_security,
        // Enterprise sends only key_check_security and Public only Sender Login; other user types
        // open nothing.
        when (UserPrefs.getUserType(this)) {
            "Enterprise" -> {
                val intent = Intent(this, VerificationCodeActivity::class.java)
                intent.putExtra("key_check_security", "check_security")
                startActivity(intent)
            }

            "Public" -> {
                val intent = Intent(this, VerificationCodeActivity::class.java)
                intent.putExtra(
                    "Sender",
                    "Login"
                )
                startActivity(intent)
            }
        }


    }

    /**
     * With clear true, success writes the flag through updateSecurityRealm, which then starts the
     * security check. Failure writes false. With clear false, setVpnEnabled records the
     * outcome directly.
     */
    override fun updateButtons(success: Boolean, clear: Boolean) {
        if (realm != null) {
            if (clear) {
                if (success) {
                    // start vpn
                    updateSecurityRealm(true)
                } else {
                    // stop vpn
                    HelperFunctions.setSecurityFlags(
                        realm,
                        false
                    ) //DB
                }
            } else {
                // Unlike the clear branch, this write starts no security check afterwards.
                HelperFunctions.setVpnEnabled(
                    realm!!,
                    success
                ) //DB
            }
        }
    }
}
