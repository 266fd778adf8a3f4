/*
 * Response callback that ignores its argument, so passing it discards the result.
 */
package com.obsator.rockstar

import com.obsator.rockstar.HttpRequest.HttpRequestResponse

internal object HttpRequestCallback : (HttpRequestResponse?) -> Unit
{
    override operator fun invoke(response: HttpRequestResponse?)
    {
    }
}
