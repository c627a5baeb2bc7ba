/*
 * Builds an intent that opens the system storage-management screen and publishes it through
 * intents for the UI to launch, then refreshes update state in the view model's coroutine scope.
 * The version checker and use case are looked up lazily from ServiceRegistry by class name, so
 * that lookup happens on the first call to requestStorageAccess.
 */
package app.obb.download

import android.content.Intent
import android.os.Build
import android.os.storage.StorageManager
import android.provider.Settings
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.install.SdkVersionChecker
import app.install.SingleLiveEvent
import di.ServiceRegistry
import usecase.UpdateStateUseCase
import kotlinx.coroutines.launch

internal class StorageViewModel : ViewModel() {

  companion object {
    /**
     * 60 * 1024 * 1024 = 62,914,560 bytes, the amount of space the storage screen is asked to
     * free.
     */
    private const val DEFAULT_REQUESTED_BYTES = 60 * 1024 * 1024L
  }

  private val buildInfo by lazy { ServiceRegistry.getServices()[SdkVersionChecker::class.java.name] as SdkVersionChecker }
  private val updateState by lazy { ServiceRegistry.getServices()[UpdateStateUseCase::class.java.name] as UpdateStateUseCase }

  private val intentChannel = SingleLiveEvent<Intent>()
  val intents: LiveData<Intent> = intentChannel

  private fun requestedBytes(): Long {
    return DEFAULT_REQUESTED_BYTES
  }

  fun requestStorageAccess() {
    val intent = when {
      // API 25+ gets ACTION_MANAGE_STORAGE, and only API 26+ adds the requested-bytes and
      // default-volume extras; older devices get the generic internal storage settings screen.
      buildInfo.isAtLeastSdk(Build.VERSION_CODES.N_MR1) -> {
        Intent(StorageManager.ACTION_MANAGE_STORAGE).apply {
          if (buildInfo.isAtLeastSdk(Build.VERSION_CODES.O)) {
            putExtra(StorageManager.EXTRA_REQUESTED_BYTES, requestedBytes())
            putExtra(StorageManager.EXTRA_UUID, StorageManager.UUID_DEFAULT)
          }
        }
      }
      else -> Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
    }
    // The intent is published before the refresh starts, so the UI can launch it without waiting
    // for the coroutine.
    intentChannel.value = intent
    viewModelScope.launch {
      updateState.refresh()
    }
  }
}
