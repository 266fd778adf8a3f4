package com.obsator.rockstar

import android.app.Application

/**
 * Named in the manifest, so Rockstar.fileDirectory and the application version are set when the
 * process starts, before EnvironmentLog is first touched.
 */
class RockstarApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Rockstar.fileDirectory = filesDir
        Rockstar.internallySetApplicationVersionNumber(packageManager.getPackageInfo(packageName, 0).versionName)
    }
}
