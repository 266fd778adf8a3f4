package com.dalrilio.dalrilio

import android.app.Service
import android.content.Intent

/** A service of the app's own package, as a developer would declare one, for the boot test. */
class DevelopersService : Service() {
    override fun onBind(intent: Intent?) = null
}
