/*
 * Asks again for requestedPermissions in the given activity when invoked; requestedPermissions
 * must already be set, or the !! throws.
 */
package com.obsator.rockstar

import androidx.appcompat.app.AppCompatActivity
import com.obsator.rockstar.Rockstar.requestPermissions
import com.obsator.rockstar.Rockstar.requestedPermissions

internal class CheckPermissionsResponseAction(
    private val context: AppCompatActivity
) : () -> Unit
{
    override operator fun invoke()
    {
        // The second parameter keeps its default value
        requestPermissions(context, permissions = requestedPermissions!!)
    }
}
