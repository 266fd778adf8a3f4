/*
 * Calling this no-argument object runs an empty body and changes nothing.
 */
package com.obsator.rockstar

internal object ShowAlertAction : () -> Unit {
    override fun invoke() {
    }
}
