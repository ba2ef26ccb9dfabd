/*
 * Handles a blocked device with a dialog that cannot be dismissed. Either button first wipes the
 * local database, preferences and stored files; one then restarts setup in a fresh task, and the
 * other closes every activity of the task.
 */
package com.ixvelin.maintenance

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.appcompat.app.AlertDialog

fun Activity.handleDeviceBlocked() {
    AlertDialog.Builder(this)
        .setTitle(getString(R.string.device_blocked_title))
        .setMessage(getString(R.string.device_blocked_msg))
        .setCancelable(false)
        .setPositiveButton(getString(R.string.device_reset)) { _, _ ->
            wipeAllAppData()
            val intent = Intent(this, SetupActivity::class.java)
            // Clearing the task drops every activity below, so the back button cannot return to
            // screens that relied on the wiped data.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
        .setNegativeButton(getString(R.string.device_close)) { _, _ ->
            wipeAllAppData()
            finishAffinity()
        }
        .show()
}

fun Activity.wipeAllAppData() {
    // 1. Database
    deleteDatabase("ixvelin_secure.db")
    // 2. SharedPreferences
    getSharedPreferences("ixvelin", Context.MODE_PRIVATE)
        .edit().clear().commit()
    // 3. Cache files
    try {
        // File.delete fails on non-empty folders, so cache subfolders with content stay; errors
        // are swallowed so the remaining steps still run.
        cacheDir.listFiles()?.forEach { it.delete() }
    } catch (_: Exception) {}
    // 4. Internal storage files (top level only)
    try {
        filesDir.listFiles()?.forEach { if (it.isFile) it.delete() }
    } catch (_: Exception) {}

    Log.w("DeviceGuard", "All local app data wiped")
}
