/*
 * Exercises WebContainer and the parts it wires into its WebView: cookies and the first page load,
 * notification navigation, the back key, refresh events and Wi-Fi changes sent to the page as
 * JavaScript. It also covers the crash reporter and the JavaScript bridge registered as
 * "MobileApp", including files, calendar events, the camera file chooser and the geolocation
 * prompt. Each test starts the activity with open(), which keeps its controller so destroy() tears
 * it down afterwards. Bridge answers are read back as the last JavaScript the WebView evaluated.
 * Permission flows show an alert first, then request with a fixed code per feature (1 add event, 2
 * remove event, 3 camera, 4 location), and resume the waiting action once answerPermissionRequest
 * grants it.
 */
package com.obsator.rockstar

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.PowerManager
import android.provider.CalendarContract
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.KeyEvent
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.MimeTypeMap
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.obsator.rockstar.TestSupport.answerPermissionRequest
import com.obsator.rockstar.TestSupport.application
import com.obsator.rockstar.TestSupport.idle
import com.obsator.rockstar.TestSupport.ok
import com.obsator.rockstar.TestSupport.server
import com.obsator.rockstar.TestSupport.waitFor
import com.obsator.rockstar.TestSupport.waitForAlert
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class WebContainerTest {
    /**
     * Every activity built by open(). destroy() pauses, stops and destroys each one after the
     * test, so its callbacks and receivers don't reach the next test.
     */
    private val controllers = mutableListOf<ActivityController<WebContainer>>()
    private lateinit var activity: WebContainer
    /**
     * Getters read the current activity each time, so they follow the latest open().
     */
    private val webView: WebView get() = activity.findViewById(R.id.webView)
    /**
     * The object the activity added as JavaScript interface "MobileApp"; calling its methods here
     * does what a page script would.
     */
    private val bridge: ExposedJavascriptAPI get() = shadowOf(webView).getJavascriptInterface("MobileApp") as ExposedJavascriptAPI
    /**
     * The product host that the page and cookies belong to.
     */
    private val url = "https://localhost:18443"

    @After
    fun destroy() = controllers.forEach { it.pause().stop().destroy() }

    /** Starts WebContainer as Credentials and SplashScreen do. */
    private fun open(hash: String? = null, query: String? = null): ActivityController<WebContainer> {
        server
        // Clears FileProvider's static roots so the content URIs in this test resolve to this
        // test's own folders.
        TestSupport.forgetFileProviderRoots()
        // The session cookie extra carries attributes after its value; only "rockstar_st=session"
        // is checked in the cookie store.
        val intent = Intent(application, WebContainer::class.java)
            .putExtra("com.obsator.EXTRA_ROCKSTAR_ST", "rockstar_st=session; path=/; secure; httponly")
            .putExtra("com.obsator.EXTRA_LOGGED_IN_LOCATION", "/users/page")
        hash?.let { intent.putExtra("com.obsator.EXTRA_URL_HASH", it) }
        query?.let { intent.putExtra("com.obsator.EXTRA_URL_QUERY", it) }
        // setup() runs create, start and resume, so the page load has been requested by the time
        // open() returns.
        val controller = Robolectric.buildActivity(WebContainer::class.java, intent).setup()
        controllers.add(controller)
        activity = controller.get()
        return controller
    }

    private fun lastJavascript(): String {
        // Runs pending main-looper work first, so a script the bridge posted has been evaluated
        // before it is read.
        idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    private fun connectWifi(ssid: String?, mac: String) {
        val info = ShadowWifiInfo.newInstance()
        // A null ssid leaves the SSID unset, for the case where no network name is known.
        ssid?.let { shadowOf(info).setSSID(it) }
        shadowOf(info).setMacAddress(mac)
        shadowOf(application.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(info)
    }

    /**
     * Single-line Base64, the form the expected page calls contain.
     */
    private fun base64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    @Test
    fun openSetsTheCookiesAndLoadsThePage() {
        // enableScreenshotPrevention true in the stored credential is what makes the window
        // FLAG_SECURE below.
        Rockstar.setCredentials(Rockstar.Credential("a@example.com", "secret", "c", "/users/page", true), application)
        open("top", "?a=1")
        val cookies = CookieManager.getInstance().getCookie(url)
        assertTrue(cookies, cookies.contains("rockstar_st=session"))
        assertTrue(cookies, cookies.contains("rs_device_type=\"android\""))
        assertTrue(cookies, cookies.contains("rs_device_version=\"15\""))
        assertTrue(cookies, cookies.contains("rs_application_version=\"3.9\""))
        // The loaded URL is host, location, query, "#" and hash: "/users/page", "?a=1" and "top"
        // give "/users/page?a=1#top".
        assertEquals("$url/users/page?a=1#top", shadowOf(webView).lastLoadedUrl)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }

    @Test
    fun notificationNavigationLoadsTheHashAndReportsRead() {
        server.outbox["77"] = "delivered"
        val controller = open()
        // The new intent is delivered while the activity is paused, as Android does for a running
        // activity. On resume the page with the new hash and query loads, and outbox entry 77 is
        // reported read.
        controller.pause()
        controller.newIntent(Intent().putExtra("com.obsator.EXTRA_URL_HASH", "note").putExtra("com.obsator.EXTRA_URL_QUERY", "?b=2")
            .putExtra("com.obsator.EXTRA_OUTBOX_FK", "77"))
        controller.resume()
        assertEquals("$url/users/page?b=2#note", shadowOf(webView).lastLoadedUrl)
        waitFor("the read status") { server.outbox["77"] == "read" }
    }

    @Test
    fun backGoesBackInTheHistoryThenMovesTheTaskToTheBack() {
        open()
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // With history, back calls goBack and keeps the task. Without history, it moves the task
        // to the back. Both return true, so the key is consumed.
        shadowOf(webView).setCanGoBack(true)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        shadowOf(webView).setCanGoBack(false)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun refreshEventLoadsTheCurrentPageAgain() {
        open("top", "?a=1")
        // The first refresh loads the logged-in location without the first load's hash and query.
        // The second calls reload, and the count of one shows the first did not.
        EventBus.getDefault().post(Rockstar.RefreshEvent())
        assertEquals("$url/users/page", shadowOf(webView).lastLoadedUrl)
        EventBus.getDefault().post(Rockstar.RefreshEvent())
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun wifiChangesReachThePage() {
        connectWifi("Home", "02:00:00:00:00:01")
        open()
        val callback = shadowOf(application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .networkCallbacks.single { it.javaClass.enclosingClass == WebContainer::class.java }
        // The first onAvailable sends nothing to the page. The second sends a connected event with
        // the MAC and the Base64 SSID, and onLost sends a disconnected one.
        callback.onAvailable(android.net.Network::class.java.getConstructor(Int::class.java).newInstance(1))
        assertNull(shadowOf(webView).lastEvaluatedJavascript)
        callback.onAvailable(android.net.Network::class.java.getConstructor(Int::class.java).newInstance(2))
        assertEquals("rockstarWiFiNetworkChanged({\"type\":\"connected\",\"wifiMacAddress\":\"02:00:00:00:00:01\",\"wifiSSID\":\"${base64("Home")}\"});", lastJavascript())
        callback.onLost(android.net.Network::class.java.getConstructor(Int::class.java).newInstance(2))
        assertTrue(lastJavascript().contains("\"type\":\"disconnected\""))
    }

    @Test
    fun anUncaughtExceptionIsReportedThenHandedOn() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        var handedOn: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        try {
            // recreate builds the activity a second time. The single diagnostic counted below
            // shows the crash is reported once, not once per creation, before it is handed to the
            // handler set here.
            open().recreate()
            val sent = server.diagnostics.size
            val crash = RuntimeException("boom")
            // Calls the handler the app installed as default, as a crash on this thread would.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            waitFor("the crash to be handed on") { handedOn != null }
            assertEquals(crash, handedOn)
            assertEquals(sent + 1, server.diagnostics.size)
            assertEquals("[Android Kotlin Error]", server.diagnostics[sent]["subject"])
            assertTrue(server.diagnostics[sent]["application_environment_log"]!!.contains("boom"))
        } finally {
            // Restores the original handler so later tests in this JVM keep it.
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    @Test
    fun bridgeAnswersDeviceAndAppFacts() {
        connectWifi("Office", "02:00:00:00:00:02")
        // Power save is on, so isLowPowerModeEnabled must answer true.
        shadowOf(application.getSystemService(Context.POWER_SERVICE) as PowerManager).setIsPowerSaveMode(true)
        open()
        bridge.getApplicationInformation()
        assertEquals("rockstarApplicationInformationCallback({\"deviceType\":\"android\",\"applicationVersion\":\"3.9\",\"deviceVersion\":\"15\"});", lastJavascript())
        bridge.getEnvironmentLog()
        // The log arrives as Base64 inside ('…'). Decoded, its first non-blank line is the newest
        // entry, the one written by this getEnvironmentLog call.
        val log = String(Base64.decode(lastJavascript().substringAfter("('").substringBefore("')"), Base64.DEFAULT))
        val newest = log.lines().first { it.isNotBlank() }
        assertTrue(newest, newest.endsWith("getEnvironmentLog() called"))
        bridge.isLowPowerModeEnabled()
        assertEquals("rockstarIsLowPowerModeEnabledCallback(true);", lastJavascript())
        bridge.getWiFiSSID()
        assertEquals("rockstarWiFiSSIDCallback('${base64("Office")}');", lastJavascript())
        bridge.getWiFiMacAddress()
        // The MAC answer calls globalWiFiMacAddressCallback and then clears it, so the page must
        // set it again before each request.
        assertEquals("globalWiFiMacAddressCallback('02:00:00:00:00:02'); globalWiFiMacAddressCallback = undefined;", lastJavascript())
        connectWifi(null, "02:00:00:00:00:00")
        bridge.getWiFiSSID()
        // With no known SSID the page gets undefined instead of a Base64 string.
        assertEquals("rockstarWiFiSSIDCallback(undefined);", lastJavascript())
        bridge.openWiFiSettings()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun updateStoredPasswordNeedsStoredCredentials() {
        open()
        // Without stored credentials the update answers false. With them it answers true and
        // replaces password and location, keeping email, cookie and the screenshot flag.
        bridge.updateStoredPassword("new", "/users/new")
        assertEquals("rockstarUpdateStoredPasswordCallback(false);", lastJavascript())
        Rockstar.setCredentials(Rockstar.Credential("a@example.com", "old", "c", "/users/page", false), application)
        bridge.updateStoredPassword("new", "/users/new")
        assertEquals("rockstarUpdateStoredPasswordCallback(true);", lastJavascript())
        assertEquals(Rockstar.Credential("a@example.com", "new", "c", "/users/new", false), Rockstar.getCredentials(application))
    }

    @Test
    fun scanReportsTheNearAccessPointsOnce() {
        // Both access points are on 2412 MHz and differ only in signal level, given in dBm.
        fun accessPoint(ssid: String, level: Int) = ScanResult().apply {
            SSID = ssid; BSSID = "02:00:00:00:00:0${level % 10}"; this.level = level; frequency = 2412
        }
        val wifi = application.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setScanResults(listOf(accessPoint("Near", -40), accessPoint("Far", -80)))
        open()
        // With a 10.0 limit, Near at -40 is reported with distance "0.99" and Far at -80 is left
        // out. The list comes as a JSON string inside a quoted argument, hence the escaped quotes.
        bridge.scanForWiFiNetworks(10.0)
        val js = lastJavascript()
        assertTrue(js, js.startsWith("globalWiFiScanCallback(\"[{\\\"ssid\\\":\\\"Near\\\""))
        assertTrue(js, js.contains("\\\"distance\\\":\\\"0.99\\\",\\\"level\\\":"))
        assertFalse(js, js.contains("Far"))
        // No scan-results receiver stays registered after the answer, so the results are reported
        // once.
        assertTrue(shadowOf(application).registeredReceivers.none { it.intentFilter.hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) })
    }

    /**
     * Checks the view intent: a FileProvider content URI under external_files/Download, the given
     * type, and a read grant so the receiving app can open the file.
     */
    private fun assertOpened(file: File, type: String) {
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content://com.dalrilio.dalrilio.provider/external_files/Download/${file.name}", view.data.toString())
        assertEquals(type, view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun filesAreWrittenToDownloadsAndOpened() {
        // Registers the pdf extension so the type lookup can give application/pdf, the type
        // assertOpened expects.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        open()
        val downloads = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
        bridge.downloadFile("report.pdf", base64("%PDF report"))
        assertEquals("%PDF report", File(downloads, "report.pdf").readText())
        assertOpened(File(downloads, "report.pdf"), "application/pdf")

        // Sharing starts a chooser, and the ACTION_SEND intent is its EXTRA_INTENT.
        bridge.shareFile("notes.txt", base64("notes"), "text/plain")
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        // The xlsx file gets the spreadsheet type without a type argument, and it is also written
        // to downloads.
        bridge.shareXLSXFile("sheet.xlsx", base64("cells"))
        val xlsx = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", xlsx.type)
        assertEquals("cells", File(downloads, "sheet.xlsx").readText())

        // Names with "../" write nothing outside downloads and start no activity.
        bridge.downloadFile("../escaped.pdf", base64("no"))
        bridge.shareFile("../escaped.txt", base64("no"), "text/plain")
        assertFalse(File(downloads.parentFile, "escaped.pdf").exists() || File(downloads.parentFile, "escaped.txt").exists())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun blobDownloadEndsAsDownloadFile() {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        open()
        // A blob: URL is not downloaded directly: the listener loads a script that hands the blob
        // to PrivateDownloadBlobHandler as a data URL.
        shadowOf(webView).downloadListener.onDownloadStart("blob:$url/1", "agent", "", "application/pdf", 3)
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("PrivateDownloadBlobHandler.downloadBase64BlobData"))
        val handler = shadowOf(webView).getJavascriptInterface("PrivateDownloadBlobHandler") as RockstarDownloadListener.DownloadFileJavaScriptInterface
        // The data URL's type picks the extension: pdf gives Download.pdf, opened like any
        // download, and an unknown type gives Download.bin.
        handler.downloadBase64BlobData("data:application/pdf;base64," + base64("%PDF blob"))
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Download.pdf")
        assertEquals("%PDF blob", file.readText())
        assertOpened(file, "application/pdf")
        handler.downloadBase64BlobData("data:application/x-unknown;base64," + base64("raw"))
        assertEquals("raw", File(file.parentFile, "Download.bin").readText())
    }

    @Test
    fun temporaryImageFilesAreRemoved() {
        open()
        val pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        // Only files named with TEMPORARY_IMAGE_PREFIX are removed from Pictures; other files
        // stay.
        val photo = File(pictures, RockstarWebChromeClient.TEMPORARY_IMAGE_PREFIX + "1.jpg").apply { writeText("jpg") }
        val kept = File(pictures, "kept.jpg").apply { writeText("jpg") }
        bridge.removeTemporaryImageFiles()
        assertFalse(photo.exists())
        assertTrue(kept.exists())
    }

    /**
     * Expected times are parsed with the same pattern the bridge receives, in the JVM's default
     * time zone.
     */
    private val dates = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH)

    @Test
    fun calendarEventsAreAddedAndRemovedWithThePermission() {
        // With both calendar permissions granted, adding inserts at once, with no alert.
        shadowOf(application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        open()
        bridge.addEventToCalendar("Meeting", "2026-12-24 10:00", "2026-12-24 11:00", "Plans", "Room 1")
        val insert = shadowOf(activity.contentResolver).insertStatements.single()
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.uri)
        assertEquals("Meeting", insert.contentValues.getAsString(CalendarContract.Events.TITLE))
        assertEquals("Room 1", insert.contentValues.getAsString(CalendarContract.Events.EVENT_LOCATION))
        assertEquals(dates.parse("2026-12-24 10:00")!!.time, insert.contentValues.getAsLong(CalendarContract.Events.DTSTART))
        // Removal deletes by title and the start and end times in milliseconds.
        bridge.removeEventFromCalendar("Meeting", "2026-12-24 10:00", "2026-12-24 11:00")
        val delete = shadowOf(activity.contentResolver).deleteStatements.single()
        assertEquals(listOf("Meeting", dates.parse("2026-12-24 10:00")!!.time.toString(), dates.parse("2026-12-24 11:00")!!.time.toString()),
            delete.selectionArgs.toList())
        // A start not in "yyyy-MM-dd HH:mm" form adds nothing, so the insert count stays at one.
        bridge.addEventToCalendar("Bad", "24/12/2026", "2026-12-24 11:00", "", "")
        assertEquals(1, shadowOf(activity.contentResolver).insertStatements.size)
    }

    @Test
    fun calendarPermissionIsAskedForThenTheEventIsAddedOnce() {
        open()
        // Without permission an alert comes first, then request code 1, while the event details
        // wait in Rockstar.lastCalendarEventDetails.
        bridge.addEventToCalendar("Meeting", "2026-12-24 10:00", "2026-12-24 11:00", "Plans", "Room 1")
        waitForAlert("We need access to your calendar to add and remove events.").ok()
        assertEquals(1, shadowOf(activity).lastRequestedPermission.requestCode)
        assertEquals("Meeting", Rockstar.lastCalendarEventDetails?.title)
        // The grant inserts the waiting event once and clears the waiting details.
        activity.answerPermissionRequest(true)
        assertEquals(1, shadowOf(activity.contentResolver).insertStatements.size)
        assertNull(Rockstar.lastCalendarEventDetails)

        // With the permissions denied again, removing asks with code 2. After the grant there is
        // one delete, and the insert count stays at one, so the earlier add is not repeated.
        shadowOf(application).denyPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        bridge.removeEventFromCalendar("Meeting", "2026-12-24 10:00", "2026-12-24 11:00")
        waitForAlert("We need access to your calendar to add and remove events.").ok()
        assertEquals(2, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.answerPermissionRequest(true)
        assertEquals(1, shadowOf(activity.contentResolver).deleteStatements.size)
        assertEquals(1, shadowOf(activity.contentResolver).insertStatements.size)
    }

    @Test
    fun installCamerasPageGetsItsFiveExtras() {
        open()
        // The five arguments become extras, in order, of an explicit intent to InstallCameras.
        bridge.openInstallCamerasPage("user", "pass", "folder", "cam1", "Front Door")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("com.obsator.parentmonitor.InstallCameras", intent.component?.className)
        assertEquals(listOf("user", "pass", "folder", "cam1", "Front Door"),
            listOf("FTP_USERNAME", "FTP_PASSWORD", "FTP_FOLDER", "INTERNAL_CAMERA_NAME", "NICE_CAMERA_NAME")
                .map { intent.getStringExtra("com.obsator.EXTRA_$it") })
    }

    private val chromeClient: RockstarWebChromeClient get() = shadowOf(webView).webChromeClient as RockstarWebChromeClient

    /**
     * Opens the chooser and returns a check to call later. The check fails unless the callback has
     * run, and it gives what the callback received, null when nothing was chosen.
     */
    private fun chooseFile(): () -> Array<Uri>?? {
        var answer: Array<Uri>?? = null
        var answered = false
        // A single-file open of any type. createIntent gives GET_CONTENT, which the activity wraps
        // in a chooser.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        // true tells the WebView that the callback will be answered later.
        assertTrue(chromeClient.onShowFileChooser(webView, { answer = it; answered = true }, params))
        return { assertTrue(answered); answer }
    }

    /** The chooser that the activity started, answered by the user as given. */
    private fun answerChooser(resultCode: Int, data: Intent?): Intent {
        // Takes the chooser started for a result and delivers the given answer through the
        // activity's result path.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        return started.intent
    }

    @Test
    fun fileChooserHandsThePickedFileOrThePhoto() {
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        open()
        val picked = Uri.parse("content://media/picked")
        val pickAnswer = chooseFile()
        // OK with data makes the picked URI the answer, and the chooser wraps the GET_CONTENT
        // intent.
        val chooser = answerChooser(Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        assertArrayEquals(arrayOf(picked), pickAnswer())

        val photoAnswer = chooseFile()
        // OK without data means a photo: the camera intent is among the chooser's initial intents,
        // and its EXTRA_OUTPUT FileProvider URI becomes the answer.
        val camera = answerChooser(Activity.RESULT_OK, null)
            .getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        val photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertTrue(photo.toString(), photo.toString().startsWith("content://com.dalrilio.dalrilio.provider/external_files/"))
        assertArrayEquals(arrayOf(photo), photoAnswer())

        val cancelAnswer = chooseFile()
        // A cancelled chooser answers null.
        answerChooser(Activity.RESULT_CANCELED, null)
        assertNull(cancelAnswer())
    }

    @Test
    fun fileChooserAsksForTheCameraFirst() {
        open()
        val declinedAnswer = chooseFile()
        // Without camera permission an alert comes first, then request code 3. A refusal answers
        // null without opening a chooser.
        waitForAlert("We need access to your camera to take photos.").ok()
        assertEquals(3, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.answerPermissionRequest(false)
        assertNull(declinedAnswer())

        val grantedAnswer = chooseFile()
        waitForAlert("We need access to your camera to take photos.").ok()
        // A grant opens the chooser, and cancelling it still answers null.
        activity.answerPermissionRequest(true)
        answerChooser(Activity.RESULT_CANCELED, null)
        assertNull(grantedAnswer())
    }

    @Test
    fun geolocationPromptIsAnsweredFromTheLocationPermission() {
        val answers = mutableListOf<Boolean>()
        // The origin must be the product host, and retain false means the WebView does not
        // remember the choice.
        val prompt = GeolocationPermissions.Callback { origin, allow, retain ->
            assertEquals(url, origin)
            assertFalse(retain)
            answers.add(allow)
        }
        open()
        // Request code 4: a refusal answers false and a grant answers true. The third prompt, with
        // the permission already held, answers true without an alert.
        chromeClient.onGeolocationPermissionsShowPrompt(url, prompt)
        waitForAlert("We need access to your location to share it with this page.").ok()
        assertEquals(4, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.answerPermissionRequest(false)
        chromeClient.onGeolocationPermissionsShowPrompt(url, prompt)
        waitForAlert("We need access to your location to share it with this page.").ok()
        activity.answerPermissionRequest(true)
        chromeClient.onGeolocationPermissionsShowPrompt(url, prompt)
        assertEquals(listOf(false, true, true), answers)
    }
}
