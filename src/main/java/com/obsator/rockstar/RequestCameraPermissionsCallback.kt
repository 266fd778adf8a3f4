/*
 * A camera permission-result callback whose invocation ignores its Boolean.
 */
package com.obsator.rockstar

internal object RequestCameraPermissionsCallback : (Boolean) -> Unit {
    override fun invoke(isGranted: Boolean) {
        // not used
    }
}
