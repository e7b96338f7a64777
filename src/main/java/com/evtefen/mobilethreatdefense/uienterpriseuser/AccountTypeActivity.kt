/*
 * Lets the user pick a public or enterprise account type and then continue. Each option tile
 * writes its type to UserPrefs immediately and swaps two images to mark the choice. The Next
 * button reads the stored type back and opens LoginActivity for "Enterprise" or
 * ProfileSelectionActivity for "Public". These are the same strings that WifiMonitorService checks
 * when deciding how to handle the VPN.
 */
package com.evtefen.mobilethreatdefense.uienterpriseuser

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import app.storage.UserPrefs
import app.ui.ids.ViewIds

import com.evtefen.mobilethreatdefense.R
import com.evtefen.mobilethreatdefense.uipublicuser.login.LoginActivity
import com.evtefen.mobilethreatdefense.uipublicuser.profileselection.ProfileSelectionActivity

class AccountTypeActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_type)



        //Public Usage
        findViewById<LinearLayout>(ViewIds.iv_public_account_type).setOnClickListener {
            // The type is saved on tap, not on Next, so it persists even if the user leaves this
            // screen.
            UserPrefs.accessor.setUserType(this@AccountTypeActivity, "Public")
            // The public choice shows the active adult image and the plain child image, and the
            // enterprise handler below does the reverse.
            findViewById<ImageView>(ViewIds.iv_profile_adult_profile_selection_activity).setImageResource(R.drawable.ic_adult_active_sw_600)
            findViewById<ImageView>(ViewIds.iv_profile_child_profile_selection_activity).setImageResource(R.drawable.ic_child_sw_600)
        }

        //Enterprise Usage
        findViewById<LinearLayout>(ViewIds.iv_enterprise_account_type).setOnClickListener {
            UserPrefs.accessor.setUserType(this@AccountTypeActivity, "Enterprise")
            findViewById<ImageView>(ViewIds.iv_profile_child_profile_selection_activity).setImageResource(R.drawable.ic_child_active_sw_600)
            findViewById<ImageView>(ViewIds.iv_profile_adult_profile_selection_activity).setImageResource(R.drawable.ic_adult_sw_600)
        }

        findViewById<Button>(ViewIds.next_button_account_type).setOnClickListener {
            // Because the type is read from preferences, a type saved in an earlier session counts
            // even if nothing was tapped here. With no stored type, or any other value, Next does
            // nothing.
            when (UserPrefs.accessor.getUserType(this)) {
                "Enterprise" -> {
                    startActivity(Intent(this@AccountTypeActivity, LoginActivity::class.java))
                }
                "Public" -> {
                    startActivity(
                        Intent(
                            this@AccountTypeActivity,
                            ProfileSelectionActivity::class.java
                        )
                    )
                }
            }
        }
    }
}
