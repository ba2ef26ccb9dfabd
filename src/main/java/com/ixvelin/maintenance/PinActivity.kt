/*
 * Lets the user stored under "active_user" in the "ixvelin" preferences into MainActivity, either
 * through a weak-biometric prompt shown in onCreate or by typing a four-digit PIN on ten digit
 * buttons. Digits build up in enteredPin, and the fourth digit triggers checkPin, which hashes the
 * PIN through OfflineStore and compares it with the user's stored pinHash. Wrong PINs are counted
 * both in a field and in preferences. Reaching MAX_ATTEMPTS closes the store, deletes the
 * database, clears preferences and restarts at SetupActivity in a fresh task. If no user matches
 * the active username, LoginActivity opens instead.
 */
package com.ixvelin.maintenance

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat

class PinActivity : AppCompatActivity() {

    /**
     * Opened on the "ixvelin" file in onCreate and shares the "active_user" and
     * "pin_failed_attempts" keys with other screens.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var offlineStore: OfflineStore

    /**
     * Holds the digits typed so far, from 0 to 4 characters, and is cleared after each wrong PIN.
     */
    private var enteredPin = ""
    private var failedAttempts = 0
    /**
     * With 5, the first wrong PIN shows "(4)" and the fifth triggers the wipe instead of an error
     * message.
     */
    private val MAX_ATTEMPTS = 5

    private lateinit var pinDisplay: TextView
    private lateinit var userName: TextView
    private lateinit var errorText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin)

        prefs = getSharedPreferences("ixvelin", MODE_PRIVATE)
        offlineStore = OfflineStore(this)
        // Kept in prefs, so a restart or rotation does not reset the count towards the wipe
        failedAttempts = prefs.getInt("pin_failed_attempts", 0)

        pinDisplay = findViewById(R.id.pinDisplay)
        userName = findViewById(R.id.pinUserName)
        errorText = findViewById(R.id.pinError)

        // A missing key becomes an empty username; when no user is found, the early return skips
        // the keypad setup and the biometric prompt.
        val activeUsername = prefs.getString("active_user", "") ?: ""
        val user = offlineStore.getUserByUsername(activeUsername)
        if (user == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        userName.text = user.displayName

        val digitIds = listOf(
            R.id.pin0, R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4,
            R.id.pin5, R.id.pin6, R.id.pin7, R.id.pin8, R.id.pin9
        )
        // List order matches the digits, so index i is the digit sent; for example, button pin3
        // sends "3".
        digitIds.forEachIndexed { i, id ->
            findViewById<Button>(id).setOnClickListener { onDigit(i.toString()) }
        }
        findViewById<Button>(R.id.pinDelete).setOnClickListener { onDelete() }

        // Switching user leaves the stored failed-attempt count untouched.
        findViewById<TextView>(R.id.pinSwitchUser).setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }

        // Try biometric
        tryBiometric()
    }

    /**
     * Returns without prompting when no weak biometric is available, leaving PIN entry as the only
     * path; a biometric success opens MainActivity without removing pin_failed_attempts.
     */
    private fun tryBiometric() {
        val manager = BiometricManager.from(this)
        if (manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) != BiometricManager.BIOMETRIC_SUCCESS) return

        // Callbacks run on the main thread, so startActivity and finish are called from the UI
        // thread.
        val executor = ContextCompat.getMainExecutor(this)
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                startActivity(Intent(this@PinActivity, MainActivity::class.java))
                finish()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // Errors and the negative button leave the user on PIN entry
            }

            override fun onAuthenticationFailed() {
                // Retry silently
            }
        }

        val biometricPrompt = BiometricPrompt(this, executor, callback)
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.biometric_title))
            .setSubtitle(getString(R.string.biometric_subtitle))
            .setNegativeButtonText(getString(R.string.biometric_use_pin))
            .build()
        biometricPrompt.authenticate(promptInfo)
    }

    /**
     * Taps after four digits are ignored; the fourth digit runs checkPin at once, and checkPin
     * empties enteredPin on failure.
     */
    private fun onDigit(digit: String) {
        if (enteredPin.length >= 4) return
        enteredPin += digit
        updateDisplay()
        if (enteredPin.length == 4) {
            checkPin()
        }
    }

    /**
     * The error is hidden because the user has started correcting the entry.
     */
    private fun onDelete() {
        if (enteredPin.isNotEmpty()) {
            enteredPin = enteredPin.dropLast(1)
            updateDisplay()
            errorText.visibility = View.GONE
        }
    }

    /**
     * Always shows four symbols; for example, "12" becomes "●●○○".
     */
    private fun updateDisplay() {
        val filled = "●".repeat(enteredPin.length)
        val empty = "○".repeat(4 - enteredPin.length)
        pinDisplay.text = filled + empty
    }

    private fun checkPin() {
        val activeUsername = prefs.getString("active_user", "") ?: ""
        // The user is looked up again rather than kept from onCreate; if it is gone, enteredPin
        // stays at four digits and further digits are ignored until delete is pressed.
        val user = offlineStore.getUserByUsername(activeUsername) ?: return

        val hash = offlineStore.hashPin(enteredPin)
        if (hash == user.pinHash) {
            // Removing the counter makes the next session start from zero.
            prefs.edit().remove("pin_failed_attempts").apply()
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        } else {
            failedAttempts++
            prefs.edit().putInt("pin_failed_attempts", failedAttempts).commit()
            if (failedAttempts >= MAX_ATTEMPTS) {
                // Wipe everything
                offlineStore.close()
                deleteDatabase("ixvelin_secure.db")
                // Clearing preferences also drops active_user and the attempt counter.
                prefs.edit().clear().commit()
                val intent = Intent(this, SetupActivity::class.java)
                // CLEAR_TASK together with NEW_TASK removes every activity in the task, so back
                // cannot return here.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()
                return
            }
            // Shows the attempts left; for example, after the third failure it appends " (2)".
            errorText.text = getString(R.string.pin_wrong) + " (${MAX_ATTEMPTS - failedAttempts})"
            errorText.visibility = View.VISIBLE
            enteredPin = ""
            updateDisplay()
            // Shake animation
            pinDisplay.animate().translationX(20f).setDuration(50).withEndAction {
                pinDisplay.animate().translationX(-20f).setDuration(50).withEndAction {
                    pinDisplay.animate().translationX(0f).setDuration(50).start()
                }.start()
            }.start()
        }
    }
}
