/*
 * Holds the maintenance and findings item lists as JSON objects plus loading and error state. It
 * fetches nothing itself; callers push values through the setters, which use postValue and can run
 * on background threads. Both lists start empty rather than null, so observers see an empty list
 * before the first load.
 */
package com.ixvelin.maintenance.viewmodel

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixvelin.maintenance.OfflineStore
import org.json.JSONObject

class MaintenanceViewModel(
    val offlineStore: OfflineStore,
    val prefs: SharedPreferences
) : ViewModel() {

    private val _maintenanceItems = MutableLiveData<List<JSONObject>>(emptyList())
    val maintenanceItems: LiveData<List<JSONObject>> = _maintenanceItems

    private val _findingsItems = MutableLiveData<List<JSONObject>>(emptyList())
    val findingsItems: LiveData<List<JSONObject>> = _findingsItems

    private val _isLoading = MutableLiveData(false)
    val isLoading: LiveData<Boolean> = _isLoading

    /**
     * Starts unset, and setError(null) clears an error that is already shown.
     */
    private val _errorMessage = MutableLiveData<String?>()
    val errorMessage: LiveData<String?> = _errorMessage

    fun setMaintenanceItems(items: List<JSONObject>) {
        _maintenanceItems.postValue(items)
    }

    fun setFindingsItems(items: List<JSONObject>) {
        _findingsItems.postValue(items)
    }

    fun setLoading(loading: Boolean) {
        _isLoading.postValue(loading)
    }

    fun setError(message: String?) {
        _errorMessage.postValue(message)
    }
}
