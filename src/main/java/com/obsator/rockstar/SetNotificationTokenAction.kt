/*
 * A function object taking no arguments; invoking it performs no work.
 */
package com.obsator.rockstar

internal object SetNotificationTokenAction : () -> Unit {
    override fun invoke() {
    }
}
