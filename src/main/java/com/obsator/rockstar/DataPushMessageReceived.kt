/*
 * Handles Firebase data pushes by picking a command from the payload and running it inside a
 * callback given to Rockstar.setNotificationToken. Before dispatch, the product URL and app
 * version are handed to Rockstar, and any outbox_fk is reported to the server as delivered.
 * showUrl builds a notification whose tap opens WebContainer or SplashScreen, carrying the
 * payload's URL parts and outbox id as extras. New tokens are only logged before the superclass
 * call.
 */
package com.obsator.rockstar

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.HashMap
import org.greenrobot.eventbus.EventBus

class DataPushMessageReceived : FirebaseMessagingService() {
    override fun onNewToken(newToken: String) {
        EnvironmentLog.log("new token generated! $newToken", this)
        super.onNewToken(newToken)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        // A missing command key falls back to show_url; a command matching no branch of the when
        // below does nothing beyond the version and delivery steps.
        var command = "show_url"
        if (data.containsKey("command")) {
            command = data["command"]!!
        }
        EnvironmentLog.log("onMessageReceived, command is $command", this)
        val productUrl = getString(R.string.url)
        Rockstar.internallySetProductUrl(productUrl)
        Rockstar.setNotificationToken {
            try {
                // The version name is looked up on every message; if the package lookup fails, a
                // fixed placeholder text is stored instead.
                val pInfo = packageManager.getPackageInfo(packageName, 0)
                val version = pInfo.versionName
                Rockstar.internallySetApplicationVersionNumber(version)
            } catch (e: PackageManager.NameNotFoundException) {
                Rockstar.internallySetApplicationVersionNumber("Unable to get versionNumber")
            }
            // Delivery is acknowledged for any command, before the command runs, whenever the
            // payload has an outbox_fk; the password comes from string resources.
            if (data.containsKey("outbox_fk")) {
                val outbox_fk = data["outbox_fk"]
                val params = HashMap<String, String>()
                params["outbox_fk"] = outbox_fk!!
                params["status"] = "delivered"
                params["password"] = getString(R.string.status_update_password)
                Rockstar.httpRequest("/public/rockstar/mobile_notification_status_update", params, null)
            }
            when (command) {
                "remove_notification" -> {
                    val notificationId = data["notification_fk"]
                    // A missing notification_fk maps to -1, which skips the cancel; a present
                    // value must parse as an Int.
                    val id = notificationId?.toInt() ?: -1
                    if (id != -1) {
                        val notificationManager = NotificationManagerCompat.from(this)
                        notificationManager.cancel(id)
                    }
                }
                "get_users_location" -> {
                    EnvironmentLog.warn("get users location called, we don't support this anymore!", this)
                }
                "show_url" -> {
                    showUrl(data)
                }
                "refresh" -> {
                    EventBus.getDefault().post(Rockstar.RefreshEvent())
                }
            }
        }
    }

    private fun showUrl(data: Map<String, String>) {
        val outbox_fk = data["outbox_fk"]
        // The notification id prefers notification_fk and falls back to outbox_fk: with outbox_fk
        // "42" and no notification_fk the id is 42, and with neither it is -1, so payloads lacking
        // both share one id and replace each other.
        val id: Int = outbox_fk?.toInt() ?: -1
        val notificationId = data["notification_fk"]
        val newId: Int = notificationId?.toInt() ?: id
        val title = data["title"]
        val message = data["body"]
        val notificationTitle = title ?: "We've Found a Match"
        val notificationImage = data["image_path"]
        // If WebContainer is running, CLEAR_TOP with SINGLE_TOP reuses that instance, which gets
        // the intent in onNewIntent; otherwise the app starts through SplashScreen.
        val notificationIntent: Intent = if (WebContainer.isRunning) {
            Intent(this, WebContainer::class.java).also {
                it.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
        } else {
            Intent(this, SplashScreen::class.java)
        }
        // Extras are added only for keys present in the payload, so the receiving activity must
        // treat each as optional.
        if (data.containsKey("url_hash")) {
            val url_hash = data["url_hash"]
            notificationIntent.putExtra("com.obsator.EXTRA_URL_HASH", url_hash)
        }
        if (data.containsKey("url_query")) {
            val url_query = data["url_query"]
            notificationIntent.putExtra("com.obsator.EXTRA_URL_QUERY", url_query)
        }
        if (outbox_fk != null) {
            notificationIntent.putExtra("com.obsator.EXTRA_OUTBOX_FK", outbox_fk)
        }
        // The request code is the notification id, so distinct notifications keep distinct
        // PendingIntents; a notification that replaces one with the same id gives it its extras.
        val notificationPendingIntent = PendingIntent.getActivity(this, newId, notificationIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        Rockstar.showNotification(notificationTitle, message, notificationImage, notificationPendingIntent, newId, this)
    }
}
