package com.obsator.rockstar

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part, and no more: launches SplashScreen under Robolectric, lets the main looper run,
 * grants what the app asks for as the device's user would, and follows the screens that the app
 * starts. Prints the screen that it ends on (and its WebView's URL), and saves it as
 * target/start-screen.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        var activity: AppCompatActivity = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val request = shadowOf(activity).lastRequestedPermission
            if (request != null && request.requestedPermissions.any { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
                shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
                continue
            }
            val next = shadowOf(activity).nextStartedActivity ?: break
            val screen = next.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(screen) as Class<AppCompatActivity>, next).setup().get()
        }
        println("Screen reached: ${activity.javaClass.simpleName}")
        activity.findViewById<WebView?>(R.id.webView)?.let { println("WebView URL: ${shadowOf(it).lastLoadedUrl}") }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }
}
