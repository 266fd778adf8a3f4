/*
 * Starts the app by setting up, optionally asking for runtime permissions, and then sending the
 * user to either the credentials screen or the web container. The rest of startup runs inside the
 * callback given to Rockstar.setNotificationToken. loadApp can be reached three ways: directly,
 * through the requestPermissions callback, or through checkPermissionsResponse. loadApp chooses
 * the target page from intent extras or from an app link, and marks a notification as read. It
 * then either logs in again with the stored username and password, or goes straight to the web
 * view with the stored cookie.
 */
package com.obsator.rockstar

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class SplashScreen : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Rockstar.setProductUrl(this)

        Rockstar.hideTitleBar(this)

        setContentView(R.layout.activity_splash_screen)

        Rockstar.setNotificationToken({

            // The resource must equal the literal "true" for lock task mode to start; any other
            // value leaves it off.
            if (getString(R.string.lock_application_on_start) == "true"){
                startLockTask()
            }

            // Each permission maps to the reason shown for it. An empty reason resource means that
            // permission is never requested, and both audio permissions share the recording
            // reason.
            var permissions: HashMap<String, String> = hashMapOf()

            if (getString(R.string.location_access_reason) != "") {
                permissions[Manifest.permission.ACCESS_FINE_LOCATION] = getString(R.string.location_access_reason)
            }
            if (getString(R.string.record_audio_access_reason) != "") {
                permissions[Manifest.permission.RECORD_AUDIO] = getString(R.string.record_audio_access_reason)
                permissions[Manifest.permission.MODIFY_AUDIO_SETTINGS] = getString(R.string.record_audio_access_reason)
            }

            // With nothing to ask for, loadApp runs at once; otherwise it is passed as the
            // callback.
            if (permissions.isEmpty()) {
                loadApp()
            }
            else {
                Rockstar.requestPermissions(this, { loadApp() }, permissions)
            }
        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // loadApp is handed over as the callback, so it can also be reached from here.
        Rockstar.checkPermissionsResponse(this, permissions, grantResults, { loadApp() })
    }

    fun loadApp() {
        Rockstar.startDevelopersServices(this, intent)

        // Either value may be null; navigateToWebContainerScreen adds each as an extra only when
        // it is non-null.
        var urlHash: String? = intent.getStringExtra("com.obsator.EXTRA_URL_HASH")
        var urlQuery: String? = intent.getStringExtra("com.obsator.EXTRA_URL_QUERY")

        // This runs only when the notification extra is present; it posts a read status, and the
        // result is only logged.
        intent.getStringExtra("com.obsator.EXTRA_OUTBOX_FK")?.let {
            Rockstar.postData("/public/rockstar/mobile_notification_status_update", hashMapOf("outbox_fk" to it, "status" to "read", "password" to getString(R.string.status_update_password)), this, callback = { result -> EnvironmentLog.log("Post Result is $result", this) })
        }

        val action = intent.action
        val data = intent.data
        // The link path must match exactly. Then both values are replaced by query parameters,
        // which may be null. For example, a link without mobile_app_page_query clears a query that
        // came from the extras.
        if (action != null && data != null) {
            data.path?.let {
                if (it == "/public/rockstar/app_link_redirect") {
                    urlHash = data.getQueryParameter("mobile_app_page_hash")
                    urlQuery = data.getQueryParameter("mobile_app_page_query")
                }
            }
        }

        val existingCredential: Rockstar.Credential? = Rockstar.getCredentials(this)

        if (existingCredential == null) {
            navigateToCredentialsScreen()
            return
        }

        val existingUsername: String = existingCredential.username
        val existingPassword: String = existingCredential.password

        // If either field is empty, the user goes to the credentials screen instead.
        if (existingUsername != "" && existingPassword != "") {
            val offlineModeEnabled = getString(R.string.supports_offline_mode)
            // A fresh login happens when the cookie or location is missing, or when offline mode
            // is "false". Otherwise, device details are posted, and the callback's boolean becomes
            // the network flag.
            if (existingCredential.cookie == "" || existingCredential.loggedInLocation == "" || offlineModeEnabled == "false") {
                EnvironmentLog.log("We don't have a stored cookie value, logging user in", this)
                Rockstar.areCredentialsValid(
                    existingUsername,
                    existingPassword,
                    this,
                    false,
                    { credentials ->
                        if (Rockstar.setCredentials(credentials, this)) {
                            // Navigation happens only if setCredentials returns true; otherwise
                            // this path does nothing.
                            navigateToWebContainerScreen(credentials, urlHash, urlQuery, true)
                        }
                    },
                    { message ->
                        Rockstar.showErrorAlert(message, this, { navigateToCredentialsScreen() })
                    }
                )
            }
            else {
                // (Existing Cookie & Location) && Offline Mode Enabled
                Rockstar.postData("/public/rockstar/store_mobile_device_details", hashMapOf(), this, 1, callback = { networkConnectionValid ->
                    EnvironmentLog.log("Using the stored cookie value, and jumping straight into the WebView", this)
                    navigateToWebContainerScreen(existingCredential, urlHash, urlQuery, networkConnectionValid)
                })
            }
        }
        else {
            EnvironmentLog.log("We don't have any stored credentials", this)
            navigateToCredentialsScreen()
        }
    }

    /**
     * The cookie, location and network flag are always added.
     */
    private fun navigateToWebContainerScreen(credentials: Rockstar.Credential, nextPageHash: String?, nextPageQuery: String?, networkConnectionValid: Boolean) {
        val webActivity = Intent(this, WebContainer::class.java)
        webActivity.putExtra("com.obsator.EXTRA_ROCKSTAR_ST", credentials.cookie)
        webActivity.putExtra("com.obsator.EXTRA_LOGGED_IN_LOCATION", credentials.loggedInLocation)
        webActivity.putExtra("com.obsator.EXTRA_NETWORK_CONNECTION_VALID", networkConnectionValid)
        if (nextPageHash != null) {
            webActivity.putExtra("com.obsator.EXTRA_URL_HASH", nextPageHash)
        }
        if (nextPageQuery != null) {
            webActivity.putExtra("com.obsator.EXTRA_URL_QUERY", nextPageQuery)
        }
        startActivity(webActivity)
    }

    /**
     * This is also used as the error alert's callback after a failed login.
     */
    fun navigateToCredentialsScreen() {
        startActivity(Intent(this, Credentials::class.java))
    }
}
