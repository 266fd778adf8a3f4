/*
 * A no-argument function object whose invocation returns at once, with no effect.
 */
package com.obsator.rockstar

internal object RequestPermissionsAction : () -> Unit {
    override fun invoke() {
    }
}
