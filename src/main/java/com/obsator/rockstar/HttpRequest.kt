/*
 * Sends form-encoded POST requests to the product server through one shared OkHttp client that is
 * limited to TLS 1.2 with three AES-128-GCM suites, then packages the result for callers. A caller
 * builds an HttpRequestContext from its activity before calling send. send retries failed calls,
 * checks for redirects, reads the session cookie from the shared host-keyed cookie jar and returns
 * an HttpRequestResponse. Every failure surfaces as HttpRequestException, whose construction
 * replaces the shared client, raises the process-wide error counter and builds a diagnostic
 * message. addCookieToJar seeds the same jar that send later reads from.
 */
package com.obsator.rockstar

import android.content.Context
import android.net.ConnectivityManager
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.TimeUnit
import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.Response
import okhttp3.TlsVersion

internal object HttpRequest {

    /**
     * Carries a multi-line diagnostic report rather than only the cause, and the message parameter
     * fills just the Error Details section.
     */
    class HttpRequestException(message: String, postDataContext: HttpRequestContext) :
        Exception() {

        override var message: String

        /**
         * Constructing the exception has side effects: it swaps in a new shared client, and it
         * makes two calls to Rockstar.sendRawGETRequest whose results are appended to the report.
         */
        init {

            // start over with a fresh client in case the current one is in a bad state
            okHttpClient = createOkHttpClient()

            totalHttpErrors += 1

            val canConnectToProductUrl = Rockstar.sendRawGETRequest("https://" + Rockstar.productUrl)
            val canConnectToGoogle = Rockstar.sendRawGETRequest("https://www.google.com")

            // Any context field that is null, for example when the context was built without an
            // activity, is reported with a fallback sentence instead of its value.
            this.message = "- Called From: " + postDataContext.calledFrom +
                    "\n- Error Details:\n" + message +
                    (postDataContext.wifiSSID?.run { "\n- Wi-Fi (before): $this." }
                        ?: "\n- Unable to get the Wi-Fi Network Name when the function started, most likely on mobile data.") +
                    (postDataContext.wifiMacAddress?.run { "\n- Wi-Fi MAC (before): $this." }
                        ?: "\n- Unable to get the Wi-Fi MAC Address when the function started.") +
                    (postDataContext.wasNetworkAvailable?.run { "\n- Network Active (before): $this" }
                        ?: "\n- Unable to get see if the network was active.") +
                    "\n- Attempted this request ${postDataContext.attemptCount} times" +
                    "\n- Android Version: ${Rockstar.deviceVersionNumber}" +
                    "\n- Application Version: ${Rockstar.applicationVersionNumber}" +
                    "\n- Total HTTP Errors since app started: $totalHttpErrors" +
                    "\n- Able to connect to ${Rockstar.productUrl} using native method: " +
                    canConnectToProductUrl +
                    "\n- Able to connect to www.google.com using native method: " +
                    canConnectToGoogle
        }
    }

    /**
     * url holds only the encoded path of the final URL, and headers come from the redirect
     * response when redirected is true.
     */
    data class HttpRequestResponse(
        val url: String,
        val cookieValue: String?,
        val body: String,
        val redirected: Boolean,
        val headers: Headers
    )

    /**
     * Shared across all calls for the life of the process; it is only reported and never reset.
     */
    private var totalHttpErrors = 0

    /**
     * Snapshot of the device's network state taken when the context is created, so it describes
     * conditions before the request started; attemptCount lives here, so a reused context keeps
     * counting toward maxAttemptCount.
     */
    class HttpRequestContext(activity: AppCompatActivity?) {

        var attemptCount = 0
        var maxAttemptCount = 3

        var wifiSSID: String? = null
        var wifiMacAddress: String? = null
        var calledFrom: String? = null
        var wasNetworkAvailable: Boolean? = null

        init {
            activity?.run {

                wifiSSID = Rockstar.getWiFiSSID(this)
                wifiMacAddress = Rockstar.getWiFiMacAddress(this)
                // Stripping the package prefix from localClassName shortens the Called From line
                // of the report.
                calledFrom = localClassName.replace("com.obsator.rockstar.", "", false)

                val cm = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // Set to false when there is no active network, and left null only when no
                // activity was given.
                wasNetworkAvailable = cm.activeNetworkInfo?.isConnected == true
            }
        }
    }

    /**
     * In-memory cookie store, keyed by host.
     */
    private val okHttpCookieJar = object : CookieJar {
        // Holds one list per host and is shared by every client createOkHttpClient builds, so
        // stored cookies survive each client replacement.
        var httpCookies = java.util.HashMap<String, List<Cookie>>()

        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // Replaces the host's whole list rather than merging, so a response that sets one
            // cookie drops the others stored for that host.
            httpCookies[url.host] = cookies
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> {

            return httpCookies[url.host] ?: ArrayList()
        }
    }

    private var okHttpClient = createOkHttpClient()

    /**
     * Every client uses the same cookie jar and a three second connect timeout; a connection that
     * cannot negotiate TLS 1.2 with one of the listed suites fails and counts as an error in send.
     */
    private fun createOkHttpClient(): okhttp3.OkHttpClient {

        EnvironmentLog.log("Creating a new OK HTTP Client!", null)

        return okhttp3.OkHttpClient.Builder()
            .cookieJar(okHttpCookieJar)
            .connectTimeout(3, TimeUnit.SECONDS)
            .connectionSpecs(
                listOf(
                    ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .cipherSuites(
                            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                            CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                            CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256
                        )
                        .build()
                )
            )
            .build()
    }

    /**
     * Posts postData to the product server and throws HttpRequestException in three cases:
     * connection failure after all attempts, a non-success status, or a missing or unreadable
     * body.
     */
    @Throws(HttpRequestException::class)
    fun send(
        postPath: String,
        postData: HashMap<String, String>,
        postDataContext: HttpRequestContext
    ): HttpRequestResponse {

        val formBody = okhttp3.FormBody.Builder()
        for ((key, value) in postData) {
            formBody.add(key, value)
        }
        val requestData = formBody.build()


        val requestBuilder = Request.Builder()
            .url(Rockstar.buildURLStringFromPath(postPath, null, true))
            .post(requestData)

        val request = requestBuilder.build()

        var response: Response? = null
        var errorDetails = "No error occured yet"

        // Only thrown exceptions cause a retry; any HTTP response, even one with an error status,
        // ends the loop.
        while (response == null && postDataContext.attemptCount < postDataContext.maxAttemptCount) {

            val loopIterationStartedMs = System.currentTimeMillis()

            try {
                EnvironmentLog.log("Sending HTTP Request to ${Rockstar.productUrl}$postPath", null)
                response = okHttpClient.newCall(request).execute()
            } catch (ex: Exception) {
                EnvironmentLog.error("Error Posting data to our server!", null, ex)
                errorDetails = "Ex:\n" + ex.message + "."
                // start over with a fresh client in case the current one is in a bad state
                okHttpClient = createOkHttpClient()

                totalHttpErrors += 1
                postDataContext.attemptCount += 1

                // Keeps attempts at least three seconds apart: a call that fails after 1200 ms
                // sleeps 1800 ms, while one that fails after 3500 ms gives a negative value and no
                // sleep.
                val delayBeforeNextAttemptMs = (3000 -
                        (System.currentTimeMillis() - loopIterationStartedMs))

                // There is no sleep after the final attempt, so the exception is thrown at once.
                if (delayBeforeNextAttemptMs > 0
                    && postDataContext.attemptCount < postDataContext.maxAttemptCount) {

                    EnvironmentLog.log(
                        "Sleeping for $delayBeforeNextAttemptMs before trying our connection " +
                                "again!",
                        null
                    )
                    Thread.sleep(delayBeforeNextAttemptMs)
                }
            }
        }

        if (response == null) {

            //even after multiple tries we didnt connect, give up and let our caller know
            throw HttpRequestException(errorDetails, postDataContext)
        } else if (!response.isSuccessful) {

            EnvironmentLog.log("Unexpected code $response", null)
            // Closed here because the body is never read on this path.
            response.close()

            throw HttpRequestException(
                "Unexpected response from the server (${response.code}.)",
                postDataContext
            )
        }

        // the caller needs some details about the response:
        // value of the response cookie (if any), and redirects.


        val redirectResponse = response.priorResponse
        var forcedToRedirect = false
        var headers = response.headers

        // OkHttp follows redirects itself, so priorResponse is the 301 or 302 that led here; its
        // headers, such as Location and Set-Cookie, are returned instead of the final page's
        // headers.
        if (redirectResponse != null &&
            (redirectResponse.code == 301 || redirectResponse.code == 302)) {

            forcedToRedirect = true
            headers = response.priorResponse!!.headers
        }

        // This is the final URL after any redirect, so cookies are looked up for the host actually
        // reached.
        val actualUrl = response.request.url

        val cookies = okHttpCookieJar.loadForRequest(actualUrl)
        var responseCookie: String? = null

        EnvironmentLog.log("Request cookies ${cookies.map { it.name }}", null)

        // If the jar holds several rockstar_st cookies, as addCookieToJar can produce, the last
        // one wins; Cookie.toString gives the Set-Cookie style form.
        for (cookie in cookies) {
            if (cookie.name == "rockstar_st") {
                responseCookie = cookie.toString()
            }
        }

        lateinit var responseBody: String
        val responseBodyHandle = response.body

        if (responseBodyHandle == null) {
            EnvironmentLog.log("Empty response body.", null)
            throw HttpRequestException("Empty response body.", postDataContext)
        }

        // The return value is computed before the finally block closes the body.
        try {

            responseBody = responseBodyHandle.string()

            return HttpRequestResponse(
                actualUrl.encodedPath,
                responseCookie,
                responseBody,
                forcedToRedirect,
                headers
            )
        } catch (ex: Exception) {

            EnvironmentLog.error("Error Posting data to our server!", null, ex)
            throw HttpRequestException("Unable to get the response body", postDataContext)
        } finally {
            try {
                responseBodyHandle.close()
            } catch (ex: Exception) {
                EnvironmentLog.error("Unable to close the response body", null, ex)
            }
        }
    }

    /**
     * Appends rather than replaces: it loads the host's current cookies, adds the parsed one and
     * saves the list back, so an existing cookie with the same name remains alongside it. A string
     * that cannot be parsed still causes the unchanged list to be saved again.
     */
    fun addCookieToJar(productUrl: String, cookieString: String) {

        val url = "https://$productUrl".toHttpUrlOrNull()

        if (url != null) {

            val cookie = okHttpCookieJar.loadForRequest(url).toMutableList()

            val newCookie = okhttp3.Cookie.parse(url, cookieString)

            if (newCookie != null) {

                cookie.add(newCookie)

            } else {
                EnvironmentLog.log("Unable to add cookie to jar, unable to parse!", null)
            }
            okHttpCookieJar.saveFromResponse(url, cookie)
        } else {
            EnvironmentLog.log("Unable to add cookie to jar, url was NULL!", null)
        }
    }
}
