/*
 * Shows the open maintenance entries for the location of the active check-in session as tappable
 * cards. Each load clears the container. It shows a hint if there is no session. Otherwise it
 * fetches on a background thread and posts the result back to the UI thread, where cards or a hint
 * replace the loading text. Loading runs from both onViewCreated and onResume, so the list is
 * rebuilt every time the fragment resumes. Tapping a card switches to the scan tab and passes the
 * card's tag to the ScanFragment found there.
 */
package com.ixvelin.maintenance.ui

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixvelin.maintenance.MainActivity
import com.ixvelin.maintenance.R
import com.ixvelin.maintenance.viewmodel.CheckinViewModel
import com.ixvelin.maintenance.viewmodel.ViewModelFactory
import org.json.JSONArray
import org.json.JSONObject

class MaintenanceFragment : Fragment() {

    /**
     * Assigned in onViewCreated; every load and helper appends views here, so it must be set
     * before loadMaintenanceList runs.
     */
    private lateinit var container: LinearLayout
    /**
     * Scoped to the activity, so the check-in session and API client are shared with
     * MainActivity's other fragments; the factory getter needs the fragment to be attached.
     */
    private val checkinVm: CheckinViewModel by activityViewModels { factory }

    private val factory: ViewModelFactory
        get() = (requireActivity() as MainActivity).viewModelFactory

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_maintenance, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.container = view.findViewById(R.id.maintenanceListContainer)
        loadMaintenanceList()
    }

    override fun onResume() {
        super.onResume()
        loadMaintenanceList()
    }

    /**
     * Clears the list and rebuilds it from the server, or shows a hint telling the user to check
     * in first.
     */
    private fun loadMaintenanceList() {
        container.removeAllViews()
        val session = checkinVm.offlineStore.getActiveCheckinSession()
        if (session == null) {
            addHint("Bitte zuerst am Standort einchecken")
            return
        }

        // Stays visible until the UI-thread callback calls removeAllViews.
        addHint("Wird geladen...")
        Thread {
            try {
                // A blocking request, which is why it runs on its own thread and not on the main
                // thread.
                val result = checkinVm.api.get("/api/v1/location/maintenance?location_id=${session.locationId}")
                // A missing or non-array "items" field counts as an empty list, which shows the
                // no-open-maintenance hint.
                val items = result.optJSONArray("items") ?: JSONArray()
                activity?.runOnUiThread {
                    // The fragment may have been detached while the request ran; addHint and
                    // addMaintenanceCard call requireContext, which would throw.
                    if (!isAdded) return@runOnUiThread
                    container.removeAllViews()
                    if (items.length() == 0) {
                        addHint("Keine offenen Wartungen am Standort")
                        return@runOnUiThread
                    }
                    for (i in 0 until items.length()) {
                        val item = items.getJSONObject(i)
                        addMaintenanceCard(item)
                    }
                }
            } catch (e: Exception) {
                // Catches failures from the request and from JSON parsing; if the activity is
                // already gone, the error is dropped.
                activity?.runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    container.removeAllViews()
                    addHint("Fehler: ${e.message}")
                }
            }
        }.start()
    }

    private fun addMaintenanceCard(item: JSONObject) {
        val ctx: Context = requireContext()
        val entryType = item.optString("type", "log")
        val assetName = item.optString("asset_name", "?")
        val tag = item.optString("aks_tag", "")
        // If "maintenance_type" is absent, the "next_due" value is used; if both are absent, the
        // result is empty and no detail line is added.
        val maintType = item.optString("maintenance_type", item.optString("next_due", ""))

        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0x0816A34A)
            setPadding(32, 20, 32, 20)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = 8 }
            // Tapping a card switches to the scan tab and hands the asset tag to the ScanFragment
            // shown there
            setOnClickListener {
                requireActivity().findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_scan
                // Forces the tab switch's fragment transaction to finish, so the ScanFragment is
                // in the fragment list before it is searched for.
                parentFragmentManager.executePendingTransactions()
                val scanFrag = parentFragmentManager.fragments
                    .filterIsInstance<ScanFragment>()
                    .firstOrNull()
                // An empty tag is passed as null.
                scanFrag?.lookupAsset(null, tag.ifEmpty { null })
            }
        }

        val statusText = TextView(ctx).apply {
            // Only the type "overdue" gets the warning text and red color; any other type,
            // including the default "log", gets the wrench label.
            text = if (entryType == "overdue") "⚠ $assetName — ÜBERFÄLLIG" else "🔧 $assetName"
            setTextSize(15f)
            setTextColor(if (entryType == "overdue") 0xFFA83220.toInt() else ctx.getColor(R.color.text_primary))
            setTypeface(null, Typeface.BOLD)
        }
        card.addView(statusText)

        if (tag.isNotEmpty()) {
            card.addView(TextView(ctx).apply {
                text = tag
                setTextSize(12f)
                setTextColor(ctx.getColor(R.color.text_muted))
                setTypeface(Typeface.MONOSPACE, Typeface.NORMAL)
            })
        }

        if (maintType.isNotEmpty()) {
            card.addView(TextView(ctx).apply {
                // Overdue entries show only the first 10 characters, so a 16-character value is
                // cut to its first 10.
                text = if (entryType == "overdue") "Fällig: ${maintType.take(10)}"
                       else "Typ: $maintType | Status: ${item.optString("status", "")}"
                setTextSize(12f)
                setTextColor(ctx.getColor(R.color.text_muted))
            })
        }

        container.addView(card)
    }

    /**
     * A centered, muted text line used for the empty, loading, error and no-session states.
     */
    private fun addHint(text: String) {
        container.addView(TextView(requireContext()).apply {
            this.text = text
            setTextSize(14f)
            setTextColor(requireContext().getColor(R.color.text_muted))
            gravity = android.view.Gravity.CENTER
            setPadding(32, 48, 32, 48)
        })
    }
}
