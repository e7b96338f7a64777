/*
 * Drives each public onboarding activity under Robolectric by tapping views, then checks what the
 * taps leave behind: the user type in UserPrefs, the token record in the default Realm, drawables
 * and text colours, toasts, popups and the next started activity. Each test builds its own
 * activity. A follow-on screen is built from the captured intent, so it reads the extras it was
 * sent. Robolectric records starts instead of launching them, and each nextStartedActivity call
 * takes and removes one recorded start.
 */
package com.evtefen.mobilethreatdefense.publicuser

import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.storage.TokenRecord
import app.storage.UserPrefs
import com.evtefen.mobilethreatdefense.R
import com.evtefen.mobilethreatdefense.Screen
import com.evtefen.mobilethreatdefense.TestDevice
import com.evtefen.mobilethreatdefense.tap
import com.evtefen.mobilethreatdefense.uienterpriseuser.AccountTypeActivity
import com.evtefen.mobilethreatdefense.uipublicuser.disclaimerscreen.DisclaimerActivity
import com.evtefen.mobilethreatdefense.uipublicuser.login.LoginActivity
import com.evtefen.mobilethreatdefense.uipublicuser.profileselection.ProfileSelectionActivity
import com.evtefen.mobilethreatdefense.uipublicuser.register.TermsAndPolicyActivity
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The public onboarding screens before registration: account type, profile selection, disclaimer, terms page. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OnboardingScreensTest {

    private lateinit var context: Context

    @Before
    fun setUp() {
        context = TestDevice.prepare()
    }

    /**
     * Compares the resource id the drawable was created from, which Robolectric's shadow records,
     * rather than comparing pixels.
     */
    private fun drawableRes(view: ImageView) = shadowOf(view.drawable).createdFromResId

    /**
     * Token of the first TokenRecord in the default Realm, or null when none is stored; the tests
     * expect a new choice to replace the earlier value here.
     */
    private fun token() = Realm.getDefaultInstance().where(TokenRecord::class.java).findFirst()?.getToken()

    @Test
    fun accountTypeChoiceLeadsOn() {
        val screen = Robolectric.buildActivity(AccountTypeActivity::class.java).setup().get()
        val next = screen.findViewById<Button>(R.id.next_button_account_type)
        next.tap()
        // With no account type chosen, next starts nothing.
        assertNull(shadowOf(screen).nextStartedActivity)

        screen.findViewById<View>(R.id.iv_public_account_type).tap()
        assertEquals("Public", UserPrefs.getUserType(context))
        // Choosing Public marks the adult image active; choosing Enterprise below marks the child
        // image active instead.
        assertEquals(R.drawable.ic_adult_active_sw_600, drawableRes(screen.findViewById(R.id.iv_profile_adult_profile_selection_activity)))
        next.tap()
        // nextStartedActivity removes the start it returns, so the later check sees only the start
        // from the later tap.
        assertEquals(ProfileSelectionActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        screen.findViewById<View>(R.id.iv_enterprise_account_type).tap()
        assertEquals("Enterprise", UserPrefs.getUserType(context))
        assertEquals(R.drawable.ic_child_active_sw_600, drawableRes(screen.findViewById(R.id.iv_profile_child_profile_selection_activity)))
        next.tap()
        // An Enterprise choice skips profile selection and goes straight to login.
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun profileChoiceLeadsToDisclaimer() {
        val screen = Robolectric.buildActivity(ProfileSelectionActivity::class.java).setup().get()
        val next = screen.findViewById<Button>(R.id.next_button_profile_selection_activity)
        val adult = screen.findViewById<TextView>(R.id.tv_profile_adult_profile_selection_activity)
        val child = screen.findViewById<TextView>(R.id.tv_profile_child_profile_selection_activity)
        val orange = screen.getColor(R.color.orange)

        screen.findViewById<View>(R.id.iv_profile_child_profile_selection_activity).tap()
        // A child profile stores the token "parental_device", and an adult one stores "device".
        assertEquals("parental_device", token())
        assertEquals(orange, child.currentTextColor)
        screen.findViewById<View>(R.id.iv_profile_adult_profile_selection_activity).tap()
        assertEquals("device", token())
        assertEquals(orange, adult.currentTextColor)
        // Choosing adult after child moves the orange highlight off the child label.
        assertTrue(child.currentTextColor != orange)
        next.tap()

        val disclaimer = shadowOf(screen).nextStartedActivity
        assertEquals(DisclaimerActivity::class.java.name, disclaimer.component!!.className)
        // Built from the captured intent so the disclaimer gets whatever extras profile selection
        // put on it.
        val shown = Robolectric.buildActivity(DisclaimerActivity::class.java, disclaimer).setup().get()
        shown.findViewById<Button>(R.id.bt_accept_disclaimer_screen).tap()
        assertEquals(LoginActivity::class.java.name, shadowOf(shown).nextStartedActivity.component!!.className)
    }

    @Test
    fun profileSelectionNeedsAChoiceAndShowsInfo() {
        val screen = Robolectric.buildActivity(ProfileSelectionActivity::class.java).setup().get()
        screen.findViewById<Button>(R.id.next_button_profile_selection_activity).tap()
        // Next with no profile chosen shows a toast and starts nothing.
        assertEquals(screen.getString(R.string.show_toast_to_select_profile), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(screen).nextStartedActivity)

        for ((row, text) in listOf(R.id.lay_profile_adult_profile_selection_activity to R.string.adult_tooltip_text,
                R.id.lay_profile_child_profile_selection_activity to R.string.child_tooltip_text)) {
            screen.findViewById<View>(row).tap()
            // Popups are tracked on the application's shadow, not the activity's.
            val tip = shadowOf(context as android.app.Application).latestPopupWindow
            assertTrue(tip.isShowing)
            // The tooltip text is read from the popup's customtext view.
            assertEquals(screen.getString(text), tip.contentView.findViewById<TextView>(R.id.customtext).text.toString())
        }

        screen.findViewById<View>(R.id.tv_get_more_info).tap()
        val terms = shadowOf(screen).nextStartedActivity
        assertEquals(TermsAndPolicyActivity::class.java.name, terms.component!!.className)
        // Opened from here, the terms page gets Sender "Profile Selection"; the terms test below
        // opens it with "Registration".
        assertEquals("Profile Selection", terms.getStringExtra("Sender"))
    }

    @Test
    fun disclaimerListsSectionsAndCancelGoesBack() {
        val screen = Robolectric.buildActivity(DisclaimerActivity::class.java).setup().get()
        val texts = Screen.show(screen, "disclaimer")
        for (text in listOf("Data we collect", "How we use the data we collect", "Unique device identifier(UDID)", "Third Parties:"))
            // The collected text is the failure message, so a miss shows what was on screen.
            assertTrue(texts.toString(), texts.contains(text))
        assertEquals(2, screen.findViewById<RecyclerView>(R.id.disclaimer_details_list).adapter!!.itemCount)

        screen.findViewById<Button>(R.id.bt_cancel_disclaimer_screen).tap()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun termsPageLoadsWithProgress() {
        val page = Robolectric.buildActivity(TermsAndPolicyActivity::class.java,
            Intent(context, TermsAndPolicyActivity::class.java).putExtra("Sender", "Registration")).setup().get()
        val progress = page.findViewById<ProgressBar>(R.id.progress_horizontal)
        val web = page.findViewById<WebView>(R.id.webview_terms)
        // The progress bar shows while the page loads.
        assertEquals(View.VISIBLE, progress.visibility)
        assertEquals("https://portal.company.example/pre-register", shadowOf(web).lastLoadedUrl)
        // Robolectric's WebView only records the URL and loads nothing, so the page-finished
        // callback is called by hand to hide the bar.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        assertEquals(View.GONE, progress.visibility)
    }
}
