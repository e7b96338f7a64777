/*
 * Shows a two-section data disclosure as a vertical list and lets the user either go back or
 * continue to login. onCreate inflates the layout, gets the analytics instance and applies the
 * bold font to both titles. It then fills `sections` with hard-coded headings and sub-entries.
 * That list goes to DisclaimerSectionAdapter, which builds a DisclaimerSubDetailAdapter for each
 * section's entries. onResume reports the screen name to Firebase Analytics and only prints any
 * exception, so the screen still shows if reporting fails.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.disclaimerscreen

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.evtefen.mobilethreatdefense.R
import com.evtefen.mobilethreatdefense.uipublicuser.login.LoginActivity
import app.ui.ids.ViewIds

class DisclaimerActivity : AppCompatActivity() {
    // An initial list of disclaimer details
    private val sections = arrayListOf<DisclaimerDetailsDataMode>()
    /**
     * Assigned in onCreate; onResume reads it, which the activity lifecycle keeps safe because
     * onCreate always runs first.
     */
    lateinit var mFirebaseAnalytics: FirebaseAnalytics

    /**
     * Appends two sections to `sections`: the first with three sub-entries and the second with
     * four. The list is never cleared, so a second call would append duplicate sections.
     */
    private fun populateDisclaimerData() {
        var listSubDetails = arrayListOf<DisclaimerSubDetailsDataMode>()
        listSubDetails.add(
            DisclaimerSubDetailsDataMode(
                "Registration information:",
                "Mobile number, Full Name, Email Address"
            )
        )
        listSubDetails.add(
            DisclaimerSubDetailsDataMode(
                "Device information:", "Unique device identifier(UDID)"
            )
        )
        listSubDetails.add(
            DisclaimerSubDetailsDataMode(
                "Internet Browsing Metadata:", "Source and Destination IP addresses, URLs with " +
                        "malicious activity, Blocked URLs related to parental control policies."
            )
        )
        // Adding disclaimer data in list
        sections.add(
            DisclaimerDetailsDataMode(
                "Data we collect", listSubDetails
            )
        )
        // A new list is needed here because the first section keeps a reference to the previous
        // one. Clearing and reusing that list would also change or empty the first section.
        listSubDetails = arrayListOf<DisclaimerSubDetailsDataMode>()
        listSubDetails.add(
            DisclaimerSubDetailsDataMode(
                "Registration information:", "We use registration Information to create an " +
                        "account and validate license entitlements and for general product " +
                        "operations and support."
            )
        )
        listSubDetails.add(
            DisclaimerSubDetailsDataMode(
                "Device information:", "We use device information to link to registered account " +
                        "and validate license entitlements and for general product operations and " +
                        "support."
            )
        )
        listSubDetails.add(
            DisclaimerSubDetailsDataMode(
                "Internet Browsing Metadata:", "General product operations and support " +
                        "specifically to provide users the ability to view the malicious " +
                        "activity protection capabilities and applied parental control content " +
                        "restrictions."
            )
        )
        listSubDetails.add(
            DisclaimerSubDetailsDataMode(
                "Third Parties:", "No identifiable user information is shared with any third " +
                        "parties. Anonymous internet browsing metadata is shared with third party " +
                        "service providers for purpose of providing an effective solution to " +
                        "our customers."
            )
        )
        // Adding disclaimer data in list
        sections.add(
            DisclaimerDetailsDataMode(
                "How we use the data we collect", listSubDetails
            )
        )
    }

    /**
     * Called from onCreate after setContentView, because both title views are looked up in the
     * inflated layout.
     */
    private fun setupTypefaces() {
        // Both titles use the bold font loaded from the assets directory
        val productSansBold = Typeface.createFromAsset(assets, "fonts/proximanovabold.ttf")
        findViewById<TextView>(ViewIds.tv_title_disclaimer).apply {
            typeface = productSansBold
        }
        findViewById<TextView>(ViewIds.tv_sub_title_disclaimer).apply {
            typeface = productSansBold
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_disclaimer)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        setupTypefaces()
        // Runs before the adapter is built, so the list is complete when rows are first bound; no
        // change notification is sent to the adapter afterwards.
        populateDisclaimerData()
        // Setting the items to the recyclerView
        findViewById<RecyclerView>(ViewIds.disclaimer_details_list).apply {
            layoutManager = LinearLayoutManager(this@DisclaimerActivity, LinearLayoutManager.VERTICAL, false)
            // The adapter receives the same list instance that populateDisclaimerData filled, not
            // a copy made here.
            adapter = DisclaimerSectionAdapter(sections, this@DisclaimerActivity)
        }
        //setup cancel button to navigate user on onBackPressed
        findViewById<Button>(ViewIds.bt_cancel_disclaimer_screen).setOnClickListener {
            onBackPressed() }

        // setup accept buttonOn click and intent to login activity
        findViewById<Button>(ViewIds.bt_accept_disclaimer_screen).setOnClickListener {
            // No flags are set and finish is not called, so this screen stays underneath
            // LoginActivity and is shown again when the user goes back.
            val intent = Intent(this@DisclaimerActivity, LoginActivity::class.java)
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        //Update screen name on firebase Analytics
        try {
            if (mFirebaseAnalytics == null) {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
            }
            mFirebaseAnalytics.setCurrentScreen(this, "Disclaimer Screen", null)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

}
