/*
 * Lets the user pick an adult or child profile for the device and then move on to the disclaimer
 * screen. A click on a profile image sets profileSelected and goes to the presenter, which calls
 * back onAdultSelected or onChildSelected. That callback passes "device" or "parental_device" to
 * HelperFunctions.saveTokenRecord and highlights the chosen profile. Next opens DisclaimerActivity
 * only if a profile was picked and the first TokenRecord in Realm has a non-null token. The Realm
 * instance opened when the activity is built is shared by these steps and closed in onDestroy.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.profileselection

import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import app.storage.TokenRecord

import com.google.firebase.analytics.FirebaseAnalytics
import com.evtefen.mobilethreatdefense.R
import com.evtefen.mobilethreatdefense.uipublicuser.disclaimerscreen.DisclaimerActivity
import com.evtefen.mobilethreatdefense.uipublicuser.register.TermsAndPolicyActivity
import com.evtefen.mobilethreatdefense.utils.HelperFunctions
import com.evtefen.mobilethreatdefense.utils.MobileSecurityApplication

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_profile_selection.*

class ProfileSelectionActivity : AppCompatActivity(),ProfileSelectionView {
    // Holds this activity as its view, so clicks sent to it come back as onAdultSelected or
    // onChildSelected.
    val presenter = ProfileSelectionPresenter(this)
    // Gates the Next button. Either profile image click sets it, and onResume or an accepted Next
    // click clears it.
    var profileSelected = false
    // Assigned in onCreate, which runs before onResume reads it.
    lateinit var mFirebaseAnalytics: FirebaseAnalytics
    // If the default Realm is not yet available, Realm is initialised and the lookup is retried
    // once. A failure on that retry is not caught. The instance is closed in onDestroy.
    private var realm: Realm? = try {
        Realm.getDefaultInstance()
    } catch (e: java.lang.IllegalStateException) {
        Realm.init(MobileSecurityApplication.getApplicationInstance()!!)
        Realm.getDefaultInstance()
    } catch (e: Exception) {
        Realm.init(MobileSecurityApplication.getApplicationInstance()!!)
        Realm.getDefaultInstance()
    }

    // Shows both profiles as unselected, which matches profileSelected being cleared in onResume.
    private fun resetProfileViews() {

        // The isTab resource chooses between the sw_600 drawables and the default ones.
        if (resources.getBoolean(R.bool.isTab)) {
            findViewById<ImageView>(R.id.iv_profile_adult_profile_selection_activity).setImageResource(R.drawable.ic_adult_sw_600)
            findViewById<ImageView>(R.id.iv_profile_child_profile_selection_activity).setImageResource(R.drawable.ic_child_sw_600)
        } else {

            findViewById<ImageView>(R.id.iv_profile_adult_profile_selection_activity).setImageResource(R.drawable.ic_adult)
            findViewById<ImageView>(R.id.iv_profile_child_profile_selection_activity).setImageResource(R.drawable.ic_child)
        }


        // The Theme-taking getColor overload exists only from API 23 (M), so older devices use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findViewById<TextView>(R.id.tv_profile_adult_profile_selection_activity).setTextColor(
                resources.getColor(
                    R.color.adult_child_font,
                    theme
                )
            )
            findViewById<TextView>(R.id.tv_profile_child_profile_selection_activity).setTextColor(
                resources.getColor(
                    R.color.adult_child_font,
                    theme
                )
            )
        } else {
            findViewById<TextView>(R.id.tv_profile_adult_profile_selection_activity).setTextColor(
                resources.getColor(
                    R.color.adult_child_font
                )
            )
            findViewById<TextView>(R.id.tv_profile_child_profile_selection_activity).setTextColor(
                resources.getColor(
                    R.color.adult_child_font
                )
            )
        }

    }

    // If realm is null, the child profile is still highlighted but nothing is passed to
    // saveTokenRecord.
    override fun onChildSelected() {
        if (realm != null)
            HelperFunctions.saveTokenRecord(realm!!, "parental_device")
        selectChildProfile()
    }

    // Same as onChildSelected, with "device" as the value and the adult profile highlighted.
    override fun onAdultSelected() {
        if (realm != null)
            HelperFunctions.saveTokenRecord(realm!!, "device")
        selectAdultProfile()
    }

    // Gives the adult image its active drawable and an orange label, and resets the child side.
    // selectChildProfile does the reverse, so at most one profile appears selected.
    private fun selectAdultProfile() {
        if (resources.getBoolean(R.bool.isTab)) {
            findViewById<ImageView>(R.id.iv_profile_adult_profile_selection_activity).setImageResource(R.drawable.ic_adult_active_sw_600)
            findViewById<ImageView>(R.id.iv_profile_child_profile_selection_activity).setImageResource(R.drawable.ic_child_sw_600)
        } else {

            findViewById<ImageView>(R.id.iv_profile_adult_profile_selection_activity).setImageResource(R.drawable.ic_adult_active)
            findViewById<ImageView>(R.id.iv_profile_child_profile_selection_activity).setImageResource(R.drawable.ic_child)
        }


        findViewById<TextView>(R.id.tv_profile_adult_profile_selection_activity).setTextColor(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) resources.getColor(
            R.color.orange,
            theme
        ) else resources.getColor(R.color.orange))
        findViewById<TextView>(R.id.tv_profile_child_profile_selection_activity).setTextColor(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) resources.getColor(
                R.color.adult_child_font,
                theme
            ) else resources.getColor(R.color.adult_child_font)
        )

    }

    private fun selectChildProfile() {

        if (resources.getBoolean(R.bool.isTab)) {
            findViewById<ImageView>(R.id.iv_profile_adult_profile_selection_activity).setImageResource(R.drawable.ic_adult_sw_600)
            findViewById<ImageView>(R.id.iv_profile_child_profile_selection_activity).setImageResource(R.drawable.ic_child_active_sw_600)
        } else {

            findViewById<ImageView>(R.id.iv_profile_adult_profile_selection_activity).setImageResource(R.drawable.ic_adult)
            findViewById<ImageView>(R.id.iv_profile_child_profile_selection_activity).setImageResource(R.drawable.ic_child_active)
        }


        findViewById<TextView>(R.id.tv_profile_adult_profile_selection_activity).setTextColor(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) resources.getColor(
                R.color.adult_child_font,
                theme
            ) else resources.getColor(R.color.adult_child_font)
        )
        findViewById<TextView>(R.id.tv_profile_child_profile_selection_activity).setTextColor(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) resources.getColor(
                R.color.orange,
                theme
            ) else resources.getColor(R.color.orange)
        )
    }

    private fun applyFonts() {

        val regularFont = Typeface.createFromAsset(assets, "fonts/proximanovaregular.ttf")
        val boldFont = Typeface.createFromAsset(assets, "fonts/proximanovabold.ttf")

        tv_question.typeface = boldFont
        tv_get_more_info.typeface = regularFont
        tv_profile_adult_profile_selection_activity.typeface = boldFont
        tv_profile_child_profile_selection_activity.typeface = boldFont
        next_button_profile_selection_activity.typeface = boldFont

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before applyFonts and the synthetic view accesses below, which look up views
        // in this layout.
        setContentView(R.layout.activity_profile_selection)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        applyFonts()
        HelperFunctions.configureWindow(this)

        // The flag is set before the presenter call, so Next is unlocked even if realm is null and
        // nothing was saved.
        iv_profile_adult_profile_selection_activity.setOnClickListener {
            profileSelected = true
            presenter.onAdultClicked()
        }

        iv_profile_child_profile_selection_activity.setOnClickListener {
            profileSelected = true
            presenter.onChildClicked()
        }


        next_button_profile_selection_activity.setOnClickListener {

            // Without a profile tap since the last resume, only a toast is shown.
            if (profileSelected) {

                // The flag is cleared before the lookup. If no token is found, nothing opens and
                // the user must tap a profile again.
                profileSelected = false

                // Only the first TokenRecord is read. A null realm or an empty table gives null,
                // so no screen opens.
                val tokenRecord = realm
                    ?.where(TokenRecord::class.java)
                    ?.findFirst()

                if (tokenRecord?.getToken() != null) {
                    // An array with one element starts only DisclaimerActivity. This activity is
                    // not finished, so Back returns here.
                    startActivities(
                        arrayOf(
                            Intent(
                                this,
                                DisclaimerActivity::class.java
                            )
                        )
                    )
                }


            } else {
                HelperFunctions.showShortToast(
                    this,
                    getString(R.string.show_toast_to_select_profile)
                )
            }

        }

        tv_get_more_info.setOnClickListener {

            val intent = Intent(this, TermsAndPolicyActivity::class.java)
            intent.putExtra("Sender", "Profile Selection")
            startActivity(intent)
        }

        // A tap on the surrounding layout shows a tooltip at the info icon but does not select the
        // profile.
        lay_profile_adult_profile_selection_activity.setOnClickListener {
            HelperFunctions.showTooltip(
                this,
                getString(R.string.adult_tooltip_text),
                findViewById<ImageView>(R.id.iv_info_adult)
            )
        }

        lay_profile_child_profile_selection_activity.setOnClickListener {
            HelperFunctions.showTooltip(
                this,
                getString(R.string.child_tooltip_text),
                findViewById<ImageView>(R.id.iv_info_child)
            )
        }

        // OR adds the underline and keeps the paint flags already set.
        tv_get_more_info.paintFlags = tv_get_more_info.paintFlags or Paint.UNDERLINE_TEXT_FLAG


    }


    override fun onResume() {
        super.onResume()
        // Cleared on every resume, including the first one after onCreate, so Next always needs a
        // fresh profile tap.
        this.profileSelected = false
        resetProfileViews()
        //Event for GA
        try {
            if (mFirebaseAnalytics == null)
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

            // With a null class override, Firebase records this activity's class name as the
            // screen class.
            mFirebaseAnalytics.setCurrentScreen(
                this,
                "Profile Selection Screen",
                null /* class override */
            )

        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the instance opened in the field initializer, which this activity owns.
        realm?.close()
    }

}
