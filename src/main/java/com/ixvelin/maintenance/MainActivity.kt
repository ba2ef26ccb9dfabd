/*
 * MainActivity is the app's main screen, and it only builds that screen after a series of entry
 * checks pass. On creation it applies the saved theme and opens the offline store. It then sends
 * the user to setup, login or PIN setup if any is needed. Once through, it creates a SyncManager
 * and the ViewModels that share it, forwards SyncManager callbacks into CheckinViewModel on the UI
 * thread, and observes that ViewModel's LiveData to drive the check-in bar, offline indicator and
 * sync status bar. NFC tags reach the check-in ViewModel through foreground dispatch, and camera
 * or scanner results are handed to the visible ScanFragment. A timestamp saved in onPause and read
 * in onResume drives the PIN auto-lock.
 */
package com.ixvelin.maintenance

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixvelin.maintenance.ui.ScanFragment
import com.ixvelin.maintenance.viewmodel.AssetViewModel
import com.ixvelin.maintenance.viewmodel.CheckinViewModel
import com.ixvelin.maintenance.viewmodel.MaintenanceViewModel
import com.ixvelin.maintenance.viewmodel.ViewModelFactory

/**
 * Most fields are lateinit and set only if onCreate gets past every entry check; onResume and
 * onDestroy test syncManager.isInitialized to tell whether that happened.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "IxveLin"
        /**
         * 120,000 ms is two minutes, compared in onResume against the time since the last onPause.
         */
        private const val PIN_LOCK_TIMEOUT_MS = 120_000L
        // ScanFragment starts the scanner, camera and editor with these codes, matched in
        // onActivityResult; the three photo codes are forwarded to ScanFragment unchanged.
        const val REQUEST_QR_SCAN = 200
        const val REQUEST_PHOTO_CAPTURE = 201
        const val REQUEST_FINDING_PHOTO = 202
        const val REQUEST_FINDING_PHOTO_EDITED = 203
    }

    private lateinit var prefs: SharedPreferences
    private var nfcAdapter: NfcAdapter? = null
    /**
     * Readable from outside but assigned only in onCreate after the entry checks; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var viewModelFactory: ViewModelFactory
        private set
    private lateinit var syncManager: SyncManager

    // ViewModels
    private lateinit var checkinVm: CheckinViewModel
    private lateinit var assetVm: AssetViewModel
    private lateinit var maintenanceVm: MaintenanceViewModel

    // Offline store, created in onCreate
    private lateinit var offlineStore: OfflineStore

    // Views
    private lateinit var bottomNav: BottomNavigationView
    private lateinit var offlineIndicator: TextView
    private lateinit var checkinBar: LinearLayout
    private lateinit var checkinBuilding: TextView
    private lateinit var checkinUserInfo: TextView
    private lateinit var checkinTtl: TextView
    private lateinit var btnCheckout: Button
    private lateinit var syncStatusBar: LinearLayout
    private lateinit var syncProgressBar: ProgressBar
    private lateinit var syncDot: View
    private lateinit var syncStatusText: TextView
    private lateinit var syncPercentText: TextView
    /**
     * Runs the delayed hides posted by the syncState observer; the "syncing" branch clears them so
     * a timer from a previous run cannot hide the bar during a new sync.
     */
    private val syncHideHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = getSharedPreferences("ixvelin", MODE_PRIVATE)

        // Apply saved theme (default: auto/follow system)
        val savedTheme = prefs.getString("app_theme", "auto") ?: "auto"
        // Any stored value other than "light" or "dark" follows the system; this is applied before
        // the layout is inflated.
        AppCompatDelegate.setDefaultNightMode(when (savedTheme) {
            "light" -> AppCompatDelegate.MODE_NIGHT_NO
            "dark" -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        })

        // Initialize OfflineStore — if opening fails, delete the database and recreate it
        offlineStore = try {
            OfflineStore(this)
        } catch (e: Exception) {
            // Deleting discards all local data; if the second construction also throws, the
            // exception is not caught and leaves onCreate.
            deleteDatabase("ixvelin_secure.db")
            OfflineStore(this)
        }

        // Check if server is configured
        val serverUrl = prefs.getString("server_url", "") ?: ""
        // The checks run in order (server URL, active user, user present in the local store, PIN
        // hash set), and the first that fails starts its screen, finishes this activity and
        // returns before any view, ViewModel or SyncManager exists.
        if (serverUrl.isEmpty()) {
            startActivity(Intent(this, SetupActivity::class.java))
            finish()
            return
        }

        // Check if user is logged in
        val activeUser = prefs.getString("active_user", "") ?: ""
        if (activeUser.isEmpty()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        // Verify the user actually exists in local DB
        val user = offlineStore.getUserByUsername(activeUser)
        if (user == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        // Mandatory PIN setup
        if (user.pinHash == null) {
            startActivity(Intent(this, PinSetupActivity::class.java))
            finish()
            return
        }

        // bindViews must come after setContentView because findViewById only finds views in the
        // inflated layout.
        setContentView(R.layout.activity_main)
        bindViews()

        // Initialize SyncManager
        syncManager = SyncManager(this)

        // The factory receives the same store, preferences and SyncManager instances this activity
        // holds, so the ViewModels work on shared state.
        viewModelFactory = ViewModelFactory(offlineStore, prefs, syncManager)

        // Initialize ViewModels
        checkinVm = ViewModelProvider(this, viewModelFactory)[CheckinViewModel::class.java]
        assetVm = ViewModelProvider(this, viewModelFactory)[AssetViewModel::class.java]
        maintenanceVm = ViewModelProvider(this, viewModelFactory)[MaintenanceViewModel::class.java]

        // Wire sync callbacks
        syncManager.onSyncComplete = {
            runOnUiThread { checkinVm.updateOfflineStatus() }
        }
        // Each callback wraps its work in runOnUiThread because views and the ViewModel are
        // touched; on the main thread it simply runs at once.
        syncManager.onCheckinExpired = {
            runOnUiThread {
                checkinVm.onCheckinExpired()
                checkinBar.visibility = View.GONE
                Toast.makeText(this, getString(R.string.checkin_expired), Toast.LENGTH_LONG).show()
            }
        }
        // Unlike plain check-in expiry, this shows a non-cancelable dialog with the limit from
        // prefs (default 2 hours) and overwrites the indicator text; a later isOffline change
        // replaces that text with "OFFLINE" or hides it.
        syncManager.onOfflineExpired = {
            // Device has been offline longer than TTL
            runOnUiThread {
                checkinVm.onCheckinExpired()
                checkinBar.visibility = View.GONE
                val ttlHours = prefs.getInt("offline_ttl_hours", 2)
                AlertDialog.Builder(this)
                    .setTitle("Offline-Daten abgelaufen")
                    .setMessage("Die lokalen Daten sind abgelaufen (Limit: $ttlHours Stunden offline).\n\nBitte stellen Sie eine Internetverbindung her, damit die App aktuelle Daten synchronisieren kann.")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("OK", null)
                    .setCancelable(false)
                    .show()
                offlineIndicator.text = "OFFLINE — Daten abgelaufen. Internetverbindung erforderlich."
                offlineIndicator.visibility = View.VISIBLE
            }
        }
        syncManager.onCheckinTtlTick = { seconds ->
            runOnUiThread { checkinVm.updateTtl(seconds) }
        }
        syncManager.onSyncStarted = {
            runOnUiThread { checkinVm.onSyncStarted() }
        }
        syncManager.onSyncProgress = { step, percent ->
            runOnUiThread { checkinVm.onSyncProgress(step, percent) }
        }
        syncManager.onSyncFinished = { success ->
            runOnUiThread { checkinVm.onSyncFinished(success) }
        }

        // Start monitoring
        syncManager.startMonitoring()

        // Start checkin TTL monitoring
        syncManager.startTtlMonitoring()

        // Initial sync
        syncManager.syncNow()

        // Observe checkin state
        checkinVm.isCheckedIn.observe(this) { checked ->
            checkinBar.visibility = if (checked) View.VISIBLE else View.GONE
        }
        checkinVm.checkinBuilding.observe(this) { building ->
            checkinBuilding.text = building
        }
        checkinVm.checkinUserInfo.observe(this) { info ->
            checkinUserInfo.text = info
        }
        checkinVm.ttlSeconds.observe(this) { ttl ->
            updateTtlDisplay(ttl)
        }
        // Sets the plain "OFFLINE" text each time, replacing any expiry message written by
        // onOfflineExpired.
        checkinVm.isOffline.observe(this) { offline ->
            if (offline) {
                offlineIndicator.text = "OFFLINE"
                offlineIndicator.visibility = View.VISIBLE
            } else {
                offlineIndicator.visibility = View.GONE
            }
        }

        // Observe sync progress
        checkinVm.syncState.observe(this) { state ->
            when (state) {
                "syncing" -> {
                    syncHideHandler.removeCallbacksAndMessages(null)
                    syncStatusBar.visibility = View.VISIBLE
                    syncDot.backgroundTintList = ColorStateList.valueOf(0xFFB8984A.toInt())
                }
                "done" -> {
                    syncDot.backgroundTintList = ColorStateList.valueOf(0xFF5A7A4A.toInt())
                    syncStatusText.text = "Synchronisiert"
                    syncPercentText.text = ""
                    syncProgressBar.progress = 100
                    syncHideHandler.postDelayed({ syncStatusBar.visibility = View.GONE }, 3000)
                }
                "error" -> {
                    syncDot.backgroundTintList = ColorStateList.valueOf(0xFFA83220.toInt())
                    syncStatusText.text = "Sync fehlgeschlagen"
                    syncPercentText.text = ""
                    syncHideHandler.postDelayed({ syncStatusBar.visibility = View.GONE }, 5000)
                }
                else -> {
                    syncStatusBar.visibility = View.GONE
                }
            }
        }
        checkinVm.syncPercent.observe(this) { percent ->
            syncProgressBar.progress = percent
            // The number shows only strictly between 0 and 100: 45 gives "45%", but 0 or 100 give
            // an empty label, so a finished sync shows no percentage.
            syncPercentText.text = if (percent in 1..99) "$percent%" else ""
        }
        checkinVm.syncStep.observe(this) { step ->
            if (step.isNotEmpty()) syncStatusText.text = step
        }

        // Initial status update
        checkinVm.updateCheckinStatus()
        // Called after the observers are registered, so the resulting values update the views.
        checkinVm.updateOfflineStatus()

        // Navigation
        val navHostFragment = supportFragmentManager
            .findFragmentById(R.id.navHostFragment) as NavHostFragment
        val navController = navHostFragment.navController

        // Returning true marks the tapped item as selected. Settings returns false, so the
        // previous tab stays highlighted while the separate activity is open.
        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_scan -> { navController.navigate(R.id.scanFragment); true }
                R.id.nav_maintenance -> { navController.navigate(R.id.maintenanceFragment); true }
                R.id.nav_findings -> { navController.navigate(R.id.findingsFragment); true }
                R.id.nav_settings -> {
                    // Open Settings as a separate Activity
                    startActivity(Intent(this, SettingsActivity::class.java))
                    false  // Keep the current item selected
                }
                else -> false
            }
        }

        // Checkout button
        btnCheckout.setOnClickListener {
            performCheckout()
        }

        // NFC
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        // Handle NFC intent if activity was launched by one
        handleIntent(intent)
    }

    private fun bindViews() {
        offlineIndicator = findViewById(R.id.offlineIndicator)
        checkinBar = findViewById(R.id.checkinBar)
        checkinBuilding = findViewById(R.id.checkinBuilding)
        checkinUserInfo = findViewById(R.id.checkinUserInfo)
        checkinTtl = findViewById(R.id.checkinTtl)
        btnCheckout = findViewById(R.id.btnCheckout)
        bottomNav = findViewById(R.id.bottomNav)
        syncStatusBar = findViewById(R.id.syncStatusBar)
        syncProgressBar = findViewById(R.id.syncProgressBar)
        syncDot = findViewById(R.id.syncDot)
        syncStatusText = findViewById(R.id.syncStatusText)
        syncPercentText = findViewById(R.id.syncPercentText)
    }

    override fun onResume() {
        super.onResume()
        // When onCreate redirected and finished, none of the later fields exist, so NFC, the lock
        // check and syncing are all skipped.
        if (!::syncManager.isInitialized) return
        enableNfcForeground()

        // Check if we need to show PIN screen again (auto-lock after 2 minutes)
        val lastActiveTime = prefs.getLong("last_active_time", 0L)
        // A value of 0 means no pause was recorded yet. Example: paused at T and resumed at
        // T+150,000 ms gives 150,000 > 120,000, so PinActivity opens on top of this activity,
        // which stays alive, if the user still exists and has a PIN.
        if (lastActiveTime > 0) {
            val elapsed = System.currentTimeMillis() - lastActiveTime
            if (elapsed > PIN_LOCK_TIMEOUT_MS) {
                val activeUser = prefs.getString("active_user", "") ?: ""
                if (activeUser.isNotEmpty()) {
                    val user = offlineStore.getUserByUsername(activeUser)
                    if (user?.pinHash != null) {
                        startActivity(Intent(this, PinActivity::class.java))
                    }
                }
            }
        }

        // Every resume starts a sync and refreshes the offline flag.
        syncManager.syncNow()
        checkinVm.updateOfflineStatus()

        // Check if device is blocked by admin
        checkDeviceStatus()
    }

    override fun onPause() {
        super.onPause()
        // Android requires foreground dispatch enabled in onResume to be disabled before the
        // activity leaves the foreground.
        nfcAdapter?.disableForegroundDispatch(this)
        // Record activity time for auto-lock
        prefs.edit().putLong("last_active_time", System.currentTimeMillis()).apply()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::syncManager.isInitialized) {
            syncManager.stopMonitoring()
            syncManager.stopTtlMonitoring()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun enableNfcForeground() {
        val adapter = nfcAdapter ?: return
        // SINGLE_TOP delivers tag intents to this running instance through onNewIntent instead of
        // starting a new activity. FLAG_MUTABLE lets the system add the tag extras. Null filters
        // and tech lists send every discovered tag here while in the foreground.
        val intent = Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_MUTABLE
        )
        adapter.enableForegroundDispatch(this, pendingIntent, null, null)
    }

    private fun handleIntent(intent: Intent) {
        // Intents without a tag, such as a normal launch, return here. Otherwise the tag goes to
        // the check-in ViewModel, and selecting nav_scan fires the bottom-nav listener, which
        // navigates to the scan fragment.
        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG) ?: return
        checkinVm.onNfcTagScanned(tag)

        // Switch to scan tab
        bottomNav.selectedItemId = R.id.nav_scan
    }

    // ---- Activity Results ----

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) return

        // Get the current ScanFragment if available
        val navHost = supportFragmentManager.findFragmentById(R.id.navHostFragment) as? NavHostFragment
        // ScanFragment is looked up among the nav host's current child fragments before any
        // navigation below; when another tab is shown this is null and the safe calls drop the
        // result.
        val scanFragment = navHost?.childFragmentManager?.fragments
            ?.filterIsInstance<ScanFragment>()
            ?.firstOrNull()

        when (requestCode) {
            REQUEST_QR_SCAN -> {
                val qrResult = data?.getStringExtra(QrScanActivity.EXTRA_QR_RESULT)
                if (qrResult != null) {
                    // Navigate to scan tab first
                    bottomNav.selectedItemId = R.id.nav_scan
                    scanFragment?.onQrScanResult(qrResult)
                }
            }
            // The request code is passed along so ScanFragment can tell the three photo flows
            // apart.
            REQUEST_PHOTO_CAPTURE, REQUEST_FINDING_PHOTO, REQUEST_FINDING_PHOTO_EDITED -> {
                scanFragment?.onPhotoResult(requestCode, data)
            }
        }
    }

    private fun performCheckout() {
        // The checkout call runs on a worker thread, and the saved check-in keys are removed only
        // after it returns. The ViewModel and the toast are then updated back on the UI thread.
        // The negative button just dismisses the dialog.
        AlertDialog.Builder(this)
            .setTitle("Auschecken")
            .setMessage("Möchten Sie sich vom aktuellen Standort abmelden?")
            .setPositiveButton("Auschecken") { _, _ ->
                Thread {
                    syncManager.performCheckout()
                    // Clear persisted checkin data
                    prefs.edit()
                        .remove("checkin_nfc_uid")
                        .remove("checkin_description")
                        .remove("checkin_contact_name")
                        .remove("checkin_contact_phone")
                        .remove("checkin_contact_email")
                        .remove("checkin_technician_notes")
                        .apply()
                    runOnUiThread {
                        checkinVm.setCheckedOut()
                        Toast.makeText(this, "Erfolgreich ausgecheckt", Toast.LENGTH_SHORT).show()
                    }
                }.start()
            }
            .setNegativeButton("Abbrechen", null)
            .show()
    }

    private fun checkDeviceStatus() {
        val deviceToken = prefs.getString("device_token", "") ?: ""
        // Without a stored device token the status check is skipped.
        if (deviceToken.isEmpty()) return

        // The request runs off the main thread. Only DeviceBlockedException leads to action, via
        // handleDeviceBlocked on the UI thread; all other failures are swallowed so the app keeps
        // working offline.
        Thread {
            try {
                checkinVm.api.get("/api/v1/auth/me")
            } catch (e: DeviceBlockedException) {
                runOnUiThread {
                    handleDeviceBlocked()
                }
            } catch (_: Exception) {
                // Ignore other errors
            }
        }.start()
    }

    private fun updateTtlDisplay(ttlSeconds: Int) {
        // Zero or negative shows "00:00". Otherwise leftover seconds are dropped: 5400 gives 1
        // hour and 30 minutes, "1h 30min", and 59 gives "0h 00min".
        if (ttlSeconds <= 0) {
            checkinTtl.text = "00:00"
            return
        }
        val hours = ttlSeconds / 3600
        val minutes = (ttlSeconds % 3600) / 60
        checkinTtl.text = "%dh %02dmin".format(hours, minutes)
    }
}
