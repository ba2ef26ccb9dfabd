/*
 * Lists open findings for the location of the active check-in session and lets the user report
 * single findings as resolved. Each load clears the container and fetches the list from the API on
 * a background thread. It then rebuilds one card per item on the UI thread; without a session only
 * a hint is shown. Tapping a card switches the bottom navigation to the scan tab and asks the
 * ScanFragment to look up the asset by its tag. Resolve reports are posted on their own thread and
 * answered with toasts.
 */
package com.ixvelin.maintenance.ui

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixvelin.maintenance.MainActivity
import com.ixvelin.maintenance.R
import com.ixvelin.maintenance.viewmodel.CheckinViewModel
import org.json.JSONArray
import org.json.JSONObject

/**
 * Mängelliste am Standort.
 * Zeigt offene Mängel und erlaubt "Behoben" zu melden.
 */
class FindingsFragment : Fragment() {

    /**
     * Scoped to the activity, so the check-in session store and API client are the ones other
     * fragments of that activity share.
     */
    private val checkinVm: CheckinViewModel by activityViewModels {
        (requireActivity() as MainActivity).viewModelFactory
    }

    /**
     * Holds every hint and card; each load and each result callback empties it before adding
     * views.
     */
    private lateinit var container: LinearLayout

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_findings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.container = view.findViewById(R.id.findingsListContainer)
        loadFindingsList()
    }

    /**
     * This also runs right after onViewCreated, so the first display starts two loads; each
     * callback clears the container first, so the last one to finish wins.
     */
    override fun onResume() {
        super.onResume()
        loadFindingsList()
    }

    private fun loadFindingsList() {
        container.removeAllViews()
        val checkin = checkinVm.offlineStore.getActiveCheckinSession()
        if (checkin == null) {
            addHint("Bitte zuerst am Standort einchecken")
            return
        }

        addHint("Wird geladen...")

        // The network call runs off the main thread; views are only touched inside runOnUiThread.
        Thread {
            try {
                val response = checkinVm.api.get("/api/v1/location/findings?location_id=${checkin.locationId}")
                // A response without an "items" array is treated as an empty list.
                val items = response.optJSONArray("items") ?: JSONArray()

                activity?.runOnUiThread {
                    // The answer may arrive after the fragment was removed, and requireContext in
                    // the card builders would then throw.
                    if (!isAdded) return@runOnUiThread
                    container.removeAllViews()
                    if (items.length() == 0) {
                        addHint("Keine offenen Mängel am Standort ✓")
                        return@runOnUiThread
                    }
                    for (i in 0 until items.length()) {
                        val item = items.getJSONObject(i)
                        addFindingCard(item)
                    }
                }
            } catch (e: Exception) {
                activity?.runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    container.removeAllViews()
                    addHint("Fehler: ${e.message}")
                }
            }
        }.start()
    }

    private fun addFindingCard(item: JSONObject) {
        val ctx = requireContext()
        val assetName = item.optString("asset_name", "?")
        val aksTag = item.optString("aks_tag", "")
        // A missing severity counts as "mittel"; any value other than the three known ones gets
        // the last color and icon.
        val severity = item.optString("severity", "mittel")
        val title = item.optString("title", "Mangel")
        // A missing id becomes 0 and is sent as 0 when reported resolved.
        val findingId = item.optInt("id", 0)
        val hasPhoto = item.optBoolean("has_photo", false)

        val severityColor = when (severity) {
            "kritisch" -> 0xFFA83220.toInt()
            "hoch" -> 0xFFB8984A.toInt()
            "mittel" -> 0xFF4A6A8A.toInt()
            else -> 0xFF8A7A68.toInt()
        }
        val severityIcon = when (severity) {
            "kritisch" -> "🔴"
            "hoch" -> "🟠"
            "mittel" -> "🟡"
            else -> "⚪"
        }

        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0x08DC2626)
            setPadding(32, 20, 32, 20)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = 8 }
            setOnClickListener {
                // Tippen auf Karte = Asset im ScanFragment nachschlagen
                requireActivity().findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_scan
                // Runs the tab switch's pending fragment transaction now, so the ScanFragment is
                // already in the fragment list when it is searched for.
                parentFragmentManager.executePendingTransactions()
                val scanFrag = parentFragmentManager.fragments.filterIsInstance<ScanFragment>().firstOrNull()
                // An empty tag is passed as null; if no ScanFragment is found, nothing happens.
                scanFrag?.lookupAsset(null, aksTag.ifEmpty { null })
            }
        }

        // Severity + Titel
        card.addView(TextView(ctx).apply {
            text = "$severityIcon $title"
            textSize = 15f
            setTextColor(severityColor)
            setTypeface(null, Typeface.BOLD)
        })

        // Asset-Info
        card.addView(TextView(ctx).apply {
            text = "$assetName${if (aksTag.isNotEmpty()) " ($aksTag)" else ""}"
            textSize = 12f
            setTextColor(ctx.getColor(R.color.text_muted))
        })

        // Beschreibung (falls vorhanden)
        val desc = item.optString("description", "").take(100)
        // Descriptions are first cut to 100 characters, then limited to two display lines.
        if (desc.isNotEmpty()) {
            card.addView(TextView(ctx).apply {
                text = desc
                textSize = 12f
                setTextColor(ctx.getColor(R.color.text_muted))
                maxLines = 2
            })
        }

        // Aktionen
        val actions = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 12, 0, 0)
        }

        // "Behoben" Button
        actions.addView(Button(ctx).apply {
            text = "✓ Behoben"
            textSize = 12f
            isAllCaps = false
            setBackgroundColor(0x1016A34A)
            setTextColor(ctx.getColor(R.color.accent))
            setPadding(24, 8, 24, 8)
            setOnClickListener {
                submitMangelBehoben(listOf(findingId), "")
                // The button is disabled at once, before the server answers, so repeated taps send
                // nothing more; it stays disabled even if the request fails.
                text = "Gemeldet ✓"
                isEnabled = false
            }
        })

        // Foto-Indicator
        if (hasPhoto) {
            actions.addView(TextView(ctx).apply {
                text = "📷"
                textSize = 14f
                setPadding(16, 8, 0, 8)
            })
        }

        card.addView(actions)
        container.addView(card)
    }

    private fun submitMangelBehoben(findingIds: List<Int>, notes: String) {
        // The application context outlives this fragment, so the answer is still shown after leaving
        val appContext = requireContext().applicationContext
        Toast.makeText(appContext, "Wird gesendet...", Toast.LENGTH_SHORT).show()
        Thread {
            try {
                val body = JSONObject().apply {
                    // Example: findingIds [42] with empty notes gives
                    // {"finding_ids":[42],"notes":""}.
                    put("finding_ids", JSONArray(findingIds))
                    put("notes", notes)
                }
                val resp = checkinVm.api.post("/api/nfc/findings/resolve", body)
                activity?.runOnUiThread {
                    // Success is read only from a boolean "success" field; otherwise the server's
                    // "error" text or a generic message is shown.
                    if (resp.optBoolean("success", false)) {
                        Toast.makeText(appContext, "Mangel als behoben gemeldet", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(appContext, resp.optString("error", "Fehler"), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                activity?.runOnUiThread { Toast.makeText(appContext, "Fehler: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }

    /**
     * Needs the view to have been created, since it writes into the lateinit container.
     */
    private fun addHint(text: String) {
        container.addView(TextView(requireContext()).apply {
            this.text = text
            textSize = 14f
            setTextColor(requireContext().getColor(R.color.text_muted))
            gravity = Gravity.CENTER
            setPadding(32, 48, 32, 48)
        })
    }
}
