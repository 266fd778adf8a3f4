/*
 * Result callback that does nothing with the Boolean it receives.
 */
package com.obsator.rockstar

internal object PostDataCallback : (Boolean) -> Unit
{
    override operator fun invoke(result: Boolean)
    {
    }
}
