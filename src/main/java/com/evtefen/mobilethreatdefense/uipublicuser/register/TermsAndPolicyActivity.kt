/*
 * Shows a terms and policy web page in a WebView, with a horizontal progress bar that is visible
 * while the page loads and hidden once loading finishes. JavaScript is enabled, and a
 * WebViewClient is attached to catch the end of loading.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.register

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import app.ui.ids.ViewIds
import com.evtefen.mobilethreatdefense.R

class TermsAndPolicyActivity : AppCompatActivity() {

    private var pageUrl = "https://portal.company.example/pre-register"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_and_policy)

        // A Sender extra of Registration selects the same page that pageUrl already holds by
        // default.
        if(getIntent().getStringExtra("Sender")=="Registration"){
            pageUrl = "https://portal.company.example/pre-register"
        }

        val progressBar = findViewById<ProgressBar>(ViewIds.progress_horizontal)
        progressBar.setVisibility(View.VISIBLE)

        findViewById<WebView>(ViewIds.webview_terms).loadUrl(pageUrl)
        findViewById<WebView>(ViewIds.webview_terms).getSettings().setJavaScriptEnabled(true)
        findViewById<WebView>(ViewIds.webview_terms).setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(findViewById<WebView>(ViewIds.webview_terms), url)
                // Hide the loading indicator once the page has loaded
                val progressBar = findViewById<ProgressBar>(ViewIds.progress_horizontal)
                // GONE rather than INVISIBLE, so the bar no longer takes layout space.
                progressBar.setVisibility(View.GONE)
            }
        })


    }
}
