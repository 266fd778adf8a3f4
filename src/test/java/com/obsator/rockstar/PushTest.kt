/*
 * Feeds data pushes to DataPushMessageReceived as Firebase Cloud Messaging would, then inspects
 * the notifications it posts, the intents they open, the commands it carries out and the outbox
 * status it reports to the product server. push() builds a fresh service for each message and then
 * runs the main looper, so most notifications can be read at once. Notifications that wait on a
 * server request are polled with waitFor. Later tests cover SplashScreen opened from a
 * notification or an app link, BootUpReceiver starting the app's own services, and the
 * notification token callback.
 */
package com.obsator.rockstar

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import com.obsator.rockstar.TestSupport.application
import com.obsator.rockstar.TestSupport.idle
import com.obsator.rockstar.TestSupport.server
import com.obsator.rockstar.TestSupport.waitFor
import com.obsator.rockstar.TestSupport.waitForStartedActivity
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * A getter, so each use reads the NotificationManager shadow of the current test's
     * application.
     */
    private val notifications get() = shadowOf(application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /** Delivers a data push to the service as Firebase Cloud Messaging does. */
    private fun push(vararg data: Pair<String, String>) {
        server
        val bundle = Bundle().apply { data.forEach { (key, value) -> putString(key, value) } }
        // A new service for each push, so no state carries over from one message to the next
        // inside the service.
        Robolectric.buildService(DataPushMessageReceived::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
        idle()
    }

    /**
     * Starts WebContainer with a session cookie and page, so the app treats it as running. Callers
     * destroy it in finally so later pushes don't see it.
     */
    private fun runningWebContainer() = Robolectric.buildActivity(WebContainer::class.java, Intent()
        .putExtra("com.obsator.EXTRA_ROCKSTAR_ST", "rockstar_st=s").putExtra("com.obsator.EXTRA_LOGGED_IN_LOCATION", "/users/page")).setup()

    /**
     * The intent saved in the notification's PendingIntent, which is what tapping the notification
     * would start.
     */
    private fun Notification.opens(): Intent = shadowOf(contentIntent).savedIntent

    /**
     * An 8 by 8 PNG made with the JVM's ImageIO, for the server to hand out as a push picture.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    @Test
    fun showUrlPostsTheNotificationThatOpensTheApp() {
        // notification_fk 12 becomes the notification id. url_hash, url_query and outbox_fk travel
        // to SplashScreen as com.obsator.EXTRA_ extras.
        push("title" to "Hello", "body" to "There", "notification_fk" to "12", "outbox_fk" to "34", "url_hash" to "h", "url_query" to "?q=1")
        val shown = notifications.getNotification(12)
        assertEquals("Hello", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("There", shown.extras.getString(Notification.EXTRA_TEXT))
        val opens = shown.opens()
        assertEquals(SplashScreen::class.java.name, opens.component?.className)
        assertEquals(listOf("h", "?q=1", "34"), listOf("URL_HASH", "URL_QUERY", "OUTBOX_FK").map { opens.getStringExtra("com.obsator.EXTRA_$it") })

        // Without notification_fk, outbox_fk 35 is used as the id. Without a title, "We've Found a
        // Match" is shown.
        push("body" to "No command", "outbox_fk" to "35")
        assertEquals("We've Found a Match", notifications.getNotification(35).extras.getString(Notification.EXTRA_TITLE))
        // With neither id, both pushes use id -1, so the second replaces the first and its hash is
        // what the notification opens.
        push("title" to "No ids", "url_hash" to "first")
        push("title" to "No ids", "url_hash" to "second")
        assertEquals("second", notifications.getNotification(-1).opens().getStringExtra("com.obsator.EXTRA_URL_HASH"))

        val controller = runningWebContainer()
        try {
            // While WebContainer is running, a show_url notification opens WebContainer directly
            // instead of SplashScreen.
            push("command" to "show_url", "title" to "Running", "notification_fk" to "13")
            assertEquals(WebContainer::class.java.name, notifications.getNotification(13).opens().component?.className)
        } finally {
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun imagePathPutsThePictureInTheNotification() {
        // image_path is fetched from the server, and the notification appears only once that fetch
        // ends, so it is polled.
        server.images["/images/push.png"] = png()
        push("title" to "Picture", "notification_fk" to "21", "image_path" to "/images/push.png")
        waitFor("the notification with its picture") { notifications.getNotification(21) != null }
        val shown = notifications.getNotification(21)
        assertNotNull(shown.getLargeIcon())
        assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE))

        // When the picture can't be fetched, the notification is still posted, only without a
        // picture.
        push("title" to "Missing", "notification_fk" to "22", "image_path" to "/images/missing.png")
        waitFor("the notification without a picture") { notifications.getNotification(22) != null }
        assertNull(notifications.getNotification(22).extras.get(Notification.EXTRA_PICTURE))
    }

    @Test
    fun outboxPushReportsDelivered() {
        // Outbox entry 90 starts as "sent". A push carrying outbox_fk 90 reports it delivered;
        // this is polled because the report is a server request.
        server.outbox["90"] = "sent"
        push("title" to "Delivered?", "outbox_fk" to "90")
        waitFor("the delivered status") { server.outbox["90"] == "delivered" }
    }

    @Test
    fun otherCommands() {
        push("title" to "To remove", "notification_fk" to "5")
        assertNotNull(notifications.getNotification(5))
        // remove_notification cancels the notification whose id is the given notification_fk.
        push("command" to "remove_notification", "notification_fk" to "5")
        assertNull(notifications.getNotification(5))

        val controller = runningWebContainer()
        try {
            // refresh reloads the running WebContainer's WebView exactly once.
            push("command" to "refresh")
            assertEquals(1, shadowOf(controller.get().findViewById<WebView>(R.id.webView)).reloadInvocations)
        } finally {
            controller.pause().stop().destroy()
        }

        // get_users_location only writes a warning to the environment log; onNewToken below logs
        // the new token.
        push("command" to "get_users_location")
        assertTrue(EnvironmentLog.get().contains("WARNING: DataPushMessageReceived, get users location called"))
        Robolectric.buildService(DataPushMessageReceived::class.java).create().get().onNewToken("token-1")
        assertTrue(EnvironmentLog.get().contains("new token generated! token-1"))
    }

    /**
     * Grants location so SplashScreen doesn't ask for it, and stores credentials with a cookie so
     * no login prompt appears. Returns the intent of the activity SplashScreen starts.
     */
    private fun openedFrom(intent: Intent): Intent {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Rockstar.setCredentials(Rockstar.Credential("n@example.com", "secret", "rockstar_st=s", "/users/n", false), application)
        return Robolectric.buildActivity(SplashScreen::class.java, intent).setup().get().waitForStartedActivity()
    }

    @Test
    fun openingANotificationReportsReadAndHandsOnTheHashAndQuery() {
        // Outbox entry 55 starts as "delivered". Opening from its notification hands on the hash
        // and query and reports the entry read.
        server.outbox["55"] = "delivered"
        val started = openedFrom(Intent().putExtra("com.obsator.EXTRA_OUTBOX_FK", "55")
            .putExtra("com.obsator.EXTRA_URL_HASH", "h").putExtra("com.obsator.EXTRA_URL_QUERY", "?q=1"))
        assertEquals("h", started.getStringExtra("com.obsator.EXTRA_URL_HASH"))
        assertEquals("?q=1", started.getStringExtra("com.obsator.EXTRA_URL_QUERY"))
        waitFor("the read status") { server.outbox["55"] == "read" }

        // For an app link to app_link_redirect, its mobile_app_page_hash and mobile_app_page_query
        // parameters become the same two extras.
        val link = openedFrom(Intent(Intent.ACTION_VIEW,
            Uri.parse("https://localhost:18443/public/rockstar/app_link_redirect?mobile_app_page_hash=lh&mobile_app_page_query=lq")))
        assertEquals("lh", link.getStringExtra("com.obsator.EXTRA_URL_HASH"))
        assertEquals("lq", link.getStringExtra("com.obsator.EXTRA_URL_QUERY"))
    }

    @Test
    fun bootStartsTheAppsOwnServices() {
        // A service declared under the app's own package name; DevelopersService in the test
        // sources exists for this.
        val own = ServiceInfo().apply {
            name = "com.dalrilio.dalrilio.DevelopersService"
            packageName = application.packageName
        }
        shadowOf(application.packageManager).addOrUpdateService(own)
        // MY_PACKAGE_REPLACED starts no service; only BOOT_COMPLETED does.
        BootUpReceiver().onReceive(application, Intent("android.intent.action.MY_PACKAGE_REPLACED"))
        assertNull(shadowOf(application).nextStartedService)
        BootUpReceiver().onReceive(application, Intent(Intent.ACTION_BOOT_COMPLETED))
        // Exactly one service starts, the registered one, and the package name is saved in the
        // "rockstar" preferences.
        assertEquals(ComponentName(application, own.name), shadowOf(application).nextStartedService.component)
        assertNull(shadowOf(application).nextStartedService)
        assertEquals(application.packageName, application.getSharedPreferences("rockstar", Context.MODE_PRIVATE).getString("package_name", null))
    }

    @Test
    fun notificationTokenCallbackRunsWithoutAToken() {
        var ran = false
        // With no token available, the callback still runs before setNotificationToken returns,
        // since ran is checked straight after.
        Rockstar.setNotificationToken { ran = true }
        assertTrue(ran)
    }
}
