/*
 * Reports false to the callback and logs, then asks the activity for ACCESS_FINE_LOCATION under
 * the supplied request code. The user's answer reaches the activity's onRequestPermissionsResult
 * with that same code.
 */
package com.obsator.rockstar

import android.os.Build
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity

@RequiresApi(Build.VERSION_CODES.M)
internal class RequestLocationPermissionsAction(
    private val callback: (Boolean) -> Unit,
    private val context: AppCompatActivity,
    private val requestCode: Int
) : () -> Unit {
    override fun invoke() {
        callback(false)
        EnvironmentLog.log("requesting permission!", context)
        context.requestPermissions(
            arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION),
            requestCode
        )
    }
}
