/*
 * Creates a four-digit PIN for the active user in two steps. The first entry must pass
 * OfflineStore.isPinValid, and the second must match it exactly before the hash is saved with
 * setUserPin and MainActivity opens. firstPin carries the first entry between the two steps; a
 * mismatch discards it and returns to step one. The "change_pin" extra only changes the starting
 * title, and the flow is otherwise identical.
 */
package com.ixvelin.maintenance

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class PinSetupActivity : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences
    private lateinit var offlineStore: OfflineStore

    private var enteredPin = ""
    /**
     * Null means the first step; non-null holds a PIN that passed the strength check and is
     * waiting for confirmation.
     */
    private var firstPin: String? = null // For confirmation

    private lateinit var pinDisplay: TextView
    private lateinit var titleText: TextView
    private lateinit var errorText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin_setup)

        prefs = getSharedPreferences("ixvelin", MODE_PRIVATE)
        offlineStore = OfflineStore(this)

        pinDisplay = findViewById(R.id.pinSetupDisplay)
        titleText = findViewById(R.id.pinSetupTitle)
        errorText = findViewById(R.id.pinSetupError)

        // Affects only the initial title text.
        val isChange = intent.getBooleanExtra("change_pin", false)
        titleText.text = getString(if (isChange) R.string.pin_change else R.string.pin_setup_title)

        val activeUsername = prefs.getString("active_user", "") ?: ""
        val user = offlineStore.getUserByUsername(activeUsername)
        // Falls back to the raw username when no stored user matches.
        findViewById<TextView>(R.id.pinSetupUser).text = user?.displayName ?: activeUsername

        val digitIds = listOf(
            R.id.pinSetup0, R.id.pinSetup1, R.id.pinSetup2, R.id.pinSetup3,
            R.id.pinSetup4, R.id.pinSetup5, R.id.pinSetup6, R.id.pinSetup7,
            R.id.pinSetup8, R.id.pinSetup9
        )
        digitIds.forEachIndexed { i, id ->
            findViewById<Button>(id).setOnClickListener { onDigit(i.toString()) }
        }
        findViewById<Button>(R.id.pinSetupDelete).setOnClickListener { onDelete() }
    }

    /**
     * The fourth digit runs processPin immediately; later taps are ignored until processPin or
     * delete shortens enteredPin.
     */
    private fun onDigit(digit: String) {
        if (enteredPin.length >= 4) return
        enteredPin += digit
        updateDisplay()
        if (enteredPin.length == 4) {
            processPin()
        }
    }

    private fun onDelete() {
        if (enteredPin.isNotEmpty()) {
            enteredPin = enteredPin.dropLast(1)
            updateDisplay()
            errorText.visibility = View.GONE
        }
    }

    private fun updateDisplay() {
        val filled = "●".repeat(enteredPin.length)
        val empty = "○".repeat(4 - enteredPin.length)
        pinDisplay.text = filled + empty
    }

    /**
     * Each branch that does not leave the screen resets enteredPin to empty, so the keypad accepts
     * input again.
     */
    private fun processPin() {
        if (firstPin == null) {
            // First entry — check PIN strength
            if (!OfflineStore.isPinValid(enteredPin)) {
                errorText.text = getString(R.string.pin_too_simple)
                errorText.visibility = View.VISIBLE
                enteredPin = ""
                updateDisplay()
                return
            }
            // Store first entry, ask for confirmation
            firstPin = enteredPin
            enteredPin = ""
            updateDisplay()
            titleText.text = getString(R.string.pin_confirm_title)
            errorText.visibility = View.GONE
        } else {
            // Confirmation entry
            if (enteredPin == firstPin) {
                // Save PIN
                val username = prefs.getString("active_user", "") ?: ""
                // Uses the same hashPin that PinActivity compares against, so the saved PIN is
                // accepted there.
                val hash = offlineStore.hashPin(enteredPin)
                // Saved under the active_user name, which is an empty string if that key is
                // missing.
                offlineStore.setUserPin(username, hash)
                Toast.makeText(this, getString(R.string.pin_saved), Toast.LENGTH_SHORT).show()
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            } else {
                errorText.text = getString(R.string.pin_mismatch)
                errorText.visibility = View.VISIBLE
                // Both entries are discarded and the strength check runs again; the title reverts
                // to the setup title even in change mode.
                firstPin = null
                enteredPin = ""
                updateDisplay()
                titleText.text = getString(R.string.pin_setup_title)
            }
        }
    }
}
