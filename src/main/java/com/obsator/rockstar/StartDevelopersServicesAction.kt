/*
 * Saves the given package name under "package_name" in shared preferences. It then reads that
 * package's declared services and starts every one whose class name begins with the package name.
 * getPackageInfo throws NameNotFoundException for a package that is not installed, and
 * Class.forName throws if a service class cannot be loaded here.
 */
package com.obsator.rockstar

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager

internal class StartDevelopersServicesAction(
    private val sharedPreferences: SharedPreferences?,
    private val currentHomePackage: String,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // With null preferences, the let block receives null and nothing is saved. apply writes
        // asynchronously.
        sharedPreferences?.edit().let { sharedPrefEd ->
            sharedPrefEd?.putString("package_name", currentHomePackage)
            sharedPrefEd?.apply()
        }
        val packageinfo = context.packageManager.getPackageInfo(
            currentHomePackage, PackageManager.GET_SERVICES
        )
        when {
            packageinfo.services != null -> {
                val servicesArray = packageinfo.services
                for (i in servicesArray.indices) {
                    // For package "a.b", the service "a.b.Sync" is started, while "x.Lib" is
                    // skipped.
                    if (servicesArray[i].name.startsWith(currentHomePackage)) {
                        val serviceClass = Class.forName(servicesArray[i].name)
                        EnvironmentLog.log("Starting Service: ${servicesArray[i].name}", null)
                        context.startService(Intent(context, serviceClass))
                    }
                }
            }
        }
    }
}
