/*
 * Posts login data to /public/dologin and hands the outcome to areCredentialsValidCallback on the
 * main thread. Send failures become a null response instead of escaping. Any exception from the
 * callback or elsewhere goes to areCredentialsValidErrorCallback together with the optional
 * errorCallback.
 */
package com.obsator.rockstar

import androidx.appcompat.app.AlertDialog
import com.obsator.rockstar.HttpRequest.HttpRequestContext
import com.obsator.rockstar.HttpRequest.HttpRequestException
import com.obsator.rockstar.HttpRequest.HttpRequestResponse
import com.obsator.rockstar.Rockstar.Credential
import com.obsator.rockstar.Rockstar.areCredentialsValidCallback
import com.obsator.rockstar.Rockstar.areCredentialsValidErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AreCredentialsValidAction(
    private val postData: HashMap<String, String>,
    private val postDataContext: HttpRequestContext,
    private val errorCallback: ((String) -> Unit)?,
    private val username: String,
    private val password: String,
    private val progressDialog: AlertDialog?,
    private val validCredentialsCallback: (Credential) -> Unit,
)
{
    suspend operator fun invoke()
    {
        try {

            var postDataResponse: HttpRequestResponse?
            var postDataException: HttpRequestException? = null

            try {

                postDataResponse = HttpRequest.send(
                    "/public/dologin",
                    postData,
                    postDataContext
                )
            } catch (ex: NullPointerException) {
                // A NullPointerException during the send counts as a missing response; unlike the
                // case below, no exception is recorded.
                postDataResponse = null
            } catch (ex: HttpRequestException) {
                // The exception is kept so the callback can tell a request failure from a missing
                // response.
                postDataException = ex
                postDataResponse = null
            }

            // The callback receives the progress dialog, and Android dialogs must be handled on
            // the main thread, hence the switch.
            withContext(Dispatchers.Main) {
                try {
                    areCredentialsValidCallback(
                        username,
                        password,
                        progressDialog,
                        postDataResponse,
                        postDataException,
                        validCredentialsCallback,
                        errorCallback
                    )
                } catch (ex: Exception) {
                    // Errors thrown by the callback are reported from the main thread.
                    areCredentialsValidErrorCallback(ex, errorCallback)
                }
            }

        } catch (ex: Exception) {
            // Catches what the inner handlers let through, such as a failure of the error callback
            // itself, and reports it on the calling dispatcher rather than Main.
            areCredentialsValidErrorCallback(ex, errorCallback)
        }
    }
}
