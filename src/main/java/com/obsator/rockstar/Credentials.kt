/*
 * A login activity that fills its fields from stored credentials, handles an account activation
 * link and checks the entered credentials before opening the web container. The views and
 * listeners are wired only inside the Rockstar.setNotificationToken callback. Network calls go
 * through Rockstar.postData, whose callbacks dismiss the progress dialog and then switch to the UI
 * thread for alerts. A click counter on the logo is reset by a delayed runnable on the main
 * looper, and enough quick clicks send the environment log as diagnostics.
 */
package com.obsator.rockstar

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.HashMap

class Credentials : AppCompatActivity() {
    private var logoClickedCounter = 0
    private val logoClickedHandler = Handler(Looper.getMainLooper())
    // Shared so that each click cancels the previously scheduled reset
    private val logoClickedResetRunnable = Runnable {
        logoClickedCounter = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window contents, including the password field, out of screenshots
        // and non-secure displays.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
        )
        Rockstar.setProductUrl(this)
        Rockstar.hideTitleBar(this)
        setContentView(R.layout.activity_credentials)
        Rockstar.setNotificationToken() {
            val username = findViewById<EditText>(R.id.usernameField)
            val password = findViewById<EditText>(R.id.passwordField)
            val registerButton = findViewById<Button>(R.id.register_button)

            // The register button is made visible only when the registration_url resource is
            // non-empty.
            if (getString(R.string.registration_url) != "") {
                registerButton.visibility = View.VISIBLE
            }

            // Pressing Done in the password field submits the login; returning false leaves the
            // editor's default action handling in place.
            password.setOnEditorActionListener(TextView.OnEditorActionListener{ _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    testEnteredCredentials()
                }
                false
            })

            // Prefills both fields when credentials are stored; with none, the fields stay as laid
            // out.
            val credential = Rockstar.getCredentials(this)
            if (credential != null) {
                username.setText(credential.username)
                password.setText(credential.password)
            }

            // Get action and data
            val action = intent.action
            val data: Uri? = intent.data

            // An activation link is recognised only by its path; any other data URI is ignored.
            if (action != null && data != null) {
                if (data.path != null && data.path == "/_infra/rockstar_activate.html") {
                    activateUser(data)
                }
            }
        }

    }

    /**
     * Needs email, id and application in the link query, else it shows an error without contacting
     * the server. getQueryParameter decodes a plus as a space, so spaces in the email are turned
     * back, e.g. 'user tag' becomes 'user+tag'. On success, the alert's callback puts the email in
     * the username field and focuses the password field.
     */
    private fun activateUser(appLinkData: Uri) {
        val email = appLinkData.getQueryParameter("email")?.replace(" ", "+") // Email address to activate
        val activationId = appLinkData.getQueryParameter("id") // Activation id to activate
        val application = appLinkData.getQueryParameter("application") // Application they are logging in into
        if (email != null && activationId != null && application != null) {
            val progressDialog = Rockstar.showProgressBar("Confirming", this)
            val jsonData: HashMap<String, String> = HashMap()
            jsonData["email_address"] = email
            jsonData["activation_id"] = activationId
            jsonData["application"] = application
            jsonData["mobile_number"] = ""
            // The result callback dismisses the dialog first, then moves to the UI thread to show
            // the outcome.
            Rockstar.postData("/public/rockstar/activate_user_login", jsonData, this, null) { success ->
                progressDialog.dismiss()
                this.runOnUiThread {
                    if (success) {
                        Rockstar.showAlert("Success", "Congratulations, your account has been activated.", this) {
                            val username = findViewById<EditText>(R.id.usernameField)
                            username.setText(email)
                            val password = findViewById<EditText>(R.id.passwordField)
                            password.requestFocus()
                        }
                    }
                    else {
                        Rockstar.showErrorAlert("Unable to confirm your registration.", this)
                    }
                }
            }
        }
        else {
            Rockstar.showErrorAlert("Missing information to confirm your registration.", this)
        }
    }

    /**
     * The counter starts at 0 and each click not reaching 5 adds one. The third click in a row
     * sees 2 and shows the hint, and the sixth sees 5 and sends the log instead of incrementing.
     */
    fun logoImageClicked(view: View) {
        // Allows user to send diagnostics if image is clicked X number of times
        logoClickedHandler.removeCallbacks(logoClickedResetRunnable)
        // Each click restarts a 3 second window; a pause longer than that lets the runnable zero
        // the counter.
        logoClickedHandler.postDelayed(logoClickedResetRunnable, 3000)

        // After this third click, clicks four to six complete the sequence, matching the toast's
        // 'three more times'.
        if (logoClickedCounter == 2) {
            Toast.makeText(this, "Click three more times to submit user diagnostics", Toast.LENGTH_SHORT).show()
        }
        // Cancels the pending reset and zeroes the counter, so the next report takes six clicks too.
        if (logoClickedCounter == 5) {
            logoClickedHandler.removeCallbacks(logoClickedResetRunnable)
            logoClickedCounter = 0

            val jsonData = HashMap<String, String>()
            jsonData["application_environment_log"] = EnvironmentLog.get()
            jsonData["type"] = "MobileApp Log"
            jsonData["reason"] = "Clicked the logo on our splashscreen"

            val progressDialog = Rockstar.showProgressBar("Sending", this)
            Rockstar.postData("/public/rockstar/send_user_diagnostics", jsonData, this, 1) { sent ->
                progressDialog.dismiss()
                this.runOnUiThread {
                    if (sent) Rockstar.showAlert("Success", "Successfully submitted debug log", this)
                    else Rockstar.showErrorAlert("Unable to submit the debug log.", this)
                }
            }
            // Returning skips the increment, so the counter stays at 0.
            return
        }
        logoClickedCounter++
    }

    /**
     * Requires a non-empty username and posts it only after the user confirms. When
     * username_prefix is set, the prefix and two underscores go in front, e.g. 'p' and 'name' give
     * 'p__name'.
     */
    fun forgotPasswordButtonClicked(view: View) {
        val usernameUI = findViewById<EditText>(R.id.usernameField)
        var username = usernameUI.text.toString()
        if (username == "") {
            Rockstar.showErrorAlert("You have not entered an email address!", this)
            return
        }

        val prefix = getString(R.string.username_prefix)
        if (prefix != "") {
            username = prefix+"__"+username
        }

        Rockstar.showConfirm("Are You Sure?", "Are you sure you want to reset your password?", this) {
            val progressDialog = Rockstar.showProgressBar("Sending", this)
            val jsonData: HashMap<String, String> = HashMap()
            jsonData["username"] = username
            // The success flag is ignored, so the same 'sent' alert appears whatever the server
            // replies.
            Rockstar.postData("/public/dostartforgotpassword", jsonData, this, null) { _ ->
                progressDialog.dismiss()
                this.runOnUiThread {
                    Rockstar.showAlert("Password Reset Sent", "We have sent you an email with instructions on resetting your password.", this)
                }
            }
        }
    }

    fun registerButtonClicked(view: View) {
        val intent = Intent(this, Registration::class.java)
        startActivity(intent)
    }

    fun loginButtonClicked(view: View) {
        testEnteredCredentials()
    }

    /**
     * Checks that both fields are non-empty, then asks Rockstar.areCredentialsValid. On success
     * the returned credential is stored, and the web container starts only if storing succeeds,
     * with its cookie, logged-in location and a flag marking the connection valid. On failure the
     * returned message is shown as an error.
     */
    private fun testEnteredCredentials() {
        val usernameUI = findViewById<EditText>(R.id.usernameField)
        val passwordUI = findViewById<EditText>(R.id.passwordField)
        val username = usernameUI.text.toString()
        val password = passwordUI.text.toString()
        if (username == "") {
            Rockstar.showErrorAlert("You have not entered an email address!", this)
            return
        }
        if (password == "") {
            Rockstar.showErrorAlert("You have not entered a password!", this)
            return
        }

        Rockstar.areCredentialsValid(username, password, this, true,
                {
                    // When setCredentials returns false, no activity starts and no message is
                    // shown.
                    if (Rockstar.setCredentials(it, this)) {
                        val intent = Intent(this, WebContainer::class.java)
                        intent.putExtra("com.obsator.EXTRA_ROCKSTAR_ST", it.cookie)
                        intent.putExtra("com.obsator.EXTRA_LOGGED_IN_LOCATION", it.loggedInLocation)
                        intent.putExtra("com.obsator.EXTRA_NETWORK_CONNECTION_VALID", true)
                        startActivity(intent)
                    }
                },
                {
                    Rockstar.showErrorAlert(it, this)
                }
        )
    }

}
