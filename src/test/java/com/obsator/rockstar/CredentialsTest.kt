/*
 * Drives the Credentials login screen under Robolectric against the product server on
 * localhost:18443. It checks field validation, login success and refusal, password reset, account
 * activation links, the logo gesture that sends the environment log, the route to Registration and
 * back, and the error shown when the server is down. Each test builds the activity through
 * credentials(), which touches TestSupport.server first so the server is running before any
 * request. Tests then click views found by their visible text and poll the main looper for the
 * resulting alert or started activity. Users, pending activations and recorded requests live in
 * one shared server, so each test uses its own email address.
 */
package com.obsator.rockstar

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.obsator.rockstar.TestSupport.message
import com.obsator.rockstar.TestSupport.ok
import com.obsator.rockstar.TestSupport.server
import com.obsator.rockstar.TestSupport.waitFor
import com.obsator.rockstar.TestSupport.waitForAlert
import com.obsator.rockstar.TestSupport.waitForStartedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CredentialsTest {

    /**
     * Reading server starts the shared server on first use. The intent, when given, becomes the
     * activity's launch intent, which is how the activation links below reach it.
     */
    private fun credentials(intent: Intent? = null): Credentials {
        server
        return Robolectric.buildActivity(Credentials::class.java, intent).setup().get()
    }

    /**
     * Walks the view tree depth-first, each parent before its children, so button() and the logo
     * lookup see every view in the window, including views nested in layouts.
     */
    private fun Activity.views(root: View = window.decorView): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Matches on the button's shown text, so a label change breaks these tests; first throws if no
     * button has that text.
     */
    private fun Activity.button(text: String) = views().filterIsInstance<Button>().first { it.text == text }

    /**
     * Fills both fields without pressing anything; an empty string leaves a field blank.
     */
    private fun Credentials.enter(username: String, password: String) {
        findViewById<EditText>(R.id.usernameField).setText(username)
        findViewById<EditText>(R.id.passwordField).setText(password)
    }

    @Test
    fun emptyFieldsShowTheirErrors() {
        val activity = credentials()
        // The email check comes before the password check: with both fields empty only the email
        // alert appears. It must be dismissed with ok() before the next click, so the next
        // waitForAlert sees a new alert.
        activity.button("Log In").performClick()
        waitForAlert("You have not entered an email address!").ok()
        activity.enter("someone@example.com", "")
        activity.button("Log In").performClick()
        waitForAlert("You have not entered a password!")
    }

    @Test
    fun wrongPasswordShowsTheRefusalAndStoresNothing() {
        // The user's password is "right" and the login uses "nope"; the refusal must leave no
        // credentials stored.
        server.addUser("wrong@example.com", "right", "/users/wrong")
        val activity = credentials()
        activity.enter("wrong@example.com", "nope")
        activity.button("Log In").performClick()
        waitForAlert("Your email address or password is incorrect.")
        assertNull(Rockstar.getCredentials(activity))
    }

    @Test
    fun rightPasswordStoresTheCredentialsAndOpensWebContainer() {
        // screenshotPrevention set on the server side must come back in the stored credential as
        // enableScreenshotPrevention. The stored cookie must equal the one handed to WebContainer
        // as an extra.
        server.addUser("right@example.com", "secret", "/users/right", screenshotPrevention = true)
        val activity = credentials()
        activity.enter("right@example.com", "secret")
        activity.button("Log In").performClick()
        val started = activity.waitForStartedActivity()
        val stored = Rockstar.getCredentials(activity)!!
        assertEquals(WebContainer::class.java.name, started.component?.className)
        assertTrue(stored.cookie.startsWith("rockstar_st="))
        assertEquals("/users/right", stored.loggedInLocation)
        assertTrue(stored.enableScreenshotPrevention)
        assertEquals(stored.cookie, started.getStringExtra("com.obsator.EXTRA_ROCKSTAR_ST"))
        assertEquals("/users/right", started.getStringExtra("com.obsator.EXTRA_LOGGED_IN_LOCATION"))
    }

    @Test
    fun keyboardDoneLogsIn() {
        server.addUser("done@example.com", "secret", "/users/done")
        val activity = credentials()
        activity.enter("done@example.com", "secret")
        // IME_ACTION_DONE on the password field takes the same path as the Log In button.
        activity.findViewById<EditText>(R.id.passwordField).onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(WebContainer::class.java.name, activity.waitForStartedActivity().component?.className)
    }

    @Test
    fun forgotPasswordIsRecordedAfterTheConfirmation() {
        server.addUser("forgot@example.com", "secret", "/users/forgot")
        val activity = credentials()
        // Forgot Password also needs an email first. After the confirmation is accepted, the
        // server records a reset for that address.
        activity.button("Forgot Password").performClick()
        waitForAlert("You have not entered an email address!").ok()
        activity.enter("forgot@example.com", "")
        activity.button("Forgot Password").performClick()
        waitForAlert("Are you sure you want to reset your password?").ok()
        waitForAlert("We have sent you an email with instructions on resetting your password.")
        assertTrue(server.passwordResets.contains("forgot@example.com"))
    }

    /**
     * Activation links point at the product host's _infra page; their query carries email, id and
     * application.
     */
    private fun activationLink(query: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost:18443/_infra/rockstar_activate.html?$query"))

    @Test
    fun activationLinkActivatesTheUser() {
        server.addUser("new@example.com", "secret", "/users/new", active = false)
        server.addPendingActivation("new@example.com", "A1", "rockstar")
        // Started from the link, the activity activates the account without a click. After success
        // the username field holds the link's email.
        val activity = credentials(activationLink("email=new@example.com&id=A1&application=rockstar"))
        waitForAlert("Congratulations, your account has been activated.").ok()
        assertTrue(server.users["new@example.com"]!!.active)
        assertEquals("new@example.com", activity.findViewById<EditText>(R.id.usernameField).text.toString())
    }

    @Test
    fun activationLinkErrors() {
        server.addUser("late@example.com", "secret", "/users/late", active = false)
        server.addPendingActivation("late@example.com", "B2", "rockstar")
        // A wrong id is refused by the server, and the user stays inactive.
        credentials(activationLink("email=late@example.com&id=WRONG&application=rockstar"))
        waitForAlert("Unable to confirm your registration.")
        assertFalse(server.users["late@example.com"]!!.active)

        // Counts the requests so far: a link without the application parameter must be rejected on
        // the device, with no request reaching the server.
        val posted = server.requests.size
        credentials(activationLink("email=late@example.com&id=B2"))
        waitForAlert("Missing information to confirm your registration.")
        assertEquals(posted, server.requests.size)
    }

    @Test
    fun sixLogoClicksSendTheEnvironmentLog() {
        val activity = credentials()
        // The first ImageView in the window is taken as the logo.
        val logo = activity.views().filterIsInstance<ImageView>().first()
        val sent = server.diagnostics.size
        // Two log entries of 200,000 characters each make the log large. The check below compares
        // only last lines, so it holds whether the report carries the whole log or only its newest
        // part.
        repeat(2) { EnvironmentLog.log("日".repeat(200_000), null) }
        // After three clicks a toast counts down the three remaining; the sixth click sends the
        // report with the reason shown below.
        repeat(3) { logo.performClick() }
        assertEquals("Click three more times to submit user diagnostics", ShadowToast.getTextOfLatestToast())
        repeat(3) { logo.performClick() }
        waitForAlert("Successfully submitted debug log")
        val report = server.diagnostics[sent]
        assertEquals("Clicked the logo on our splashscreen", report["reason"])
        assertEquals(EnvironmentLog.get().lines().last(), report["application_environment_log"]!!.lines().last())
        // After a report the click count starts over: two more clicks show no toast, and the third
        // shows the countdown again.
        val toasts = ShadowToast.shownToastCount()
        repeat(2) { logo.performClick() }
        assertEquals(toasts, ShadowToast.shownToastCount())
        logo.performClick()
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
    }

    @Test
    fun registerButtonOpensRegistrationAndTheLoginPageReturnsToCredentials() {
        val activity = credentials()
        // The register button must be visible; the intent it starts is used to build Registration
        // here.
        val register = activity.findViewById<Button>(R.id.register_button)
        assertEquals(View.VISIBLE, register.visibility)
        register.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        val registration = Robolectric.buildActivity(Registration::class.java, intent).setup().get()
        val webView = registration.findViewById<WebView>(R.id.registrationContainer)
        // Registration loads the product host's register page with an empty username_prefix.
        assertEquals("https://localhost:18443/public/register?username_prefix=", shadowOf(webView).lastLoadedUrl)

        // A hand-built main-frame GET for the login path. Its URL has an explicit port, so
        // RockstarWebViewClient compares "localhost:18443" with Rockstar.productUrl; on a match it
        // starts loginActivity and finishes Registration.
        val login = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://localhost:18443" + RockstarWebViewClient.LOGIN_PAGE_PATH)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // true means the WebView does not load the login page itself.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, login))
        assertEquals(Credentials::class.java.name, shadowOf(registration).nextStartedActivity.component?.className)
    }

    @Test
    fun serverDownShowsTheRequestError() {
        server.addUser("down@example.com", "secret", "/users/down")
        val activity = credentials()
        // Stops the shared server so the login request fails. finally restarts it, since later
        // tests in this JVM use the same server.
        server.stop()
        try {
            activity.enter("down@example.com", "secret")
            activity.button("Log In").performClick()
            // Waits up to 30 seconds, longer than the default 20, because the request is attempted
            // three times before the alert appears.
            waitFor("the error alert", 30000) { TestSupport.latestAlert()?.message()?.contains("Called From") == true }
            val message = TestSupport.latestAlert()!!.message()
            assertTrue(message, message.contains("- Called From: Credentials"))
            assertTrue(message, message.contains("Attempted this request 3 times"))
            // The Android version 15 and application version 3.9 are the values this test runtime
            // reports.
            assertTrue(message, message.contains("- Android Version: 15\n- Application Version: 3.9"))
            assertTrue(message, message.contains("using native method: false"))
        } finally {
            server.start()
        }
    }
}
