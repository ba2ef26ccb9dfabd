/*
 * Signs a user in against the configured server and stores the resulting session in the ixvelin
 * preferences. onCreate first sends the user to setup when no server_url is stored, then binds the
 * views and lists users already known to the local OfflineStore. Tapping a listed user fills in
 * the username field. doLogin runs the network call on a background thread and writes the tokens,
 * device token, tenant slug, role, local user row and active_user. It then hops back to the UI
 * thread to open PIN setup or the main screen, or to show an error.
 */
package com.ixvelin.maintenance

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class LoginActivity : AppCompatActivity() {

    private lateinit var usernameInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var loginBtn: Button
    private lateinit var errorText: TextView
    private lateinit var progress: ProgressBar
    private lateinit var existingUsersTitle: TextView
    private lateinit var existingUsersLayout: LinearLayout
    private lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = getSharedPreferences("ixvelin", MODE_PRIVATE)

        // Without a server URL no login is possible, so the screen finishes before any layout or
        // field is initialised.
        val url = prefs.getString("server_url", "") ?: ""
        if (url.isEmpty()) {
            startActivity(Intent(this, SetupActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_login)

        usernameInput = findViewById(R.id.loginUsername)
        passwordInput = findViewById(R.id.loginPassword)
        loginBtn = findViewById(R.id.loginBtn)
        errorText = findViewById(R.id.loginError)
        progress = findViewById(R.id.loginProgress)
        existingUsersTitle = findViewById(R.id.existingUsersTitle)
        existingUsersLayout = findViewById(R.id.existingUsers)

        loginBtn.setOnClickListener { doLogin() }

        showExistingUsers()
    }

    private fun showExistingUsers() {
        try {
            // Any failure while reading the local users is swallowed. The title and list then keep
            // whatever visibility the layout gives them.
            val db = OfflineStore(this).readable
            val cursor = db.rawQuery(
                "SELECT username, display_name FROM users", null
            )
            val users = mutableListOf<Pair<String, String>>()
            cursor.use {
                while (it.moveToNext()) {
                    val username = it.getString(0)
                    // A null display name falls back to the username, so every row shows "name
                    // (username)".
                    val displayName = it.getString(1) ?: username
                    users.add(Pair(username, displayName))
                }
            }
            if (users.isNotEmpty()) {
                existingUsersTitle.visibility = LinearLayout.VISIBLE
                existingUsersLayout.removeAllViews()
                for ((username, displayName) in users) {
                    val tv = TextView(this)
                    tv.text = "$displayName ($username)"
                    tv.textSize = 15f
                    tv.setTextColor(Color.parseColor("#16a34a"))
                    tv.typeface = Typeface.DEFAULT_BOLD
                    tv.setPadding(16, 12, 16, 12)
                    // The click only fills the username. The password still has to be typed.
                    tv.setOnClickListener {
                        usernameInput.setText(username)
                        usernameInput.requestFocus()
                    }
                    existingUsersLayout.addView(tv)
                }
            }
        } catch (_: Exception) {}
    }

    private fun doLogin() {
        val username = usernameInput.text.toString().trim()
        val password = passwordInput.text.toString()

        // The username is trimmed but the password is taken exactly as entered, so a password of
        // only spaces counts as non-empty.
        if (username.isEmpty() || password.isEmpty()) {
            errorText.text = getString(R.string.login_error_empty)
            errorText.visibility = LinearLayout.VISIBLE
            return
        }

        // The button is disabled while the request runs, which blocks a second concurrent login.
        // It is re-enabled only on the failure path.
        loginBtn.isEnabled = false
        progress.visibility = LinearLayout.VISIBLE
        errorText.visibility = LinearLayout.GONE

        val url = prefs.getString("server_url", "") ?: ""
        val apiKey = prefs.getString("api_key", "") ?: ""

        // Inside this lambda, `this` is still the activity, so OfflineStore and getString receive
        // the activity context from the worker thread.
        Thread {
            var success = false
            var errorMsg: String? = null

            try {
                val client = ApiClient(url, apiKey)
                val json = client.loginJwt(
                    username,
                    password,
                    prefs.getString("tenant_slug", "") ?: ""
                )
                // A response without access_token counts as a failure, even without an exception,
                // and its error field becomes the message.
                if (json.has("access_token")) {
                    ApiClient.saveJwtTokens(
                        prefs,
                        json.getString("access_token"),
                        json.optString("refresh_token", ""),
                        json.optJSONObject("tenant")?.optString("slug", "") ?: ""
                    )
                    // Save device_token if returned
                    val deviceToken = json.optString("device_token", "")
                    // optString returns the text "null" for a JSON null, so that text is treated
                    // like a missing device token and clears any stored one.
                    if (deviceToken.isNotEmpty() && deviceToken != "null") {
                        prefs.edit().putString("device_token", deviceToken).apply()
                    } else {
                        prefs.edit().remove("device_token").apply()
                    }
                    val tenant = json.optJSONObject("tenant")
                    val tenantSlug = tenant?.optString("slug", "") ?: ""
                    val userRole = tenant?.optString("role", "") ?: ""
                    Log.d("IxveLin", "Login response tenant=$tenant")
                    Log.d("IxveLin", "Saving user_role=$userRole, tenant_slug=$tenantSlug")
                    // commit writes synchronously on this worker thread, so the slug and role are
                    // stored before the UI thread starts the next screen.
                    prefs.edit()
                        .putString("tenant_slug", tenantSlug)
                        .putString("user_role", userRole)
                        .commit()

                    // A failure to cache the user locally is ignored and does not stop the login.
                    // The id defaults to 0 when the user object or its id is missing.
                    try {
                        val store = OfflineStore(this)
                        val user = json.optJSONObject("user")
                        store.saveUser(
                            user?.optInt("id", 0) ?: 0,
                            username,
                            user?.optString("display_name", username) ?: username
                        )
                    } catch (_: Exception) {}

                    // Marks the signed-in user and resets the PIN failure counter for a fresh
                    // login.
                    prefs.edit().putString("active_user", username).remove("pin_failed_attempts").apply()
                    success = true
                } else {
                    errorMsg = json.optString("error", getString(R.string.login_error_empty))
                }
            } catch (e: DeviceBlockedException) {
                // A blocked device is handled by its own UI path, and the return skips the shared
                // result block below.
                runOnUiThread { handleDeviceBlocked() }
                return@Thread
            } catch (e: Exception) {
                errorMsg = getString(R.string.login_error_connection, e.message ?: "")
            }

            runOnUiThread {
                if (success) {
                    // Check if user has a PIN set
                    try {
                        val store = OfflineStore(this)
                        val user = store.getUserByUsername(username)
                        // A missing user row or a null pinHash both route to PIN setup. A read
                        // error routes straight to the main screen instead.
                        if (user?.pinHash == null) {
                            startActivity(Intent(this, PinSetupActivity::class.java))
                        } else {
                            startActivity(Intent(this, MainActivity::class.java))
                        }
                    } catch (_: Exception) {
                        startActivity(Intent(this, MainActivity::class.java))
                    }
                    finish()
                } else {
                    // The fixed German text is only the fallback when no message was set.
                    errorText.text = errorMsg ?: "Login fehlgeschlagen"
                    errorText.visibility = LinearLayout.VISIBLE
                    loginBtn.isEnabled = true
                    progress.visibility = LinearLayout.GONE
                }
            }
        }.start()
    }
}
