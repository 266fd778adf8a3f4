package com.obsator.rockstar

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.ProductServer

/** The stand-in product server, started once in this JVM, and helpers that let the main looper run. */
object TestSupport {
    val server: ProductServer by lazy {
        // Keeps the error path's connectivity check on this machine: no request leaves it
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", "9")
        System.setProperty("http.nonProxyHosts", "localhost|127.0.0.1")
        ProductServer.start()
    }

    val application: Application get() = RuntimeEnvironment.getApplication()

    /** FileProvider keeps its roots in a static cache, which would point at an earlier test's folders. */
    fun forgetFileProviderRoots() =
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(what: String, timeoutMs: Long = 20000, condition: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (System.nanoTime() < end) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("Timed out waiting for $what")
    }

    /** Waits for the activity to start another one, and returns its intent. */
    fun Activity.waitForStartedActivity(): Intent {
        var started: Intent? = null
        waitFor("an activity to start") { shadowOf(this).nextStartedActivity?.also { started = it } != null }
        return started!!
    }

    fun latestAlert(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    fun AlertDialog.message(): String = findViewById<TextView>(android.R.id.message)?.text.toString()

    /** Waits for a shown alert with this message, and returns it. */
    fun waitForAlert(message: String): AlertDialog {
        waitFor("the alert \"$message\"") { latestAlert()?.let { it.isShowing && it.message() == message } == true }
        return latestAlert()!!
    }

    /** Answers the activity's last permission request as Android does, after the user's choice. */
    fun Activity.answerPermissionRequest(granted: Boolean) {
        val request = shadowOf(this).lastRequestedPermission
        val permissions = request.requestedPermissions
        if (granted) shadowOf(application).grantPermissions(*permissions)
        val results = IntArray(permissions.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
        shadowOf(this).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data)
        idle()
    }

    fun AlertDialog.ok() {
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }
}
