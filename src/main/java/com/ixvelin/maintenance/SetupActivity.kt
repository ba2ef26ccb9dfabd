/*
 * Lets the user set a server URL and API key, either by scanning a QR code or by typing them in.
 * It checks the connection against the server's status endpoint on a background thread. Only
 * settings that pass the check are stored in shared preferences, and only then can the user
 * continue to login. On start, a saved server is filled into the fields, Continue is shown at
 * once, and a background recheck then updates the status. The language and theme buttons store the
 * choice, apply it through AppCompatDelegate and dim the buttons that are not selected.
 */
package com.ixvelin.maintenance

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import org.json.JSONObject

class SetupActivity : AppCompatActivity() {

    private lateinit var statusText: TextView
    private lateinit var continueBtn: Button
    private lateinit var manualSection: LinearLayout
    private lateinit var serverInput: EditText
    private lateinit var apiKeyInput: EditText
    private lateinit var prefs: SharedPreferences
    // Raised by each save, so a startup check that ends later leaves the newer result alone
    private var connectionTests = 0

    /**
     * Created as a field initializer because result launchers must be registered before the
     * activity reaches STARTED. A cancelled scan, or a result without the extra, is ignored
     * without any message.
     */
    private val qrLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val raw = result.data?.getStringExtra(QrScanActivity.EXTRA_QR_RESULT) ?: return@registerForActivityResult
            handleQrResult(raw)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)

        // This private preferences file holds server_url, api_key, tenant_slug, app_language,
        // app_theme and last_crash, all of which are read or written in this class.
        prefs = getSharedPreferences("ixvelin", MODE_PRIVATE)
        statusText = findViewById(R.id.setupStatus)
        continueBtn = findViewById(R.id.setupContinueBtn)
        manualSection = findViewById(R.id.setupManualSection)
        serverInput = findViewById(R.id.setupServerInput)
        apiKeyInput = findViewById(R.id.setupApiKeyInput)

        // QR scan
        findViewById<Button>(R.id.setupQrBtn).setOnClickListener {
            // If the launch throws, for example when the scan activity cannot be started, the
            // error is shown in the status text instead of crashing.
            try {
                qrLauncher.launch(Intent(this, QrScanActivity::class.java))
            } catch (e: Exception) {
                statusText.text = "QR-Fehler: ${e.message}"
                statusText.visibility = View.VISIBLE
            }
        }

        // Manual toggle
        findViewById<TextView>(R.id.setupManualToggle).setOnClickListener {
            manualSection.visibility =
                if (manualSection.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        // Manual save
        findViewById<Button>(R.id.setupManualSaveBtn).setOnClickListener {
            // Both fields are trimmed and only the server is required, so an empty key is saved as
            // is. The tenant is passed as empty, so a stored tenant_slug is left unchanged.
            val server = serverInput.text.toString().trim()
            val key    = apiKeyInput.text.toString().trim()
            if (server.isEmpty()) {
                statusText.text = "Server-URL erforderlich"
                statusText.visibility = View.VISIBLE
                return@setOnClickListener
            }
            saveAndTest(server, key, "")
        }

        // Continue (shown after successful test)
        continueBtn.setOnClickListener {
            // Calling finish removes setup from the back stack, so Back from login does not return
            // here.
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }

        // Language buttons
        val btnDe = findViewById<View>(R.id.setupLangDe)
        val btnEn = findViewById<View>(R.id.setupLangEn)
        updateLangButtons(btnDe, btnEn)
        btnDe.setOnClickListener { setAppLanguage("de"); updateLangButtons(btnDe, btnEn) }
        btnEn.setOnClickListener { setAppLanguage("en"); updateLangButtons(btnDe, btnEn) }

        // Theme buttons
        val btnThemeAuto  = findViewById<View>(R.id.setupThemeAuto)
        val btnThemeLight = findViewById<View>(R.id.setupThemeLight)
        val btnThemeDark  = findViewById<View>(R.id.setupThemeDark)
        updateThemeButtons(btnThemeAuto, btnThemeLight, btnThemeDark)
        btnThemeAuto.setOnClickListener  { setAppTheme("auto");  updateThemeButtons(btnThemeAuto, btnThemeLight, btnThemeDark) }
        btnThemeLight.setOnClickListener { setAppTheme("light"); updateThemeButtons(btnThemeAuto, btnThemeLight, btnThemeDark) }
        btnThemeDark.setOnClickListener  { setAppTheme("dark");  updateThemeButtons(btnThemeAuto, btnThemeLight, btnThemeDark) }

        // On start: check existing config
        val savedServer = prefs.getString("server_url", "") ?: ""
        val savedKey = prefs.getString("api_key", "") ?: ""
        // Continue is enabled before any check runs, so a user with a saved configuration can go
        // on even while offline. testConnection hides it again only if the server answers with
        // something other than "ok".
        if (savedServer.isNotEmpty()) {
            serverInput.setText(savedServer)
            apiKeyInput.setText(savedKey)
            continueBtn.visibility = View.VISIBLE
            continueBtn.isEnabled = true
            statusText.text = "Verbunden: $savedServer"
            statusText.visibility = View.VISIBLE
            // The saved URL is already normalized, because saveAndTest stores the built url and
            // not the raw input.
            testConnection(savedServer, savedKey)
        }

        // Clear crash marker from previous session
        prefs.edit().remove("last_crash").apply()
    }

    /**
     * A code counts only if it is JSON whose "type" is "ixvelin". A missing "type" reads as an
     * empty string, so it fails that test. If "server" is empty, the method returns without any
     * message. Text that is not JSON falls into the catch block, where anything starting with
     * "http" is used as a bare server URL with no key.
     */
    private fun handleQrResult(raw: String) {
        try {
            val json = JSONObject(raw)
            if (json.optString("type") != "ixvelin") {
                statusText.text = "Ungültiger QR-Code (Typ: ${json.optString("type", "unbekannt")})"
                statusText.visibility = View.VISIBLE
                return
            }
            val server = json.optString("server", "")
            val key    = json.optString("api_key", "")
            val tenant = json.optString("tenant", "")
            if (server.isEmpty()) return

            serverInput.setText(server)
            apiKeyInput.setText(key)
            Toast.makeText(this, "QR importiert", Toast.LENGTH_SHORT).show()
            saveAndTest(server, key, tenant)
        } catch (e: Exception) {
            // Fallback: treat as plain server URL
            if (raw.startsWith("http")) {
                serverInput.setText(raw)
                saveAndTest(raw, "", "")
            } else {
                statusText.text = "QR-Fehler: ${e.message}"
                statusText.visibility = View.VISIBLE
            }
        }
    }

    private fun saveAndTest(server: String, key: String, tenant: String) {
        val url = server.trim().let { if (!it.startsWith("http")) "https://$it" else it }.trimEnd('/')
        statusText.text = "Verbinde..."
        statusText.visibility = View.VISIBLE
        continueBtn.visibility = View.GONE
        // Runs on the UI thread, as do the checks that read the counter, so incrementing here
        // makes any pending startup check drop its result.
        connectionTests++
        Thread {
            try {
                val api = ApiClient(url, key)
                val status = api.get("/api/v1/status")
                if (status.optString("status") == "ok") {
                    // Settings are persisted only when the status is "ok", so a failed attempt
                    // keeps the previous configuration. The tenant is written in a separate edit,
                    // and only when one came from a QR code.
                    prefs.edit().putString("server_url", url).putString("api_key", key).apply()
                    if (tenant.isNotEmpty()) prefs.edit().putString("tenant_slug", tenant).apply()
                    runOnUiThread {
                        statusText.text = "Verbunden: $url"
                        statusText.visibility = View.VISIBLE
                        continueBtn.visibility = View.VISIBLE
                        continueBtn.isEnabled = true
                        Toast.makeText(this, "Verbindung OK", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    runOnUiThread {
                        statusText.text = "Server antwortet nicht korrekt"
                        statusText.visibility = View.VISIBLE
                        continueBtn.visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    statusText.text = "Verbindungsfehler: ${e.message}"
                    statusText.visibility = View.VISIBLE
                    continueBtn.visibility = View.GONE
                }
            }
        }.start()
    }

    private fun testConnection(server: String, key: String) {
        // Records the counter's value when the check starts. Both UI callbacks compare it again on
        // the main thread, where the counter changes.
        val test = connectionTests
        Thread {
            try {
                val api = ApiClient(server, key)
                val status = api.get("/api/v1/status")
                runOnUiThread {
                    // A save started after this check began has bumped the counter. Its result
                    // wins even if this request finishes later.
                    if (test != connectionTests) return@runOnUiThread
                    if (status.optString("status") == "ok") {
                        statusText.text = "Verbunden: $server"
                        continueBtn.visibility = View.VISIBLE
                    } else {
                        statusText.text = "Server antwortet nicht korrekt"
                        continueBtn.visibility = View.GONE
                    }
                    statusText.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                runOnUiThread {
                    if (test != connectionTests) return@runOnUiThread
                    // Unlike saveAndTest, a network failure here keeps Continue visible, because
                    // the saved configuration is still used.
                    statusText.text = "Offline – letzte Konfiguration geladen"
                    statusText.visibility = View.VISIBLE
                    continueBtn.visibility = View.VISIBLE
                }
            }
        }.start()
    }

    /**
     * The order of sources is: the locale set through AppCompat, then the stored preference, then
     * the device language mapped to "de" or "en". For example, a French device with nothing set
     * returns "en".
     */
    private fun currentLang(): String {
        val locales = AppCompatDelegate.getApplicationLocales()
        if (!locales.isEmpty) return locales[0]?.language ?: "de"
        val saved = prefs.getString("app_language", null)
        if (saved != null) return saved
        return if (java.util.Locale.getDefault().language == "de") "de" else "en"
    }

    private fun updateLangButtons(btnDe: View, btnEn: View) {
        val lang = currentLang()
        // The selected language is shown at full opacity and the other at half.
        btnDe.alpha = if (lang == "de") 1f else 0.5f
        btnEn.alpha = if (lang == "en") 1f else 0.5f
    }

    private fun setAppLanguage(lang: String) {
        // The tag is stored in preferences as well, so currentLang can still find it when
        // AppCompat reports no application locale.
        prefs.edit().putString("app_language", lang).apply()
        val appLocale = androidx.core.os.LocaleListCompat.forLanguageTags(lang)
        AppCompatDelegate.setApplicationLocales(appLocale)
    }

    private fun updateThemeButtons(btnAuto: View, btnLight: View, btnDark: View) {
        // Uses "auto" when no theme has been stored, which matches the follow-system fallback in
        // setAppTheme.
        val current = prefs.getString("app_theme", "auto") ?: "auto"
        btnAuto.alpha  = if (current == "auto")  1f else 0.5f
        btnLight.alpha = if (current == "light") 1f else 0.5f
        btnDark.alpha  = if (current == "dark")  1f else 0.5f
    }

    private fun setAppTheme(theme: String) {
        prefs.edit().putString("app_theme", theme).apply()
        // Any value other than "light" or "dark", including "auto", maps to following the system
        // setting.
        AppCompatDelegate.setDefaultNightMode(when (theme) {
            "light" -> AppCompatDelegate.MODE_NIGHT_NO
            "dark"  -> AppCompatDelegate.MODE_NIGHT_YES
            else    -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        })
    }
}
