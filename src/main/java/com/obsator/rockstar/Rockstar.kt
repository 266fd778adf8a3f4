/*
 * Holds the app's process-wide state and the helpers its screens call: saved settings and
 * credentials, background HTTP work, alerts, runtime permissions, calendar writes, file opening
 * and notifications. Network work is handed to action objects launched on Dispatchers.IO. Some of
 * them switch back to the main thread before calling back, as on the login path from
 * areCredentialsValid through AreCredentialsValidAction to areCredentialsValidCallback. The fields
 * productUrl and requestedPermissions are shared state: every URL is built from productUrl, so it
 * must be set before any request, and checkPermissionsResponse reads the map that
 * requestPermissions last stored. The permission and calendar helpers chain through callback
 * objects that decide what runs once the user has answered.
 */
package com.obsator.rockstar

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.CalendarContract
import android.webkit.MimeTypeMap
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.obsator.rockstar.HttpRequest.HttpRequestContext
import com.obsator.rockstar.HttpRequest.HttpRequestException
import com.obsator.rockstar.HttpRequest.HttpRequestResponse
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The app's shared state, settings, credentials, requests, dialogs, permissions, calendar, files and
 * notifications.
 */
object Rockstar {

    /** Header of the login redirect that asks for screenshot prevention ("true"). */
    const val SCREENSHOT_PREVENTION_HEADER = "X-Rockstar-Screenshot-Prevention"
    /**
     * Name of the SharedPreferences file that holds the saved credential fields.
     */
    private const val PREFERENCES = "rockstar"
    /**
     * Channel id that showNotification posts every notification on; the channel itself is created
     * under this id on Android O and later.
     */
    private const val NOTIFICATION_CHANNEL = "rockstar_notifications"

    var productUrl: String? = null
    /**
     * Set by RockstarApplication.onCreate to the app's internal files directory.
     */
    var fileDirectory: File? = null
    /**
     * Platform release string, or an empty string when the platform reports none.
     */
    internal var deviceVersionNumber: String = Build.VERSION.RELEASE ?: ""
    /**
     * Empty until internallySetApplicationVersionNumber runs, which RockstarApplication does when
     * the process starts.
     */
    internal var applicationVersionNumber: String = ""
    /**
     * Event that AddEventToCalendarCallback stores when the calendar permission is not granted.
     */
    internal var lastCalendarEventDetails: CalendarEvent? = null
    /**
     * Maps each permission name to the reason shown for it. requestPermissions overwrites it on
     * every call, and checkPermissionsResponse and CheckPermissionsResponseAction read whichever
     * map was stored last, so only one permission flow is tracked at a time.
     */
    internal var requestedPermissions: HashMap<String, String>? = null

    /**
     * Saved login. getCredentials and setCredentials map each field to its own preference key, and
     * areCredentialsValidCallback builds one from an accepted login response.
     */
    data class Credential(
        val username: String,
        val password: String,
        val cookie: String,
        val loggedInLocation: String,
        val enableScreenshotPrevention: Boolean
    )

    /**
     * Calendar entry to add or remove. It keeps the activity so that the later permission callback
     * has a content resolver to use.
     */
    class CalendarEvent(
        val title: String,
        val start: Date?,
        val end: Date?,
        val description: String?,
        val location: String?,
        val activity: AppCompatActivity
    )

    class RefreshEvent

    class NetworkChangedEvent(val type: String)

    fun setProductUrl(context: Context) {
        /**
         * Reads the host from the R.string.url resource.
         */
        productUrl = context.getString(R.string.url)
    }

    fun internallySetProductUrl(url: String) {
        productUrl = url
    }

    fun internallySetApplicationVersionNumber(version: String?) {
        // A null version name is stored as an empty string.
        applicationVersionNumber = version ?: ""
    }

    fun getDeviceVersionNumber(): String = deviceVersionNumber

    fun getApplicationVersionNumber(): String = applicationVersionNumber

    fun setLastCalendarEventDetails(event: CalendarEvent) {
        lastCalendarEventDetails = event
    }

    fun hideTitleBar(activity: AppCompatActivity) {
        activity.supportActionBar?.hide()
    }

    /** With addQuestionMark the query is appended after a "?", otherwise exactly as given. */
    fun buildURLStringFromPath(path: String, query: String?, addQuestionMark: Boolean): String {
        val url = "https://$productUrl$path"
        return when {
            query == null -> url
            addQuestionMark -> "$url?$query"
            else -> url + query
        }
    }

    /**
     * Reads connection info from the application context's WifiManager. The result can be null,
     * and both callers then return null.
     */
    private fun wifiConnectionInfo(context: Context) =
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo

    fun getWiFiSSID(context: Context): String? {
        val ssid = wifiConnectionInfo(context)?.ssid ?: return null
        // "<unknown ssid>" and an empty name both come back as null. Any other name loses the
        // double quotes the platform puts around it.
        return if (ssid == "<unknown ssid>" || ssid == "") null else ssid.removeSurrounding("\"")
    }

    /**
     * Null when no connection info is available.
     */
    fun getWiFiMacAddress(context: Context): String? = wifiConnectionInfo(context)?.macAddress

    /**
     * Reports whether the URL answers at all. Any HTTP status counts as true, including error
     * codes such as 404. Malformed URLs, connection failures and timeouts are caught and give
     * false. The call blocks while it waits.
     */
    fun sendRawGETRequest(url: String): Boolean {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            // Connecting and reading are each limited to 3000 ms, which bounds the wait on a host
            // that does not answer.
            connection.connectTimeout = 3000
            connection.readTimeout = 3000
            try {
                // responseCode is -1 when the reply is not valid HTTP, and that counts as false.
                connection.responseCode > 0
            } finally {
                // This runs whether or not reading the status threw, so the connection is released
                // in both cases.
                connection.disconnect()
            }
        } catch (ex: Exception) {
            false
        }
    }

    // Credentials

    fun getCredentials(context: Context): Credential? {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // The username key marks a saved login. Without it nothing is returned, and the other keys
        // fall back to empty strings or false.
        val username = preferences.getString("username", null) ?: return null
        return Credential(
            username,
            preferences.getString("password", "")!!,
            preferences.getString("cookie", "")!!,
            preferences.getString("logged_in_location", "")!!,
            preferences.getBoolean("enable_screenshot_prevention", false)
        )
    }

    fun setCredentials(credential: Credential, context: Context): Boolean {
        // commit writes synchronously and returns whether the write reached storage, which becomes
        // the return value.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString("username", credential.username)
            .putString("password", credential.password)
            .putString("cookie", credential.cookie)
            .putString("logged_in_location", credential.loggedInLocation)
            .putBoolean("enable_screenshot_prevention", credential.enableScreenshotPrevention)
            .commit()
    }

    fun areCredentialsValid(
        username: String,
        password: String,
        activity: AppCompatActivity,
        showProgressBar: Boolean,
        validCallback: (Credential) -> Unit,
        errorCallback: ((String) -> Unit)?
    ) {
        val prefix = activity.getString(R.string.username_prefix)
        val postData = HashMap<String, String>()
        // With a non-empty prefix resource the server sees the prefix and the username joined by
        // "__". For example, prefix "p" and user "u" give "p__u". The unprefixed username still
        // goes into the resulting Credential.
        postData["username"] = if (prefix != "") prefix + "__" + username else username
        postData["password"] = password
        // The dialog is created on the calling thread, so this method must be called on the main
        // thread. areCredentialsValidCallback dismisses it.
        val progressDialog = if (showProgressBar) showProgressBar("Logging In", activity) else null
        val login = AreCredentialsValidAction(
            postData, HttpRequestContext(activity), errorCallback,
            username, password, progressDialog, validCallback
        )
        // Each call creates its own IO scope that nothing here cancels, so the login request runs
        // to its end even if the activity goes away.
        CoroutineScope(Dispatchers.IO).launch { login() }
    }

    /**
     * Runs on the main thread, called from AreCredentialsValidAction. The order of the cases
     * matters: a request exception comes first, then a missing response, then an accepted login.
     * Any other response is reported as wrong credentials.
     */
    internal fun areCredentialsValidCallback(
        username: String,
        password: String,
        progressDialog: AlertDialog?,
        response: HttpRequestResponse?,
        exception: HttpRequestException?,
        validCallback: (Credential) -> Unit,
        errorCallback: ((String) -> Unit)?
    ) {
        // The dialog is dismissed before any callback, whatever the outcome.
        progressDialog?.dismiss()
        when {
            exception != null -> errorCallback?.invoke(exception.message)
            response == null -> errorCallback?.invoke("No response from the server.")
            // An accepted login sets the session cookie and redirects to the user's page
            response.redirected && response.cookieValue != null -> validCallback(
                Credential(
                    username, password, response.cookieValue, response.url,
                    response.headers[SCREENSHOT_PREVENTION_HEADER] == "true"
                )
            )
            else -> errorCallback?.invoke("Your email address or password is incorrect.")
        }
    }

    /**
     * Logs the failure, then passes its message to the error callback, or its toString when the
     * message is null.
     */
    fun areCredentialsValidErrorCallback(ex: Exception, errorCallback: ((String) -> Unit)?) {
        EnvironmentLog.error("Error checking the credentials", null, ex)
        errorCallback?.invoke(ex.message ?: ex.toString())
    }

    // Requests

    fun postData(
        path: String,
        data: Map<String, String>,
        activity: AppCompatActivity?,
        maxAttemptCount: Int? = null,
        callback: (Boolean) -> Unit = PostDataCallback
    ) {
        val context = HttpRequestContext(activity)
        // A null maxAttemptCount leaves the context's own default in place.
        maxAttemptCount?.let { context.maxAttemptCount = it }
        // The data is copied into a new HashMap, so later changes to the caller's map don't reach
        // the request.
        val post = PostDataAction(path, HashMap(data), context, callback)
        // The callback runs on the IO thread, because PostDataAction does not switch dispatchers.
        CoroutineScope(Dispatchers.IO).launch { post() }
    }

    internal fun httpRequest(
        path: String,
        data: HashMap<String, String>,
        activity: AppCompatActivity?,
        callback: (HttpRequestResponse?) -> Unit = HttpRequestCallback
    ) {
        // Unlike postData, the callback reaches the main thread, because HttpRequestAction
        // switches to Dispatchers.Main before calling it.
        val request = HttpRequestAction(path, data, activity, callback)
        CoroutineScope(Dispatchers.IO).launch { request() }
    }

    private fun runOnMainThread(action: () -> Unit) {
        // Runs the action at once when already on the main thread, and otherwise posts it to the
        // main looper. This way the callbacks of setNotificationToken always run on the main
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else Handler(Looper.getMainLooper()).post(action)
    }

    /** Hands the push token to the server as a cookie when one comes; the callback runs either way. */
    fun setNotificationToken(callback: () -> Unit = SetNotificationTokenAction) {
        try {
            // getInstance throws IllegalStateException when Firebase has not been initialised; the
            // catch below turns that into a warning and still runs the callback.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                val url = productUrl
                // The cookie is stored only when the token task succeeded with a result and a host
                // is known. Every outcome still runs the callback.
                if (task.isSuccessful && task.result != null && url != null) {
                    // Sets the token as a secure cookie scoped to the product host with path "/".
                    HttpRequest.addCookieToJar(url, "rs_notification_token=${task.result}; path=/; secure")
                }
                runOnMainThread(callback)
            }
        } catch (ex: IllegalStateException) {
            EnvironmentLog.warn("No notification token: ${ex.message}", null)
            runOnMainThread(callback)
        }
    }

    // Dialogs

    fun showAlert(title: String, message: String, activity: AppCompatActivity, callback: () -> Unit = ShowAlertAction) {
        // The dialog is not cancellable, so it closes only through OK, which is also the only way
        // the callback runs.
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ -> callback() }
            .show()
    }

    fun showErrorAlert(message: String, activity: AppCompatActivity, callback: () -> Unit = ShowErrorAlertAction) {
        showAlert("Error", message, activity, callback)
    }

    fun showConfirm(title: String, message: String, activity: AppCompatActivity, callback: () -> Unit = ShowConfirmAction) {
        // Cancel only closes the dialog. This dialog stays cancellable, so back or an outside tap
        // also closes it without running the callback.
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("OK") { _, _ -> callback() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    fun showProgressBar(title: String, activity: AppCompatActivity): AlertDialog {
        // The shown dialog is returned so the caller can dismiss it; the user cannot cancel it.
        return AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(ProgressBar(activity))
            .setCancelable(false)
            .show()
    }

    // Permissions

    fun requestPermissions(
        activity: AppCompatActivity,
        callback: () -> Unit = RequestPermissionsAction,
        permissions: HashMap<String, String>
    ) {
        // Stored before the check, so the reasons are still available when the system's answer
        // reaches checkPermissionsResponse.
        requestedPermissions = permissions
        // Only the map's keys are requested; the values are the reasons shown for any that are
        // declined.
        val missing = permissions.keys.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            // When everything is already granted, the callback runs at once and no system dialog
            // appears.
            callback()
        } else {
            // Every request made here uses request code 0, and the answer arrives in the
            // activity's onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), 0)
        }
    }

    fun checkPermissionsResponse(
        activity: AppCompatActivity,
        permissions: Array<out String>,
        grantResults: IntArray,
        callback: () -> Unit
    ) {
        // An empty result is a cancelled request: everything asked for counts as declined
        val declined = if (grantResults.isEmpty()) requestedPermissions?.keys.orEmpty().toList()
            else permissions.filterIndexed { i, _ -> grantResults[i] != PackageManager.PERMISSION_GRANTED }
        // Example: permissions [A, B] with results [granted, denied] leave [B]. B's reason is
        // shown, and OK asks again through CheckPermissionsResponseAction, so each decline leads
        // back to the same request.
        if (declined.isEmpty()) {
            callback()
        } else {
            // Permissions that share a reason show it only once, and names missing from the map
            // add no line.
            val reasons = declined.mapNotNull { requestedPermissions?.get(it) }.distinct().joinToString("\n")
            showAlert("Permission Required", reasons, activity, CheckPermissionsResponseAction(activity))
        }
    }

    /** Granted: the callback gets true. Else an alert explains why, and its OK runs the action. */
    private fun requestPermissionsWithReason(
        activity: AppCompatActivity,
        permissions: Array<String>,
        reason: String,
        callback: (Boolean) -> Unit,
        action: () -> Unit
    ) {
        // callback(true) needs every listed permission to be held already. Otherwise no system
        // request is made here, only the explanation alert, and callback is not called with false
        // by this method.
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            callback(true)
        } else {
            // runOnUiThread lets callers on any thread use this; on the UI thread it runs
            // immediately.
            activity.runOnUiThread { showAlert("Permission Required", reason, activity, action) }
        }
    }

    /**
     * callback(true) needs both the write and the read calendar permission to be held.
     */
    fun requestCalendarPermissions(
        activity: AppCompatActivity,
        requestCode: Int,
        callback: (Boolean) -> Unit = RequestCalendarPermissionsCallback
    ) = requestPermissionsWithReason(
        activity,
        arrayOf(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR),
        "We need access to your calendar to add and remove events.",
        callback,
        RequestCalendarPermissionsAction(callback, activity, requestCode)
    )

    /**
     * RockstarWebChromeClient calls this with request code 3 before it opens the file chooser.
     */
    fun requestCameraPermissions(
        activity: AppCompatActivity,
        requestCode: Int,
        callback: (Boolean) -> Unit = RequestCameraPermissionsCallback
    ) = requestPermissionsWithReason(
        activity,
        arrayOf(Manifest.permission.CAMERA),
        "We need access to your camera to take photos.",
        callback,
        RequestCameraPermissionsAction(callback, activity, requestCode)
    )

    /**
     * RockstarWebChromeClient calls this with request code 4 when a page asks for geolocation.
     */
    fun requestLocationPermissions(
        activity: AppCompatActivity,
        requestCode: Int,
        callback: (Boolean) -> Unit = RequestLocationPermissionsCallback
    ) = requestPermissionsWithReason(
        activity,
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
        "We need access to your location to share it with this page.",
        callback,
        RequestLocationPermissionsAction(callback, activity, requestCode)
    )

    // Calendar

    fun addEventToCalendar(title: String, start: Date?, end: Date?, description: String, location: String, activity: AppCompatActivity) {
        // Description and location are required here but optional in CalendarEvent, because
        // removals build events without them.
        val event = CalendarEvent(title, start, end, description, location, activity)
        // Request code 1 marks an add. AddEventToCalendarCallback holds the event until the
        // permission answer arrives.
        requestCalendarPermissions(activity, 1, AddEventToCalendarCallback(event))
    }

    fun removeEventFromCalendar(title: String, start: Date?, end: Date?, activity: AppCompatActivity) {
        val event = CalendarEvent(title, start, end, null, null, activity)
        // Request code 2 marks a removal.
        requestCalendarPermissions(activity, 2, RemoveEventFromCalendarCallback(event))
    }

    fun addEventToCalendar(event: CalendarEvent) {
        val resolver = event.activity.contentResolver
        // Uses the first calendar the provider returns. With no rows or a null cursor, it falls
        // back to calendar id 1.
        val calendarId = resolver.query(
            CalendarContract.Calendars.CONTENT_URI, arrayOf(CalendarContract.Calendars._ID), null, null, null
        )?.use { if (it.moveToFirst()) it.getLong(0) else null } ?: 1L
        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, event.title)
            put(CalendarContract.Events.DESCRIPTION, event.description)
            put(CalendarContract.Events.EVENT_LOCATION, event.location)
            // Dates are stored as epoch milliseconds, and a null Date stores a null value.
            put(CalendarContract.Events.DTSTART, event.start?.time)
            put(CalendarContract.Events.DTEND, event.end?.time)
            // The event is stored with the device's current default time zone.
            put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
        }
        // insert returns the new row's URI, or null when nothing was inserted; either value is
        // only logged.
        val uri = resolver.insert(CalendarContract.Events.CONTENT_URI, values)
        EnvironmentLog.log("Added calendar event $uri", null)
    }

    fun removeEventFromCalendar(event: CalendarEvent) {
        // Deletes every event whose title, start and end all match exactly, so identical
        // duplicates are removed together. The count of deleted rows is only logged.
        val deleted = event.activity.contentResolver.delete(
            CalendarContract.Events.CONTENT_URI,
            "${CalendarContract.Events.TITLE} = ? AND ${CalendarContract.Events.DTSTART} = ? AND ${CalendarContract.Events.DTEND} = ?",
            arrayOf(event.title, event.start?.time.toString(), event.end?.time.toString())
        )
        EnvironmentLog.log("Removed $deleted calendar events", null)
    }

    // Files

    fun openDownloadedFile(activity: AppCompatActivity, file: File, filename: String) {
        // The authority is the package name plus ".provider", and it must match a FileProvider
        // that the app declares.
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".provider", file)
        // The type comes from the lowercased extension of filename, not of file. For example,
        // "Report.PDF" looks up "pdf". A name without a dot looks up an empty extension.
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filename.substringAfterLast('.', "").lowercase())
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mimeType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            // The intent grants read access to the content URI, so the viewer can open the private
            // file.
            activity.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            // Only a missing viewer is caught; the user then sees an error alert that names the
            // file.
            showErrorAlert("No application on this device can open $filename.", activity)
        }
    }

    fun removeTemporaryImageFiles(activity: AppCompatActivity) {
        // Deletes the photo files that RockstarWebChromeClient creates, found by their name
        // prefix. Nothing happens when the directory is unavailable.
        activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            ?.listFiles { file -> file.name.startsWith(RockstarWebChromeClient.TEMPORARY_IMAGE_PREFIX) }
            ?.forEach { it.delete() }
    }

    // Notifications and services

    fun showNotification(
        title: String,
        message: String?,
        imagePath: String?,
        pendingIntent: PendingIntent,
        id: Int,
        context: Context
    ) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O. Creating a channel whose id already exists does not
        // add a second one, so this can run on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(NOTIFICATION_CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH)
            )
        }
        val builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
        if (imagePath == null) {
            // Without an image, the notification is posted at once.
            manager.notify(id, builder.build())
            return
        }
        // With an image, the notification is posted after the download has finished. If the image
        // cannot be applied, the plain builder is used, so the notification still appears under
        // the same id.
        CoroutineScope(Dispatchers.Main).launch {
            val withImage = ApplyImageUrlAction(imagePath, builder)()
            manager.notify(id, (withImage ?: builder).build())
        }
    }

    fun startDevelopersServices(context: Context, intent: Intent) {
        EnvironmentLog.log("Starting the developer's services from ${intent.action}", null)
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // Hands the action the credential preferences file, the package name and the context.
        StartDevelopersServicesAction(preferences, context.packageName, context)()
    }
}
