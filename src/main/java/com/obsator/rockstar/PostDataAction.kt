/*
 * Sends data and reports a Boolean that is true only when the response was not redirected. A
 * redirect and an HttpRequestException both give false, and the callback runs on the calling
 * thread.
 */
package com.obsator.rockstar

import com.obsator.rockstar.HttpRequest.HttpRequestContext
import com.obsator.rockstar.HttpRequest.HttpRequestException
import com.obsator.rockstar.HttpRequest.send

internal class PostDataAction(
    private val postPath: String,
    private val postData: HashMap<String, String>,
    private val postDataContext: HttpRequestContext,
    private val postDataCallback: (Boolean) -> Unit
)
{
    operator fun invoke()
    {
        val result = try {
            !send(
                postPath,
                postData,
                postDataContext
            ).redirected
        } catch (ex: HttpRequestException) {
            false
        }
        postDataCallback(result)
    }
}
