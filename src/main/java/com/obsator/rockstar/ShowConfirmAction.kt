/*
 * A no-argument function value whose invoke returns immediately without effect.
 */
package com.obsator.rockstar

internal object ShowConfirmAction : () -> Unit {
    override fun invoke() {
    }
}
