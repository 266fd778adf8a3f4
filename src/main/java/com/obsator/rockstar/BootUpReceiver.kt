/*
 * Reacts to a broadcast by setting the product URL from resources, then, inside the notification
 * token callback, either starts the developer's services or logs a warning.
 */
package com.obsator.rockstar

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootUpReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        EnvironmentLog.log("Awoken, lets try and start the users services!", null)
        Rockstar.internallySetProductUrl(context.getString(R.string.url))
        Rockstar.setNotificationToken() {
            // Only boot-completed broadcasts start services; a null action counts as no match.
            if (intent.action != null && intent.action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                EnvironmentLog.log("We are a match!", null)
                Rockstar.startDevelopersServices(context, intent)
            }
            else {
                EnvironmentLog.warn("We didn't match, odd?", null)
            }
        }
    }
}
