/*
 * Invoking it first reports false to the callback and logs, then asks the activity for
 * WRITE_CALENDAR and READ_CALENDAR under the given request code. The user's answer arrives in the
 * activity's onRequestPermissionsResult with that code, not here.
 */
package com.obsator.rockstar

import android.os.Build
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity

@RequiresApi(Build.VERSION_CODES.M)
internal class RequestCalendarPermissionsAction(
    private val callback: (Boolean) -> Unit,
    private val context: AppCompatActivity,
    private val requestCode: Int
) : () -> Unit {
    override fun invoke() {
        callback(false)
        EnvironmentLog.log("requesting permission!", context)
        context.requestPermissions(
            arrayOf(
                android.Manifest.permission.WRITE_CALENDAR,
                android.Manifest.permission.READ_CALENDAR
            ), requestCode
        )
    }
}
