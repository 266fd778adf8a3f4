/*
 * A permission-result callback that ignores the Boolean it receives.
 */
package com.obsator.rockstar

internal object RequestCalendarPermissionsCallback : (Boolean) -> Unit {
    override fun invoke(isGranted: Boolean) {
        // not used
    }
}
