package com.obsator.rockstar

import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * Pages of the product host load in the WebView, others open in another app. A navigation to the
 * server's login page (the session ended, or registration finished) starts loginActivity instead.
 */
class RockstarWebViewClient(
    private val activity: AppCompatActivity,
    private val loginActivity: Class<*>
) : WebViewClient() {

    companion object {
        const val LOGIN_PAGE_PATH = "/public/login"
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url
        val host = if (url.port == -1) url.host else "${url.host}:${url.port}"
        if (host != Rockstar.productUrl) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, url))
            return true
        }
        if (url.path == LOGIN_PAGE_PATH) {
            EnvironmentLog.log("Navigating to the login page, opening ${loginActivity.simpleName}", activity)
            activity.startActivity(Intent(activity, loginActivity))
            activity.finish()
            return true
        }
        return false
    }
}
