package com.obsator.rockstar

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.pow

import org.json.JSONArray
import org.json.JSONObject

// When an object is created from this class and exposed to Javascript, the following API will be available to Javascript code:
//    removeEventFromCalendar(eventTitle, startDateString, endDateString)
//    addEventToCalendar(eventTitle, startDateString, endDateString, description, location)
//    downloadFile(filename, base64Data)
//    shareFile(filename, base64Data, fileType)
//    shareXLSXFile(filename, base64Data)
//    openInstallCamerasPage(ftpUsername, ftpPassword, ftpFolder, internalName, niceName)
//    scanForWiFiNetworks(maximumDistance)
//    getWiFiSSID()
//    getApplicationInformation()
//    getEnvironmentLog()
//    updateStoredPassword(newPassword, newPath)
//    isLowPowerModeEnabled()
//    getWiFiMacAddress()
//    openWiFiSettings()
//    removeTemporaryImageFiles()
class ExposedJavascriptAPI internal constructor(private val context: AppCompatActivity, private val webView: WebView) {
    /**
     * Removes temporary image files.
     *
     * Exposed Javascript Function Name: removeTemporaryImageFiles()
     */
    @JavascriptInterface
    fun removeTemporaryImageFiles() {
        // The activity is passed to the log here, unlike the other entry points, which pass null.
        EnvironmentLog.log("removeTemporaryImageFiles() called", context)
        Rockstar.removeTemporaryImageFiles(context)
    }

    /**
     * Open Wi-Fi settings.
     *
     * Exposed Javascript Function Name: openWiFiSettings()
     */
    @JavascriptInterface
    fun openWiFiSettings() {
        // Log
        EnvironmentLog.log("openWiFiSettions() called", null)

        // Open the settings page
        val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
        // This starts an activity from the hosting activity's context, so no new-task flag is
        // needed.
        context.startActivity(intent)
    }

    /**
     * Gets the Wi-Fi MAC address of the current device using getWiFiMacAddress function in
     * Rockstar.
     *
     * Exposed Javascript Function Name: getWiFiMacAddress()
     */
    @JavascriptInterface
    fun getWiFiMacAddress() {
        // Log
        EnvironmentLog.log("getWiFiMacAddress() called", null)

        // Get mac address
        val macAddress = Rockstar.getWiFiMacAddress(context)

        // Run javascript callback
        webView.post {
            // The callback is cleared after one use, so each call needs the page to assign
            // globalWiFiMacAddressCallback again.
            val js = "globalWiFiMacAddressCallback('$macAddress'); globalWiFiMacAddressCallback = undefined;"
            webView.evaluateJavascript(js, null)
        }
    }

    /**
     * Returns whether the given file resolves to a location inside the given directory.
     */
    private fun isInsideDirectory(directory: File?, file: File): Boolean {
        // A null directory, which getExternalFilesDir returns when external storage is
        // unavailable, falls back to the canonical form of an empty path, which is the process's
        // working directory.
        val basePath = (directory ?: File("")).canonicalPath
        val filePath = file.canonicalPath
        // The trailing separator is appended so a sibling such as "Download2" does not pass as
        // inside "Download", and the directory itself never counts as inside. Both paths are
        // canonical, so a name like "../x" or one routed through a symlink is judged by where it
        // really lands.
        return filePath.startsWith(basePath.trimEnd(File.separatorChar) + File.separator)
    }

    /**
     * Runs the Rockstar Javascript callback for updateStoredPassword on the webView's thread.
     */
    private fun runRockstarUpdateStoredPasswordCallback(response: Boolean) {
        // evaluateJavascript has to run on the WebView's thread, while @JavascriptInterface
        // methods are called on a background thread.
        webView.post {
            val js = "rockstarUpdateStoredPasswordCallback($response);"
            webView.evaluateJavascript(js, null)
        }
    }

    /**
     * Reports to Javascript whether the device is in power save mode.
     *
     * Exposed Javascript Function Name: isLowPowerModeEnabled()
     */
    @JavascriptInterface
    fun isLowPowerModeEnabled() {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val powerSaveMode = powerManager.isPowerSaveMode

        // Log
        EnvironmentLog.log("isLowPowerModeEnabled() called, result is: $powerSaveMode", null)
        // evaluateJavascript has to run on the WebView's thread, while @JavascriptInterface
        // methods are called on a background thread.
        webView.post {
            val js = "rockstarIsLowPowerModeEnabledCallback($powerSaveMode);"
            webView.evaluateJavascript(js, null)
        }
    }

    /**
     * Updates the saved password and path with the new ones provided by Javascript code.
     *
     * Exposed Javascript Function Name: updateStoredPassword(newPassword, newPath)
     */
    @JavascriptInterface
    fun updateStoredPassword(newPassword: String, newPath: String) {
        // Log
        EnvironmentLog.log("updateStoredPassword() called", null)

        // Get the credentials previously stored
        val credential = Rockstar.getCredentials(context)

        // Make sure credentials were stored
        if (credential == null) {
            // A password can only be changed when credentials were stored earlier, because
            // username, cookie and screenshot setting are carried over from them.
            runRockstarUpdateStoredPasswordCallback(false)
            return
        }

        // Update the credentials with the new password
        val newCredential = Rockstar.Credential(
            credential.username,
            newPassword,
            credential.cookie,
            newPath,
            credential.enableScreenshotPrevention
        )

        // Set the credentials with the new password
        val success = Rockstar.setCredentials(newCredential, context)

        // Run Javascript callback
        if (success) runRockstarUpdateStoredPasswordCallback(true) else runRockstarUpdateStoredPasswordCallback(
            false
        )
    }

    /**
     * Get the Environment Log as a base64 encoded string.
     *
     *
     * Exposed Javascript Function Name: getEnvironmentLog()
     */
    @JavascriptInterface
    fun getEnvironmentLog() {
        // Log
        EnvironmentLog.log("getEnvironmentLog() called", null)

        // Get encoded log
        val environmentLogTempBytes = EnvironmentLog.get().toByteArray()
        // The log is Base64 encoded and quoted, so its newlines and quotes reach Javascript as a
        // plain string literal.
        val environmentLog =
            "'" + Base64.encodeToString(environmentLogTempBytes, Base64.NO_WRAP) + "'"

        // Run javascript callback
        webView.post {
            val js = "rockstarEnvironmentLogCallback($environmentLog);"
            webView.evaluateJavascript(js, null)
        }
    }

    /**
     * Get device type, application version string and device version string.
     *
     *
     * Exposed Javascript Function Name: getApplicationInformation()
     */
    @JavascriptInterface
    fun getApplicationInformation() {
        // Log
        EnvironmentLog.log("getApplicationInformation() called", null)

        // Create application info JSON object
        val applicationInformation = JSONObject()

        // Put device type and versions
        applicationInformation.put("deviceType", "android")
        applicationInformation.put(
            "applicationVersion",
            Rockstar.getApplicationVersionNumber()
        )
        applicationInformation.put("deviceVersion", Rockstar.getDeviceVersionNumber())

        // Run javascript callback
        webView.post {
            // The JSONObject becomes a Javascript object literal through toString, so no quoting
            // is needed here.
            val js =
                "rockstarApplicationInformationCallback($applicationInformation);"
            webView.evaluateJavascript(js, null)
        }
    }

    /**
     * Get the current Wi-Fi SSID in b64 for the current device using getWiFiSSID function in
     * Rockstar.
     *
     * Exposed Javascript Function Name: getWiFiSSID()
     */
    @JavascriptInterface
    fun getWiFiSSID() {
        // Log
        EnvironmentLog.log("getWiFiSSID() called", null)

        // Now we can get the Wi-Fi SSID
        val ssid = Rockstar.getWiFiSSID(context)

        // Determine what to pass back to javascript
        var ssidString = "undefined"
        // Javascript receives the bare word undefined when no SSID is known, otherwise a quoted
        // Base64 string, so the callback must decode it.
        if (ssid != null) ssidString =
            "'" + Base64.encodeToString(ssid.toByteArray(), Base64.NO_WRAP) + "'"

        // Run javascript callback
        webView.post {
            val js = "rockstarWiFiSSIDCallback($ssidString);"
            webView.evaluateJavascript(js, null)
        }
    }

    /**
     * Scan for Wi-Fi networks with a distance less than maximumDistance.
     *
     * Exposed Javascript Function Name: scanForWiFiNetworks(maximumDistance)
     */
    @JavascriptInterface
    fun scanForWiFiNetworks(maximumDistance: Double) {
        // Log
        EnvironmentLog.log("scanForWiFiNetworks() called", null)

        // Get Wi-Fi manager
        val wifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // Register receiver
        context.registerReceiver(object : BroadcastReceiver() {
            // This callback runs for the next scan-results broadcast only, because the receiver
            // unregisters itself at the end of the first delivery.
            override fun onReceive(context: Context, intent: Intent) {
                // Log
                EnvironmentLog.log("scanForWiFiNetworks - Broadcast Received", null)

                // Create JSONArray to store JSONObjects
                val poiList = JSONArray()

                // Loop through Wi-Fi results
                val results = wifiManager.scanResults
                // Only access points with an estimated distance under the limit are added, so an
                // empty array is still sent to the callback when nothing qualifies.
                if (results != null) {
                    for (wifiAccessPoint in results) {
                        // Maps the raw dBm reading onto 100 buckets, so the reported level runs
                        // from 0 to 99.
                        val level = WifiManager.calculateSignalLevel(wifiAccessPoint.level, 100)

                        // Calculate distance
                        val exp = (27.55 - 20 * log10(wifiAccessPoint.frequency.toDouble()) + abs(
                            wifiAccessPoint.level.toDouble()
                        )) / 20.0
                        // Continuing that example, 10^0.495 gives about 3.13 metres.
                        val distanceMeters = 10.0.pow(exp)

                        // The comparison is strict, so a network estimated at exactly
                        // maximumDistance is left out.
                        if (distanceMeters < maximumDistance) {
                            // Create JSONObject for this Wi-Fi info
                            val wifiInfo = JSONObject()

                            // Put items into the JSONObject that we'll send back to
                            // Javascript
                            wifiInfo.put("ssid", wifiAccessPoint.SSID)
                            wifiInfo.put("mac_address", wifiAccessPoint.BSSID)
                            // Two decimals, formatted with the default locale, so some locales
                            // produce a comma instead of a point.
                            wifiInfo.put("distance", String.format("%.2f", distanceMeters))
                            wifiInfo.put("level", level)

                            // Add to POI list
                            poiList.put(wifiInfo)
                        }
                    }
                }

                // Run javascript callback; the list is passed as an escaped string literal
                webView.evaluateJavascript(
                    "globalWiFiScanCallback(${JSONObject.quote(poiList.toString())}); globalWiFiScanCallback = undefined;",
                    null
                )

                // Unregister
                context.unregisterReceiver(this)
            }
        }, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))

        // Start a scan
        wifiManager.startScan()
    }

    /**
     * Open the InstallCameras activity in ParentMonitor
     *
     *
     * Exposed Javascript Function Name: openInstallCamerasPage(ftpUsername, ftpPassword, ftpFolder,
     * internalName, niceName)
     */
    @JavascriptInterface
    fun openInstallCamerasPage(
        ftpUsername: String,
        ftpPassword: String,
        ftpFolder: String,
        internalName: String,
        niceName: String
    ) {
        // Log
        EnvironmentLog.log("openInstallCamerasPage() called", null)

        // Create intent
        val intent = Intent()
        // An explicit class name, so this activity only starts when that package is installed on
        // the device.
        intent.setClassName(
            "com.obsator.parentmonitor",
            "com.obsator.parentmonitor.InstallCameras"
        )
        // These extra keys must match the ones the receiving activity reads.
        intent.putExtra("com.obsator.EXTRA_FTP_USERNAME", ftpUsername)
        intent.putExtra("com.obsator.EXTRA_FTP_PASSWORD", ftpPassword)
        intent.putExtra("com.obsator.EXTRA_FTP_FOLDER", ftpFolder)
        intent.putExtra("com.obsator.EXTRA_INTERNAL_CAMERA_NAME", internalName)
        intent.putExtra("com.obsator.EXTRA_NICE_CAMERA_NAME", niceName)

        // Start activity using the intent
        context.startActivity(intent)
    }

    /**
     * Downloads an Excel file that is base64 encoded to the downloads directory and then
     * starts the share activity with that file for the user (with mime-type for xlsx).
     *
     *
     * Exposed Javascript Function Name: shareXLSXFile(filename, base64Data)
     */
    @JavascriptInterface
    fun shareXLSXFile(filename: String, base64Data: String) {
        // Log
        EnvironmentLog.log("shareXLSXFile() called", null)

        // Get output file
        val downloadsDirectory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        // The file lives in app-specific external storage, which must be covered by the
        // FileProvider paths registered under the ".provider" authority used below.
        val outputFile = File(
            downloadsDirectory,
            filename
        )
        // The name comes from Javascript, so anything resolving outside the app's downloads
        // directory is refused before the directory is touched.
        if (!isInsideDirectory(downloadsDirectory, outputFile)) {
            EnvironmentLog.log("Invalid file name", null)
            return
        }

        // Make sure it doesn't already exist
        if (outputFile.exists()) {
            // A failed delete is only logged. The stream below opens without append, so the old
            // contents are replaced either way.
            if (!outputFile.delete()) {
                EnvironmentLog.log("Error deleting old file", null)
            }
        }

        // Get decoded bytes
        val decodedBytes = Base64.decode(base64Data, Base64.DEFAULT)

        // Save bytes to file
        FileOutputStream(outputFile, false).use { fos ->
            fos.write(decodedBytes)
            fos.flush()
        }

        // Get uri for file so we can send to other apps
        val uri = FileProvider.getUriForFile(
            context, context.applicationContext.packageName
                    + ".provider", outputFile
        )

        // Open the file with another app
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        // Receiving apps read the file through this content URI rather than a file path.
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        shareIntent.type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        context.startActivity(Intent.createChooser(shareIntent, null))
    }

    /**
     * Downloads a file that is base64 encoded to the downloads directory and then
     * starts the share activity with that file for the user (with a given mimetype).
     *
     *
     * Exposed Javascript Function Name: shareFile(filename, base64Data, fileType)
     */
    @JavascriptInterface
    fun shareFile(filename: String, base64Data: String, fileType: String) {
        // Log
        EnvironmentLog.log("shareFile() called", null)

        // Get output file
        val downloadsDirectory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        val outputFile = File(
            downloadsDirectory,
            filename
        )
        // The name comes from Javascript, so anything resolving outside the app's downloads
        // directory is refused before the directory is touched.
        if (!isInsideDirectory(downloadsDirectory, outputFile)) {
            EnvironmentLog.log("Invalid file name", null)
            return
        }

        // Make sure it doesn't already exist
        if (outputFile.exists()) {
            // A failed delete is only logged. The stream below opens without append, so the old
            // contents are replaced either way.
            if (!outputFile.delete()) {
                EnvironmentLog.log("Error deleting old file", null)
            }
        }

        // Get decoded bytes
        val decodedBytes = Base64.decode(base64Data, Base64.DEFAULT)

        // Save bytes to file
        FileOutputStream(outputFile, false).use { fos ->
            fos.write(decodedBytes)
            fos.flush()
        }

        // Get uri for file so we can send to other apps
        val uri = FileProvider.getUriForFile(
            context, context.applicationContext.packageName
                    + ".provider", outputFile
        )

        // Open the file with another app
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        shareIntent.type = fileType
        context.startActivity(Intent.createChooser(shareIntent, null))
    }

    /**
     * Downloads a file that is base64 encoded to the downloads directory and then
     * starts an activity to open the file for the user.
     *
     *
     * Exposed Javascript Function Name: downloadFile(filename, base64Data)
     */
    @JavascriptInterface
    fun downloadFile(filename: String, base64Data: String) {
        // Log
        EnvironmentLog.log("downloadFile() called", null)

        // Get output file
        val downloadsDirectory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        val outputFile = File(
            downloadsDirectory,
            filename
        )
        // The name comes from Javascript, so anything resolving outside the app's downloads
        // directory is refused before the directory is touched.
        if (!isInsideDirectory(downloadsDirectory, outputFile)) {
            EnvironmentLog.log("Invalid file name", null)
            return
        }

        // Make sure it doesn't already exist
        if (outputFile.exists()) {
            // A failed delete is only logged. The stream below opens without append, so the old
            // contents are replaced either way.
            if (!outputFile.delete()) {
                EnvironmentLog.log("Error deleting old file", null)
            }
        }

        // Get decoded bytes
        val decodedBytes = Base64.decode(base64Data, Base64.DEFAULT)

        // Save bytes to file
        FileOutputStream(outputFile, false).use { fos ->
            fos.write(decodedBytes)
            fos.flush()
        }

        // Open downloaded file
        Rockstar.openDownloadedFile(context, outputFile, filename)
    }

    /**
     * Allows code to remove events from the calendar
     *
     *
     * Exposed Javascript Function Name: removeEventFromCalendar(eventTitle, startDateString, endDateString)
     */
    @JavascriptInterface
    fun removeEventFromCalendar(
        eventTitle: String,
        startDateString: String,
        endDateString: String
    ) {
        // Log
        EnvironmentLog.log("removeEventFromCalendar() called", null)

        // Start and end dates are strings; turn them into real dates
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH)
        // The pattern is 24-hour "yyyy-MM-dd HH:mm" in the device's default time zone. Any other
        // shape aborts the call after logging.
        val startDate: Date?
        val endDate: Date?
        try {
            startDate = dateFormat.parse(startDateString)
        } catch (e: ParseException) {
            EnvironmentLog.error("Error turning start date string into a real date!", null, e)
            return
        }
        // The end date is parsed only after the start date succeeds, and either failure returns
        // before the calendar is touched.
        try {
            endDate = dateFormat.parse(endDateString)
        } catch (e: ParseException) {
            EnvironmentLog.error("Error turning end date string into a real date!", null, e)
            return
        }

        // Remove event
        Rockstar.removeEventFromCalendar(eventTitle, startDate, endDate, context)
    }

    /**
     * Allows code to add events to the calendar
     *
     *
     * Exposed Javascript Function Name: addEventToCalendar(eventTitle, startDateString, endDateString, description, location)
     */
    @JavascriptInterface
    fun addEventToCalendar(
        eventTitle: String,
        startDateString: String,
        endDateString: String,
        description: String,
        location: String
    ) {
        // Log
        EnvironmentLog.log("addEventToCalendar() called", null)

        // Start and end dates are strings; turn them into real dates
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH)
        // The pattern is 24-hour "yyyy-MM-dd HH:mm" in the device's default time zone. Any other
        // shape aborts the call after logging.
        val startDate: Date?
        val endDate: Date?
        try {
            startDate = dateFormat.parse(startDateString)
        } catch (e: ParseException) {
            EnvironmentLog.error("Error turning start date string into a real date!", null, e)
            return
        }
        // The end date is parsed only after the start date succeeds, and either failure returns
        // before the calendar is touched.
        try {
            endDate = dateFormat.parse(endDateString)
        } catch (e: ParseException) {
            EnvironmentLog.error("Error turning end date string into a real date!", null, e)
            return
        }

        // Add event
        Rockstar.addEventToCalendar(eventTitle, startDate, endDate, description, location, context)
    }
}
