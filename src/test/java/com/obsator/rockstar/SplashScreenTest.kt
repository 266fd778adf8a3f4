/*
 * Checks the choices SplashScreen makes at start. It asks for fine location when that permission
 * is missing, and again after a refusal. It then goes to Credentials when nothing is stored, or to
 * WebContainer after logging in again or reusing a stored cookie. Stored credentials are written
 * through Rockstar.setCredentials before the activity is built, and waitForStartedActivity then
 * polls for the activity it opens.
 */
package com.obsator.rockstar

import android.Manifest
import android.content.Intent
import com.obsator.rockstar.TestSupport.answerPermissionRequest
import com.obsator.rockstar.TestSupport.application
import com.obsator.rockstar.TestSupport.ok
import com.obsator.rockstar.TestSupport.server
import com.obsator.rockstar.TestSupport.waitForAlert
import com.obsator.rockstar.TestSupport.waitForStartedActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {

    private fun grantLocation() = shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * setup() runs the activity through resume, by which point the permission request or the next
     * step has begun.
     */
    private fun splash(intent: Intent? = null): SplashScreen = Robolectric.buildActivity(SplashScreen::class.java, intent).setup().get()

    @Test
    fun nothingStoredWithLocationGrantedStartsCredentials() {
        grantLocation()
        val splash = splash()
        // With location already granted, no permission request is made at all.
        assertNull(shadowOf(splash).lastRequestedPermission)
        assertEquals(Credentials::class.java.name, splash.waitForStartedActivity().component?.className)
    }

    @Test
    fun locationIsAskedForAndAGrantLoadsTheApp() {
        val splash = splash()
        // Only fine location is requested.
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(splash).lastRequestedPermission.requestedPermissions)
        splash.answerPermissionRequest(true)
        assertEquals(Credentials::class.java.name, splash.waitForStartedActivity().component?.className)
    }

    @Test
    fun aRefusalShowsTheReasonAndAsksAgain() {
        val splash = splash()
        val first = shadowOf(splash).lastRequestedPermission
        // A refusal shows the reason. After OK the activity asks again: a new request object,
        // started as the system's REQUEST_PERMISSIONS activity.
        splash.answerPermissionRequest(false)
        waitForAlert(splash.getString(R.string.location_access_reason)).ok()
        assertNotSame(first, shadowOf(splash).lastRequestedPermission)
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(splash).nextStartedActivity.action)
        splash.answerPermissionRequest(true)
        assertEquals(Credentials::class.java.name, splash.waitForStartedActivity().component?.className)
    }

    @Test
    fun storedCredentialsWithoutACookieLogInAgain() {
        server.addUser("again@example.com", "secret", "/users/again")
        // An empty cookie means a fresh login with the stored email and password. WebContainer
        // gets the newly stored cookie and the location the server returns.
        Rockstar.setCredentials(Rockstar.Credential("again@example.com", "secret", "", "", false), application)
        grantLocation()
        val started = splash().waitForStartedActivity()
        assertEquals(WebContainer::class.java.name, started.component?.className)
        assertEquals("/users/again", started.getStringExtra("com.obsator.EXTRA_LOGGED_IN_LOCATION"))
        assertEquals(Rockstar.getCredentials(application)!!.cookie, started.getStringExtra("com.obsator.EXTRA_ROCKSTAR_ST"))
    }

    @Test
    fun storedCookieInOfflineModePostsTheDeviceDetailsAndOpensTheStoredPage() {
        server.addUser("stored@example.com", "secret", "/users/stored")
        // With a stored cookie, no login happens. Device details are posted once, and the stored
        // page opens with the old cookie.
        Rockstar.setCredentials(Rockstar.Credential("stored@example.com", "secret", "rockstar_st=old", "/users/stored", false), application)
        grantLocation()
        val posted = server.deviceDetails.size
        val started = splash().waitForStartedActivity()
        assertEquals(posted + 1, server.deviceDetails.size)
        assertEquals(WebContainer::class.java.name, started.component?.className)
        assertEquals("rockstar_st=old", started.getStringExtra("com.obsator.EXTRA_ROCKSTAR_ST"))
        assertEquals("/users/stored", started.getStringExtra("com.obsator.EXTRA_LOGGED_IN_LOCATION"))
    }

    @Test
    fun aRefusedStoredPasswordShowsTheErrorAndOpensCredentials() {
        server.addUser("changed@example.com", "new", "/users/changed")
        // The stored password "old" no longer matches the server's "new". The refusal alert shows,
        // and after OK Credentials opens.
        Rockstar.setCredentials(Rockstar.Credential("changed@example.com", "old", "", "", false), application)
        grantLocation()
        val splash = splash()
        waitForAlert("Your email address or password is incorrect.").ok()
        assertEquals(Credentials::class.java.name, splash.waitForStartedActivity().component?.className)
    }
}
