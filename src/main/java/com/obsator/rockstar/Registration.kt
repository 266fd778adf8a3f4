/*
 * Shows the registration page in a WebView once the notification token step calls back, passing
 * the configured username prefix as a query parameter.
 */
package com.obsator.rockstar

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

class Registration : AppCompatActivity() {

    /** Called when the activity is first created.  */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Rockstar.setProductUrl(this)
        Rockstar.hideTitleBar(this)
        setContentView(R.layout.activity_registration)

        // All WebView setup happens inside this callback, so the page loads only when
        // Rockstar.setNotificationToken invokes it.
        Rockstar.setNotificationToken {

            val usernamePrefix = getString(R.string.username_prefix)

            val webView = findViewById<WebView>(R.id.registrationContainer)

            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true

            // The client receives this activity and the Credentials class, and the page runs with
            // JavaScript and DOM storage enabled.
            webView.webViewClient = RockstarWebViewClient(this, Credentials::class.java)

            webView.loadUrl(
                Rockstar.buildURLStringFromPath(
                    getString(R.string.registration_url),
                    "username_prefix=$usernamePrefix",
                    true
                )
            )
        }
    }
}
