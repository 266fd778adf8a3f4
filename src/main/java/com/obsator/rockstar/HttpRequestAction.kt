/*
 * Sends data to a path with a request context built from the optional activity, then passes the
 * response to the callback on the main thread.
 */
package com.obsator.rockstar

import androidx.appcompat.app.AppCompatActivity
import com.obsator.rockstar.HttpRequest.HttpRequestContext
import com.obsator.rockstar.HttpRequest.HttpRequestException
import com.obsator.rockstar.HttpRequest.HttpRequestResponse
import com.obsator.rockstar.HttpRequest.send
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class HttpRequestAction(
    private val path: String,
    private val data: HashMap<String, String>,
    private val context: AppCompatActivity?,
    private val callback: (HttpRequestResponse?) -> Unit
)
{
    suspend operator fun invoke()
    {
        var response: HttpRequestResponse?

        try {
            response = send(path, data, HttpRequestContext(context))

            // A redirect is reported as null, just like a failed request.
            if (response.redirected) {
                response = null
            }

        } catch (ex: HttpRequestException) {
            // Other exception types are not caught, so they skip the callback and reach the
            // caller.
            response = null
        }

        withContext(Dispatchers.Main) {
            callback(response)
        }
    }
}
