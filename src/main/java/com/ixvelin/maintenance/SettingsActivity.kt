/*
 * Builds the whole settings screen in onCreate from the "ixvelin" shared preferences: the
 * signed-in user card, plus buttons for PIN change, user switch, logout, language, theme and
 * server management. Language and theme choices are stored in preferences and applied through
 * AppCompatDelegate, and local helpers dim the unselected buttons to half opacity. Switching user,
 * logging out and resetting the server each remove "active_user" and restart at a login or setup
 * screen with the task stack cleared. The server reset and provisioning buttons appear only for
 * the admin, manager and tenant_admin roles.
 */
package com.ixvelin.maintenance

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

class SettingsActivity : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        prefs = getSharedPreferences("ixvelin", Context.MODE_PRIVATE)

        findViewById<Button>(R.id.settingsBackBtn).setOnClickListener { finish() }

        // User section
        val userSection = findViewById<LinearLayout>(R.id.userSection)
        // Missing keys become empty strings, which keeps the user section hidden and leaves the
        // role suffix empty.
        val activeUser = prefs.getString("active_user", "") ?: ""
        val userRole = prefs.getString("user_role", "") ?: ""
        Log.d("IxveLin", "Settings: activeUser=$activeUser, userRole='$userRole'")
        // Falls back to the plain username when the lookup throws or finds no user.
        val displayName = try {
            val db = OfflineStore(this)
            db.getUserByUsername(activeUser)?.displayName ?: activeUser
        } catch (_: Exception) { activeUser }
        // Known role keys get fixed labels; any other non-empty role is shown as it is, so
        // "auditor" gives " (auditor)", and an empty role adds nothing.
        val roleSuffix = when (userRole) {
            "tenant_admin" -> " (Administrator)"
            "manager" -> " (Manager)"
            "techniker" -> " (Techniker)"
            "external_worker" -> " (Externer Mitarbeiter)"
            "external_company_admin" -> " (Firmenadmin)"
            else -> if (userRole.isNotEmpty()) " ($userRole)" else ""
        }
        if (activeUser.isNotEmpty()) {
            userSection.visibility = View.VISIBLE
            findViewById<TextView>(R.id.settingsUserName).text = displayName + roleSuffix
            findViewById<TextView>(R.id.settingsUsername).text = activeUser
        }

        // Change PIN
        findViewById<Button>(R.id.changePinBtn).setOnClickListener {
            val intent = Intent(this, PinSetupActivity::class.java)
            intent.putExtra("change_pin", true)
            startActivity(intent)
        }

        // Switch user
        findViewById<Button>(R.id.switchUserBtn).setOnClickListener {
            // Only the active user key is removed here; unlike logout, the local user row and the
            // JWT tokens are kept.
            prefs.edit().remove("active_user").apply()
            val intent = Intent(this, LoginActivity::class.java)
            // NEW_TASK with CLEAR_TASK drops every activity in the task, so Back cannot return to
            // settings.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }

        // Logout
        findViewById<Button>(R.id.logoutBtn).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Abmelden")
                .setMessage("Möchten Sie sich abmelden? Ihre lokalen Daten für diesen Benutzer werden gelöscht.")
                .setPositiveButton("OK") { _, _ ->
                    try {
                        // Deletes only this username's row; errors are swallowed so logout still
                        // finishes if the database cannot be opened.
                        val db = OfflineStore(this).writable
                        db.delete("users", "username = ?", arrayOf(activeUser))
                    } catch (_: Exception) { }
                    prefs.edit().remove("active_user").apply()
                    // The stored JWT tokens are cleared through ApiClient using the same
                    // preferences object.
                    ApiClient.clearJwtTokens(prefs)
                    startActivity(Intent(this, LoginActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    })
                    finish()
                }
                .setNegativeButton("Abbrechen", null)
                .show()
        }

        // Language
        val langDe = findViewById<Button>(R.id.settingsLangDe)
        val langEn = findViewById<Button>(R.id.settingsLangEn)

        // Locales set through AppCompatDelegate win, then the stored "app_language", then the
        // device default, where any language other than German maps to "en" (a French device gives
        // "en").
        fun currentLang(): String {
            val appLocales = AppCompatDelegate.getApplicationLocales()
            // A null first locale in a non-empty list also yields "de".
            return if (!appLocales.isEmpty) appLocales[0]?.language ?: "de"
            else prefs.getString("app_language", null) ?: if (Locale.getDefault().language == "de") "de" else "en"
        }

        fun updateLangButtons() {
            val lang = currentLang()
            // Exactly one of the two buttons stays fully opaque, for example "en" gives de 0.5 and
            // en 1.0.
            langDe.alpha = if (lang == "de") 1f else 0.5f
            langEn.alpha = if (lang == "en") 1f else 0.5f
        }

        fun setAppLanguage(lang: String) {
            // The stored value is what currentLang falls back to whenever the application locale
            // list is empty.
            prefs.edit().putString("app_language", lang).apply()
            val localeList = LocaleListCompat.forLanguageTags(lang)
            AppCompatDelegate.setApplicationLocales(localeList)
        }

        updateLangButtons()
        langDe.setOnClickListener { setAppLanguage("de"); updateLangButtons() }
        langEn.setOnClickListener { setAppLanguage("en"); updateLangButtons() }

        // Theme
        val themeAuto = findViewById<ImageButton>(R.id.settingsThemeAuto)
        val themeLight = findViewById<ImageButton>(R.id.settingsThemeLight)
        val themeDark = findViewById<ImageButton>(R.id.settingsThemeDark)

        fun currentTheme(): String {
            // An unset theme reads as "auto", so the auto button starts highlighted.
            return prefs.getString("app_theme", "auto") ?: "auto"
        }

        fun updateThemeButtons() {
            val theme = currentTheme()
            themeAuto.alpha = if (theme == "auto") 1f else 0.5f
            themeLight.alpha = if (theme == "light") 1f else 0.5f
            themeDark.alpha = if (theme == "dark") 1f else 0.5f
        }

        fun setAppTheme(theme: String) {
            prefs.edit().putString("app_theme", theme).apply()
            // Any value other than "light" or "dark" follows the system night mode.
            AppCompatDelegate.setDefaultNightMode(
                when (theme) {
                    "light" -> AppCompatDelegate.MODE_NIGHT_NO
                    "dark" -> AppCompatDelegate.MODE_NIGHT_YES
                    else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                }
            )
        }

        updateThemeButtons()
        themeAuto.setOnClickListener { setAppTheme("auto"); updateThemeButtons() }
        themeLight.setOnClickListener { setAppTheme("light"); updateThemeButtons() }
        themeDark.setOnClickListener { setAppTheme("dark"); updateThemeButtons() }

        // Server settings
        val serverUrl = prefs.getString("server_url", "---") ?: "---"
        findViewById<TextView>(R.id.settingsServerInfo).text = serverUrl

        val serverLocked = findViewById<TextView>(R.id.settingsServerLocked)
        val serverResetBtn = findViewById<Button>(R.id.settingsServerResetBtn)
        val provisionBtn = findViewById<Button>(R.id.settingsProvisionBtn)

        // Only these three role keys get server controls; every other role, including an empty
        // one, sees the locked notice instead.
        if (userRole in listOf("admin", "manager", "tenant_admin")) {
            serverLocked.visibility = View.GONE
            serverResetBtn.visibility = View.VISIBLE
            provisionBtn.visibility = View.VISIBLE

            serverResetBtn.setOnClickListener {
                AlertDialog.Builder(this)
                    .setTitle("Server zurücksetzen")
                    .setMessage("Alle Verbindungsdaten und lokalen Benutzer werden gelöscht. Diese Aktion kann nicht rückgängig gemacht werden.")
                    .setPositiveButton("Zurücksetzen") { _, _ ->
                        prefs.edit().remove("server_url").remove("api_key").remove("active_user").apply()
                        ApiClient.clearJwtTokens(prefs)
                        try {
                            val db = OfflineStore(this).writable
                            // Null selection arguments delete every row in the users table, not
                            // just the current user's.
                            db.delete("users", null, null)
                        } catch (_: Exception) { }
                        // The "ixvelin_secure.db" database file is deleted as well, and with the
                        // server URL gone the flow restarts at SetupActivity.
                        deleteDatabase("ixvelin_secure.db")
                        startActivity(Intent(this, SetupActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        })
                        finish()
                    }
                    .setNegativeButton("Abbrechen", null)
                    .show()
            }

            provisionBtn.setOnClickListener {
                startActivity(Intent(this, ProvisionActivity::class.java))
            }
        } else {
            serverLocked.visibility = View.VISIBLE
            serverResetBtn.visibility = View.GONE
            provisionBtn.visibility = View.GONE
        }
    }
}
