/*
 * Builds the three view models of this package from one shared OfflineStore, SharedPreferences and
 * SyncManager, so they all work on the same instances. An unsupported class fails with
 * IllegalArgumentException.
 */
package com.ixvelin.maintenance.viewmodel

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ixvelin.maintenance.OfflineStore
import com.ixvelin.maintenance.SyncManager

class ViewModelFactory(
    private val offlineStore: OfflineStore,
    private val prefs: SharedPreferences,
    private val syncManager: SyncManager,
) : ViewModelProvider.Factory {

    /**
     * Each cast to T follows an isAssignableFrom check that matched the requested class against
     * the instance built in that branch.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when {
            // isAssignableFrom is also true for superclasses, so a request for
            // ViewModel::class.java itself matches this first branch and returns a
            // CheckinViewModel.
            modelClass.isAssignableFrom(CheckinViewModel::class.java) ->
                CheckinViewModel(offlineStore, prefs, syncManager) as T
            modelClass.isAssignableFrom(AssetViewModel::class.java) ->
                AssetViewModel(offlineStore, prefs) as T
            modelClass.isAssignableFrom(MaintenanceViewModel::class.java) ->
                MaintenanceViewModel(offlineStore, prefs) as T
            else -> throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
        }
    }
}
