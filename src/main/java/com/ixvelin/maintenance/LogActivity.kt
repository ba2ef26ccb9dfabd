/*
 * Renders the locally cached scan log as a stack of cards, newest first. onCreate wires the back
 * button and hands the list container to loadScanLog. loadScanLog reads the JSON array stored
 * under scan_log in the ixvelin preferences and builds one card per object entry. An empty array,
 * or any error while parsing or building, falls back to showEmpty, which adds a single centred
 * message.
 */
package com.ixvelin.maintenance

import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray

/**
 * Log Screen: Shows scan results from the local cache.
 */
class LogActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log)

        findViewById<Button>(R.id.logBackBtn).setOnClickListener { finish() }

        val list = findViewById<LinearLayout>(R.id.logList)
        loadScanLog(list)
    }

    /**
     * Load scan log from local SharedPreferences cache.
     * If the cache is empty or unreadable, show an informational message instead of crashing.
     */
    private fun loadScanLog(container: LinearLayout) {
        // Clearing first keeps a repeated call from stacking a second copy of every card.
        container.removeAllViews()

        val prefs = getSharedPreferences("ixvelin", MODE_PRIVATE)
        // The "[]" default makes a missing key parse as an empty array, so it reaches the
        // empty-state branch rather than the catch.
        val raw = prefs.getString("scan_log", "[]") ?: "[]"

        try {
            val arr = JSONArray(raw)
            if (arr.length() == 0) {
                showEmpty(container)
                return
            }

            // Show newest first (reverse of stored order)
            for (i in arr.length() - 1 downTo 0) {
                // Entries that are not JSON objects are skipped. If every entry is skipped, no
                // cards and no empty message are added.
                val entry = arr.optJSONObject(i) ?: continue
                val card = LinearLayout(this)
                card.orientation = LinearLayout.VERTICAL
                card.setBackgroundColor(getColor(R.color.card_bg))
                card.setPadding(24, 16, 24, 16)
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                params.setMargins(0, 0, 0, 8)
                card.layoutParams = params

                // Row 1: device name + time
                val row1 = LinearLayout(this)
                row1.orientation = LinearLayout.HORIZONTAL

                val name = entry.optString("name", "")
                val aksTag = entry.optString("aks_tag", "")
                // Title precedence is name, then "AKS: " plus the tag, then "Scan". With name ""
                // and aks_tag "42", the title is "AKS: 42".
                val displayName = if (name.isNotEmpty()) name else if (aksTag.isNotEmpty()) "AKS: $aksTag" else "Scan"

                val nameText = TextView(this)
                nameText.text = displayName
                nameText.textSize = 15f
                nameText.typeface = Typeface.DEFAULT_BOLD
                nameText.setTextColor(getColor(R.color.text_primary))
                nameText.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                row1.addView(nameText)

                val timestamp = entry.optString("timestamp", "")
                // Shows characters 11 to 15, which is the HH:mm part when the value follows a
                // yyyy-MM-ddTHH:mm… layout. Shorter strings are shown whole.
                val timeShort = if (timestamp.length >= 16) timestamp.substring(11, 16) else timestamp
                val timeText = TextView(this)
                timeText.text = timeShort
                timeText.textSize = 12f
                timeText.setTextColor(getColor(R.color.text_muted))
                row1.addView(timeText)

                card.addView(row1)

                // Row 2: AKS tag + method
                val method = entry.optString("method", "")
                val row2Parts = mutableListOf<String>()
                // The tag only goes here when the name already took the title, so it never appears
                // twice on one card.
                if (aksTag.isNotEmpty() && name.isNotEmpty()) row2Parts.add("AKS: $aksTag")
                if (method.isNotEmpty()) row2Parts.add(method)
                if (row2Parts.isNotEmpty()) {
                    val info = TextView(this)
                    info.text = row2Parts.joinToString("  •  ")
                    info.textSize = 12f
                    info.setTextColor(getColor(R.color.text_muted))
                    info.setPadding(0, 4, 0, 0)
                    card.addView(info)
                }

                // Date if from a different day
                if (timestamp.length >= 10) {
                    val dateStr = timestamp.substring(0, 10)
                    // Today's date is formatted the same way as the timestamp's first ten
                    // characters, so a plain string comparison decides whether the extra date line
                    // is shown.
                    val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
                    if (dateStr != todayStr) {
                        val dateText = TextView(this)
                        dateText.text = dateStr
                        dateText.textSize = 11f
                        dateText.setTextColor(getColor(R.color.text_muted))
                        dateText.setPadding(0, 2, 0, 0)
                        card.addView(dateText)
                    }
                }

                container.addView(card)
            }
        } catch (e: Exception) {
            // Cards added before the failure stay in place, and the empty message is appended
            // below them.
            showEmpty(container)
        }
    }

    /**
     * Appends rather than replaces, so it relies on the caller having cleared the container.
     */
    private fun showEmpty(container: LinearLayout) {
        val emptyText = TextView(this)
        emptyText.text = getString(R.string.log_empty)
        emptyText.textSize = 16f
        emptyText.setTextColor(getColor(R.color.text_muted))
        emptyText.setPadding(16, 48, 16, 16)
        emptyText.gravity = android.view.Gravity.CENTER
        container.addView(emptyText)
    }
}
