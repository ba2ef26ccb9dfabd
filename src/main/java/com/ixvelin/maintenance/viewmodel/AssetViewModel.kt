/*
 * Holds the asset shown on screen, whether it may be edited, and a display event that pairs the
 * asset with an auth method string. setAsset publishes all three with postValue, so it can be
 * called from any thread. clearAsset and clearShowEvent reset the event to null after it is
 * handled.
 */
package com.ixvelin.maintenance.viewmodel

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixvelin.maintenance.OfflineStore
import org.json.JSONObject

class AssetViewModel(
    val offlineStore: OfflineStore,
    val prefs: SharedPreferences
) : ViewModel() {

    private val _currentAsset = MutableLiveData<JSONObject?>()
    val currentAsset: LiveData<JSONObject?> = _currentAsset

    private val _canEdit = MutableLiveData<Boolean>(true)
    val canEdit: LiveData<Boolean> = _canEdit

    // Event: Asset wurde angezeigt (für UI-Update)
    private val _showAssetEvent = MutableLiveData<Pair<JSONObject, String>?>()
    val showAssetEvent: LiveData<Pair<JSONObject, String>?> = _showAssetEvent

    fun setAsset(asset: JSONObject?, authMethod: String = "") {
        _currentAsset.postValue(asset)
        // Edit rights default to true when the asset is null or has no "_can_edit" key, so
        // {"_can_edit": false} gives false and {} gives true; clearAsset leaves this value as it
        // was.
        _canEdit.postValue(asset?.optBoolean("_can_edit", true) ?: true)
        // A null asset posts no event, so setAsset(null) empties currentAsset but leaves any
        // earlier event in place.
        if (asset != null) {
            _showAssetEvent.postValue(Pair(asset, authMethod))
        }
    }

    fun clearAsset() {
        _currentAsset.postValue(null)
        _showAssetEvent.postValue(null)
    }

    fun clearShowEvent() {
        _showAssetEvent.postValue(null)
    }
}
