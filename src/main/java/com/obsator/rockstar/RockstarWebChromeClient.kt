/*
 * Connects the WebView's file inputs and geolocation prompts to runtime permissions. A file
 * chooser request first stores the page's callback and asks for the camera permission. Once it is
 * granted, a system chooser offers a picked file or a camera photo, and onActivityResult hands the
 * page a URI or null. A geolocation prompt stores its origin and callback, and
 * geolocationPermissionCallback answers it after the location permission. The stored callbacks are
 * shared between these calls, and each file callback is answered at most once because it is
 * cleared when used.
 */
package com.obsator.rockstar

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.content.FileProvider
import java.io.File

/**
 * The WebView's file chooser (a photo or a picked file, camera permission first, request code 3)
 * and geolocation prompt (location permission, request code 4).
 */
class RockstarWebChromeClient(private val activity: WebContainer) : WebChromeClient() {

    companion object {
        /**
         * Name prefix of camera photo files; Rockstar.removeTemporaryImageFiles uses the same
         * prefix to find and delete them.
         */
        const val TEMPORARY_IMAGE_PREFIX = "rockstar_photo_"
        /**
         * The chooser's result comes back to the activity under this request code.
         */
        const val FILE_CHOOSER_REQUEST_CODE = 5
    }

    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var photoUri: Uri? = null
    private var geolocationOrigin: String? = null
    private var geolocationCallback: GeolocationPermissions.Callback? = null

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // A chooser that is still waiting is answered with null first, so the page's earlier
        // request is not left pending.
        this.filePathCallback?.onReceiveValue(null)
        this.filePathCallback = filePathCallback
        Rockstar.requestCameraPermissions(activity, 3) { granted -> if (granted) takePhotoOrSelectFile() }
        // Returning true tells the WebView that the callback will be answered here.
        return true
    }

    fun takePhotoOrSelectFile() {
        // A new empty file is created every time the chooser opens, even when the user then picks
        // a file instead.
        val photo = File.createTempFile(
            TEMPORARY_IMAGE_PREFIX, ".jpg", activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        )
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".provider", photo)
        photoUri = uri
        val takePhoto = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        val pickFile = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
        val chooser = Intent.createChooser(pickFile, "Take a photo or select a file")
            .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(takePhoto))
        activity.startActivityForResult(chooser, FILE_CHOOSER_REQUEST_CODE)
    }

    /** A picked file's URI, else the photo's; null when cancelled. */
    fun onActivityResult(resultCode: Int, intent: Intent?) {
        val callback = filePathCallback ?: return
        filePathCallback = null
        // A picked file comes back in intent.data. When the intent has no data, as after a capture
        // to EXTRA_OUTPUT, the prepared photo URI is used. Any result other than OK gives null.
        val uri = if (resultCode == Activity.RESULT_OK) intent?.data ?: photoUri else null
        callback.onReceiveValue(uri?.let { arrayOf(it) })
    }

    fun onShowFileChooserPermissionDeclined() {
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
        geolocationOrigin = origin
        geolocationCallback = callback
        // The lambda only answers a grant; geolocationPermissionCallback can also be called
        // directly with false.
        Rockstar.requestLocationPermissions(activity, 4) { granted -> if (granted) geolocationPermissionCallback(true) }
    }

    fun geolocationPermissionCallback(granted: Boolean) {
        // retain is false, so the decision is not remembered and the page is asked again next
        // time.
        geolocationCallback?.invoke(geolocationOrigin, granted, false)
    }
}
