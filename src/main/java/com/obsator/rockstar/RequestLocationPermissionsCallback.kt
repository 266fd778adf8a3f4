/*
 * A location permission-result callback that does nothing with its argument.
 */
package com.obsator.rockstar

internal object RequestLocationPermissionsCallback : (Boolean) -> Unit {
    override fun invoke(isGranted: Boolean) {
        // not used
    }
}
