/*
 * Hosts the app's web content in a single WebView activity and bridges it to native features.
 * onCreate installs a crash-reporting default exception handler and optionally blocks screenshots.
 * Once Rockstar.setNotificationToken calls back, it sets cookies, configures the WebView, loads
 * the starting page and registers for EventBus events. Wi-Fi loss and regain arrive through a
 * ConnectivityManager callback registered in onResume and removed in onPause, are posted as
 * NetworkChangedEvent, and are forwarded to page JavaScript. The public companion flags record
 * whether the activity is alive and whether onResume may apply a deep-link hash from the latest
 * intent.
 */
package com.obsator.rockstar

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.KeyEvent
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.HashMap

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject


class WebContainer : AppCompatActivity() {


    /**
     * Assigned only inside the setNotificationToken callback in onCreate, so every method that
     * touches it relies on that callback having already run.
     */
    private lateinit var webView: WebView
    private lateinit var webChromeClient: RockstarWebChromeClient
    /**
     * Set by onNewIntent, then read and cleared by onResume, so the extras of each new intent are
     * acted on at most once.
     */
    private var callingIntent: Intent? = null
    /**
     * Reset to false in onResume just before the callback is registered. Registration delivers
     * onAvailable for a Wi-Fi network that is already connected, and this flag keeps that first
     * call from being reported as a change.
     */
    private var firstNetworkFound = false
    /**
     * Holds the default handler that existed before onCreate installed its own, so onDestroy can
     * put it back.
     */
    private var replacedUncaughtExceptionHandler: Thread.UncaughtExceptionHandler? = null


    /**
     * The same instance must be passed to both registerNetworkCallback and
     * unregisterNetworkCallback, which is why it is a field. Events posted here reach
     * onNetworkChanged once this activity is registered with EventBus.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) {
            EnvironmentLog.log("WiFi network lost, calling callback!", null)
            EventBus.getDefault().post(Rockstar.NetworkChangedEvent("disconnected"))
            super.onLost(network)
        }
        override fun onAvailable(network: Network) {
            // Example: the app resumes while on Wi-Fi. The first onAvailable only sets the flag,
            // and a later reconnect after onLost posts "connected".
            if (firstNetworkFound) {
                EnvironmentLog.log("WiFi network found, and it's not first load, calling callback!", null)
                EventBus.getDefault().post(Rockstar.NetworkChangedEvent("connected"))
            }
            firstNetworkFound = true
            super.onAvailable(network)
        }
    }


    companion object {

        /**
         * Set true in onCreate and on every onResume, and false in onDestroy.
         */
        var isRunning = false
        /**
         * Cleared in onCreate and onActivityResult. The next onResume only sets it back to true,
         * so intent hash handling happens only on a resume that follows an earlier armed one.
         */
        var shouldExecuteOnResume = false

    }




    /**
     * Runs on the main thread, which WebView calls such as evaluateJavascript require. It packs
     * the event type, MAC address and SSID into JSON for the page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(JSONException::class)
    fun onNetworkChanged(event: Rockstar.NetworkChangedEvent) {

        EnvironmentLog.log("We've received a network changed event ${event.type}!", this)

        // build up some JSON to pass back to the JS, allowing it to handle it appropriately
        val networkObj = JSONObject()
        networkObj.put("type", event.type)
        val wifiSSID = Rockstar.getWiFiSSID(this)
        networkObj.put("wifiMacAddress", Rockstar.getWiFiMacAddress(this))
        if (wifiSSID != null) {
            // Example: an SSID of "Home" becomes the UTF-8 bytes, then "SG9tZQ==". Base64.DEFAULT
            // appends a newline, which trim removes.
            val data: ByteArray = wifiSSID.toByteArray(Charsets.UTF_8)
            val base64 = Base64.encodeToString(data, Base64.DEFAULT)
            networkObj.put("wifiSSID", base64.trim())
        } else {
            // With org.json, putting null removes the key, so the page receives an object with no
            // wifiSSID property.
            networkObj.put("wifiSSID", null)
        }
        // The JSON text is spliced in as a JavaScript object literal in a call to a global
        // function the page must define. The null callback means any return value is ignored.
        webView.evaluateJavascript("rockstarWiFiNetworkChanged(" + networkObj.toString() + ");", null)
    }


    /**
     * Clears the disk cache as well as the memory cache, then reloads. Because the locations are
     * null, only the path of the current URL is kept, and its query and hash are dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefresh(event: Rockstar.RefreshEvent) {

        EnvironmentLog.log("We've been asked to forcibly refresh the webview. " + event, this)

        // clear the cache
        webView.clearCache(true)

        // and send the user to the current page in the URL bar
        setWebViewPageLocation(null, null, null)
    }



    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Get the default Uncaught Exception Handler, passed the error once it has been reported
        val defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        replacedUncaughtExceptionHandler = defaultUncaughtExceptionHandler
        // Reporting comes first. The previous handler, or exit(1) when there was none, runs from
        // postData's completion callback, so the process ends only after the report step. If
        // postData throws synchronously, the catch block chains immediately instead.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->

            try {

                EnvironmentLog.error("Unhandled Android MobileApp Exception in WebContainer", this, e)

                // The accumulated environment log is sent whole under application_environment_log.
                val payload: MutableMap<String, String> = HashMap()
                payload["application_environment_log"] = EnvironmentLog.get()
                payload["type"] = "MobileApp Log"
                payload["reason"] = "an Unhandled MobileApp Exception occured"
                payload["subject"] = "[Android Kotlin Error]"

                Rockstar.postData("/public/rockstar/send_user_diagnostics", payload, this, 1) {
                    EnvironmentLog.log("Successfully sent user diagnostics", this)

                    if(defaultUncaughtExceptionHandler != null) {
                        defaultUncaughtExceptionHandler.uncaughtException(t, e)
                    } else {
                        System.exit(1)
                    }

                }

            } catch(reportException:Exception) {
                EnvironmentLog.error("Error Reporting Unhandled Error!", this, reportException)

                if(defaultUncaughtExceptionHandler != null) {
                    defaultUncaughtExceptionHandler.uncaughtException(t, e)
                } else {
                    System.exit(1)
                }

            }



        }


        val credentials = Rockstar.getCredentials(this)
        // Missing credentials count as disabled. FLAG_SECURE blocks screenshots and screen
        // recording of this window.
        if (credentials != null && credentials.enableScreenshotPrevention) {
            EnvironmentLog.log("Enabling screenshot prevention (FLAG_SECURE)", this)
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            EnvironmentLog.log("Not Enabling screenshot prevention (FLAG_SECURE) setting was ${credentials?.enableScreenshotPrevention}", this)
        }


        // this webcontainer activity is now running
        WebContainer.isRunning = true

        // this is false so we don't run execute too early, unless from particular places
        WebContainer.shouldExecuteOnResume = false


        // Set the products URL from a string resource before we need it.
        Rockstar.setProductUrl(this)



        Rockstar.hideTitleBar(this)
        setContentView(R.layout.activity_web_container)

        // Everything below is deferred until the notification token step calls back, including
        // creating webView and webChromeClient and registering with EventBus.
        Rockstar.setNotificationToken() {


            webChromeClient =
                RockstarWebChromeClient(this)

            Rockstar.removeTemporaryImageFiles(this)

                // Extras from the launching intent. Any of them may be null, and
                // setWebViewPageLocation handles null location, hash and query.
                val rockstarSessionToken = intent.getStringExtra("com.obsator.EXTRA_ROCKSTAR_ST")
            val loggedInLocation = intent.getStringExtra("com.obsator.EXTRA_LOGGED_IN_LOCATION")
            val urlHash = intent.getStringExtra("com.obsator.EXTRA_URL_HASH")
            val urlQuery = intent.getStringExtra("com.obsator.EXTRA_URL_QUERY")

            EnvironmentLog.log(intent.toString(), this)

            CookieManager.getInstance().apply {

                // The session extra is passed as the entire cookie string, so it must already be
                // in cookie form.
                setCookie("https://" + resources.getString(R.string.url), rockstarSessionToken)

                // These cookies are marked secure and httponly, so they are sent only over https
                // and are not visible to page scripts.
                setCookie(
                    "https://" + resources.getString(R.string.url),
                    "rs_device_type=\"android\"; path=/; secure; httponly"
                )

                setCookie(
                    "https://" + resources.getString(R.string.url),
                    "rs_device_version=\"" + Rockstar.getDeviceVersionNumber() + "\"; path=/; secure; httponly"
                )

                setCookie(
                    "https://" + resources.getString(R.string.url),
                    "rs_application_version=\"" + Rockstar.getApplicationVersionNumber() + "\"; path=/; secure; httponly"
                )

                // Persists the cookies to storage before the first page load.
                flush()

            }


            webView = this.findViewById<WebView>(R.id.webView)

            webView.apply {

                settings.javaScriptEnabled = true
                settings.mediaPlaybackRequiresUserGesture = false

                settings.domStorageEnabled = true

                webViewClient = RockstarWebViewClient(this@WebContainer, Credentials::class.java)
                // Exposes ExposedJavascriptAPI to page scripts as the global object MobileApp.
                addJavascriptInterface(ExposedJavascriptAPI(this@WebContainer, webView), "MobileApp")

                setDownloadListener(RockstarDownloadListener(this@WebContainer, webView))

                // Inside apply, the bare name refers to the WebView's property, so the right-hand
                // side is qualified to reach the activity's field.
                webChromeClient =
                    this@WebContainer.webChromeClient

                // Optionally override the user agent string with a hardcoded one, controlled by a string resource
                val useHardcodedUserAgentString = resources.getString(R.string.use_hardcoded_user_agent_string)
                // The resource is compared to the literal "true", and any other value keeps the
                // WebView's default user agent.
                if(useHardcodedUserAgentString == "true") {
                    settings.userAgentString =
                        "Mozilla/5.0 (Linux; Android 10; Pixel 2) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.162 Mobile Safari/537.36"
                }

                // Clears the cache so the first page is fetched fresh from the network.
                clearCache(true)

            }

            setWebViewPageLocation(loggedInLocation, urlHash, urlQuery)


            // Registration comes last, so network and refresh events are delivered only after
            // webView is ready.
            EventBus.getDefault().register(this@WebContainer)

        }

    }




    /**
     * Called from onDestroy so this activity stops receiving EventBus events.
     */
    fun removeBroadcastListener() {
        EventBus.getDefault().unregister(this)
    }



    /**
     * setIntent is not called, so the activity's intent property still holds the launch intent.
     * New extras are reached only through callingIntent.
     */
    public override fun onNewIntent(newIntent: Intent) {

        EnvironmentLog.log("onNewIntent called", this)

        super.onNewIntent(newIntent)

        // the new intent's details
        callingIntent = newIntent

    }



    // Once application is called to be opened from user
    public override fun onResume() {

        EnvironmentLog.log("onResume called", this)

        super.onResume()

        // Start listening for network changes
        val enableWifiCheck = getString(R.string.listen_for_network_changes)
        // The same resource check guards unregistering in onPause, which keeps registration and
        // removal paired.
        if(enableWifiCheck == "true") {

            firstNetworkFound = false // reset state
            EnvironmentLog.log("Listening for wifi changes", this)
            val conManager: ConnectivityManager =
                getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            conManager.registerNetworkCallback(
                NetworkRequest.Builder().addTransportType(
                    NetworkCapabilities.TRANSPORT_WIFI
                ).build(), networkCallback
            )

        }


        // An outbox key in the new intent is reported to the server as "read", with a password
        // from resources. The response is only logged.
        val outboxfk = callingIntent?.getStringExtra("com.obsator.EXTRA_OUTBOX_FK")

        if (outboxfk != null) {

            val payload = HashMap<String, String>()
            payload["outbox_fk"] = outboxfk
            payload["status"] = "read"
            payload["password"] = getString(R.string.status_update_password)

            Rockstar.httpRequest("/public/rockstar/mobile_notification_status_update", payload, this) { responseBody ->
                EnvironmentLog.log("Notification Status Update Response: " + responseBody, this)

            }

        }


        // this webcontainer activity is now running
        WebContainer.isRunning = true

        // only run onResume after the app has been truly opened
        if (WebContainer.shouldExecuteOnResume) {

            // Navigation happens only when a hash is present. A query without a hash is ignored
            // here.
            val urlHash = callingIntent?.getStringExtra("com.obsator.EXTRA_URL_HASH")
            val urlQuery = callingIntent?.getStringExtra("com.obsator.EXTRA_URL_QUERY")

            if (urlHash != null) {
                setWebViewPageLocation(null, urlHash, urlQuery)
            }

        } else {
            // The first resume after onCreate or onActivityResult only arms the flag and does not
            // navigate.
            WebContainer.shouldExecuteOnResume = true
        }

        // Cleared so a later resume without a new intent repeats neither the status update nor the
        // navigation.
        callingIntent = null

    }




    override fun onDestroy() {

        EnvironmentLog.log("onDestroy called", this)

        // this webcontainer activity is no longer running
        WebContainer.isRunning = false

        // remove any broadcast listeners
        removeBroadcastListener()

        // give back the handler that onCreate wrapped, so a recreated activity doesn't wrap this one
        Thread.setDefaultUncaughtExceptionHandler(replacedUncaughtExceptionHandler)

        // The superclass is called last, after the handler and EventBus cleanup.
        super.onDestroy()

    }



    // When application is paused
    override fun onPause() {

        EnvironmentLog.log("onPause called", this)

        // Stop listening for network changes
        val enableWifiCheck = getString(R.string.listen_for_network_changes)
        // This is the same check as in onResume, so the callback is unregistered only when it was
        // registered.
        if(enableWifiCheck == "true") {
            EnvironmentLog.log("Stopping listening for wifi changes", this)
            val conManager: ConnectivityManager =
                getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            conManager.unregisterNetworkCallback(networkCallback)
        }

        super.onPause()

    }


    /**
     * The path is chosen in this order: the given location, then the path of the WebView's current
     * URL, then "/". Query and hash are appended after that.
     */
    private fun setWebViewPageLocation(loggedInLocation:String?, optionalUrlHash:String?, optionalUrlQuery:String?) {

        var webPageLocation = loggedInLocation

        if (webPageLocation == null) {

            EnvironmentLog.warn("webPageLocation was NULL, falling back to the current URL!", this)

            val currentUrl: String? = webView.url

            if(currentUrl == null) {

                EnvironmentLog.warn("Unable to get the current URL of the webview either, taking back to the index page!", this)
                webPageLocation = "/"

            } else {
                // Only the path is kept, so the current query and fragment are discarded.
                webPageLocation = Uri.parse(currentUrl).path
            }
        }

        val urlHash: String = optionalUrlHash ?: ""
        val urlQuery: String = optionalUrlQuery ?: ""

        // Example: query "a=1" with hash "inbox" gives "a=1#inbox". With no hash, it gives just
        // "a=1". With neither, it gives "".
        val webviewUrlFragment = if (urlHash == "") urlQuery + urlHash else urlQuery + "#" + urlHash

        // make sure the domains are correctly in-place before loading the URL
        Rockstar.setProductUrl(this)

        val webviewUrl = Rockstar.buildURLStringFromPath(webPageLocation!!, webviewUrlFragment, false)

        EnvironmentLog.log("setWebViewPageLocation " + webviewUrl, this)



        // reload the current url instead if it is the one being loaded
        val currentUrl: String? = webView.url

        if (currentUrl != null) {

            // Both URLs are percent-decoded before comparing, so the same address written with
            // different escaping still counts as a match and is reloaded rather than loaded again.
            // If decoding throws, decodedCurrentUrl stays "", the match fails and loadUrl below
            // runs.
            var decodedTargetUrl = webviewUrl
            var decodedCurrentUrl = ""

            try {
                decodedTargetUrl = URLDecoder.decode(webviewUrl, "UTF-8")
                decodedCurrentUrl = URLDecoder.decode(currentUrl, "UTF-8")
            } catch (e: UnsupportedEncodingException ) {
                EnvironmentLog.error("URLDecodingException", this, e)
                // Resets the target URL to the raw form in case decoding it succeeded before the
                // current URL failed.
                decodedTargetUrl = webviewUrl
            }

            if(decodedCurrentUrl == decodedTargetUrl) {
                EnvironmentLog.log("Reloading the current URL instead of trying to load it again", this)
                webView.reload()
                // Returning here skips loadUrl, so a matching URL is reloaded rather than loaded.
                return
            }

        }

        webView.loadUrl(webviewUrl)

    }


    /**
     * Back first walks the WebView's own history. When there is none, the task is moved to the
     * background rather than finishing the activity, so the page state survives.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (webView.canGoBack()) {
                webView.goBack()
                return true
            }
        }

        if (KeyEvent.KEYCODE_BACK == keyCode) {
            moveTaskToBack(true) // send the app to the background instead of closing it
            return true
        }

        return false

    }



    /**
     * Clearing the flag keeps the onResume that follows a picker or camera return from navigating.
     * Every result is forwarded to the chrome client whatever its request code.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {

        EnvironmentLog.log("onActivityResult called", this)

        // disable execute on resume
        WebContainer.shouldExecuteOnResume = false

        webChromeClient.onActivityResult(resultCode, intent)
        super.onActivityResult(requestCode, resultCode, intent)

    }







    /**
     * Request codes are 1 for adding a calendar event, 2 for removing one, 3 for the file picker
     * and 4 for geolocation. Only the first grant result is checked.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            when (requestCode) {

                1 -> {
                    EnvironmentLog.log("Permission was granted whilst trying to add an event to the calendar!", this)

                    // The stored details are used once and then cleared, so a later grant does not
                    // repeat the calendar change.
                    if (Rockstar.lastCalendarEventDetails != null) {

                        EnvironmentLog.log("We still have the details, so adding the event now!", this)

                        // add the event to the calendar
                        Rockstar.addEventToCalendar(Rockstar.lastCalendarEventDetails!!)

                        // update to say we've used these details
                        Rockstar.lastCalendarEventDetails = null

                    }

                }
                2 -> {
                    EnvironmentLog.log("Permission was granted whilst trying to remove an event from the calendar!", this)

                    if (Rockstar.lastCalendarEventDetails != null) {

                        EnvironmentLog.log("We still have the details, so removing the event now!", this)

                        // remove the event from the calendar
                        Rockstar.removeEventFromCalendar(Rockstar.lastCalendarEventDetails!!)

                        // update to say we've used these details
                        Rockstar.lastCalendarEventDetails = null

                    }

                }


                3 -> {
                    //user just gave us permission to open the file picker
                    webChromeClient.takePhotoOrSelectFile()

                }

                4 -> {
                    //geolocation permission granted
                    webChromeClient.geolocationPermissionCallback(true)
                }

            }
        } else {
            // Codes 1 and 2 have no decline branch, so lastCalendarEventDetails is left unchanged.
            EnvironmentLog.warn("Permission was declined trying to request access!", this)

            when (requestCode) {

                3 -> {
                    //user declined permission for us to open the file picker
                    webChromeClient.onShowFileChooserPermissionDeclined()

                }

                4 -> {
                    //geolocation permission declined
                    webChromeClient.geolocationPermissionCallback(false)
                }

            }

        }

    }



}
