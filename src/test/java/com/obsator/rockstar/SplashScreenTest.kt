package com.obsator.rockstar

import android.Manifest
import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {

    @Test
    fun nothingStoredWithLocationGrantedStartsCredentials() {
        shadowOf(RuntimeEnvironment.getApplication() as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        assertEquals(Credentials::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }
}
