package com.obsator.rockstar

/**
 * No-op result callback for posts whose outcome is ignored.
 */
internal object RockstarPostData1 : (Boolean) -> Unit
{
    override operator fun invoke(result: Boolean)
    {
    }
}
