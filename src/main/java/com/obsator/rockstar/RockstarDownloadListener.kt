/*
 * Lets a WebView save downloads whose URL starts with "blob". Building the listener registers a
 * JavaScript bridge and sets Rockstar's product URL if it is still null. When a blob download
 * starts, script injected into the page fetches the blob, turns it into a base64 data URL and
 * passes that string back through the bridge. The bridge decodes the payload into
 * Download.<extension> in the app's external downloads folder, then asks Rockstar to open the
 * file. Any other URL reaching onDownloadStart is ignored.
 */
package com.obsator.rockstar

import android.os.Environment
import android.util.Base64
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.WebView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class RockstarDownloadListener(
    _context: AppCompatActivity,
    private val browser: WebView
) : DownloadListener {
    init {
        // This bridge name is the global that the injected script calls, so the two strings must
        // stay identical.
        browser.addJavascriptInterface(
            DownloadFileJavaScriptInterface(_context),
            "PrivateDownloadBlobHandler"
        )
        // set the product URL in case it has not been set yet
        if (Rockstar.productUrl == null) {
            Rockstar.setProductUrl(_context)
        }
    }

    override fun onDownloadStart(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimetype: String,
        contentLength: Long
    ) {
        // we need to intercept the blob file that is javascript and not a normal file
        if (url.startsWith("blob")) {
            // In the page, XHR reads the blob as a Blob and FileReader converts it to a data URL
            // for the bridge. Any status other than 200 never reaches the bridge, so nothing is
            // written.
            browser.loadUrl(
                "javascript: var xhr = new XMLHttpRequest();" +
                        "xhr.open('GET', '" + url + "', true);" +
                        "xhr.responseType = 'blob';" +
                        "xhr.onload = function(e) {" +
                        "    if (this.status == 200) {" +
                        "        var blobPdf = this.response;" +
                        "        var reader = new FileReader();" +
                        "        reader.readAsDataURL(blobPdf);" +
                        "        reader.onloadend = function() {" +
                        "            base64data = reader.result;" +
                        "            PrivateDownloadBlobHandler.downloadBase64BlobData(base64data);" +
                        "        }" +
                        "    }" +
                        "};" +
                        "xhr.send();"
            )
        }
    }

    /** We need a javascript interface to handle a blob file **/
    class DownloadFileJavaScriptInterface(private val context: AppCompatActivity) {
        @Throws(IOException::class)
        @JavascriptInterface
        fun downloadBase64BlobData(base64Data: String) {
            val progressBar: AlertDialog =
                Rockstar.showProgressBar("Downloading", context)
            // The MIME type is read from index 5, just after "data:", up to ";base64,". For
            // example, "data:application/pdf;base64,JVBE" yields "application/pdf". If the marker
            // is absent, indexOf returns -1 and substring throws.
            val mimeType = base64Data.substring(
                5,
                base64Data.indexOf(";base64,")
            )
            // "application/pdf" maps to "pdf", giving Download.pdf. A type MimeTypeMap does not
            // know falls back to Download.bin.
            val extension: String = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: "bin"
            val filename = "Download.$extension"
            // The name depends only on the extension, so each new download replaces the earlier
            // file of the same type.
            val mediaFile = File(
                context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                filename
            )
            // Delete the file if it was previously downloaded.
            if (mediaFile.exists()) {
                // A failed delete is only logged. The stream below opens with append set to false,
                // so it truncates the old contents anyway.
                val fileDeleted = mediaFile.delete()
                if (!fileDeleted) {
                    EnvironmentLog.log("Error deleting existing file!", context)
                }
            }

            // converting the base64 data to a file in local storage
            val pureBase64Encoded = base64Data.replaceFirst("^data:${Regex.escape(mimeType)};base64,".toRegex(), "")
            // The line above strips the "data:<mime>;base64," prefix; the escaped MIME keeps
            // characters such as "+" in "image/svg+xml" literal. Malformed base64 makes decode
            // throw IllegalArgumentException.
            val decodedBytes = Base64.decode(pureBase64Encoded, Base64.DEFAULT)
            // use closes the stream even if write or flush throws.
            FileOutputStream(mediaFile, false).use {
                it.write(decodedBytes)
                it.flush()
            }
            // The dialog is dismissed only after a successful write; an exception thrown earlier
            // skips this line.
            progressBar.dismiss()

            // The viewer is opened only if the file is actually present on disk.
            if (mediaFile.exists()) {
                // opening the downloaded file in a viewer
                Rockstar.openDownloadedFile(context, mediaFile, filename)
            }
        }
    }
}
