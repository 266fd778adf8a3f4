/*
 * An empty no-argument action; invoking it neither reads nor changes any state.
 */
package com.obsator.rockstar

internal object ShowErrorAlertAction : () -> Unit {
    override fun invoke() {
    }
}
