/*
 * Runs a legacy app install as a screen: createIntent passes in a serialized app model, onCreate
 * starts the status view model, any confirmation intent it emits is opened with
 * startActivityForResult, and the screen closes when an install event arrives or that intent
 * returns. An install event's status goes to the install view model only when an app model was
 * supplied. A saved-state flag tells a fresh launch from a recreation, so start() runs only on a
 * fresh launch and a recreated screen just observes again.
 */
package dev.kiki.core.installer.legacy

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import download.InstallEvent
import app.install.viewmodel.AppInstallViewModel
import app.installer2.InstallStatus
import model.AppDownloaderModel
import status.StatusViewModel

class LegacyInstallActivity : AppCompatActivity() {
  private val installViewModel: AppInstallViewModel by viewModels()

  private val statusViewModel: StatusViewModel by viewModels()
  private var appToInstall: AppDownloaderModel? = null

  private fun observeViewModel() {

    statusViewModel.confirmationRequests().observe(this) {
      if (it != null) {
        val (intent, requestCode) = it
        this.startActivityForResult(intent, requestCode)
      }
    }

    statusViewModel.installEvents().observe(this) { handleInstallEvent(it) }
  }

  private fun handleInstallEvent(event: InstallEvent) {
    this.finishWithResult(event.status)
  }

  private fun finishWithResult(resultStatus: InstallStatus) {
    if (appToInstall != null) this.submitStatus(resultStatus)

    finish()
  }

  private fun finishActivity() {
    finish()
  }

  private fun submitStatus(installStatus: InstallStatus) {
    installViewModel.handleStatus(installStatus)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // A missing bundle or a false flag means a fresh launch; otherwise the app model is restored
    // from saved state instead of the intent.
    if (savedInstanceState == null || !savedInstanceState.getBoolean("HAS_OPENED_PACKAGE_INSTALLER")
    ) {
      appToInstall = intent.extras?.getSerializable("APP_TO_INSTALL") as? AppDownloaderModel

      if (appToInstall == null) {
        this.finishActivity()
        return
      }

      observeViewModel()
      statusViewModel.start()
      // Swapping in an empty intent drops the APP_TO_INSTALL extra, leaving the model held in the
      // field and in saved state.
      intent = Intent()
    } else {
      appToInstall = savedInstanceState.getSerializable("APP_TO_INSTALL") as? AppDownloaderModel
      if (appToInstall == null) {
        finish()
      } else {
        observeViewModel()
      }
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Runs for any request or result code, so every return from the confirmation screen refreshes
    // updates and then closes.
    installViewModel.refreshUpdates()
    this.finish()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // The flag is set on every save, so any recreation takes the restore path and skips
    // statusViewModel.start().
    outState.putBoolean("HAS_OPENED_PACKAGE_INSTALLER", true)
    outState.putSerializable("APP_TO_INSTALL", appToInstall)
  }
  /**
   * Back presses are ignored, so only an install event or an activity result closes the screen.
   */
  override fun onBackPressed() {}

  companion object {
    fun createIntent(activityContext: Context, appToInstall: AppDownloaderModel): Intent {
      val intent = Intent(activityContext, LegacyInstallActivity::class.java)
      // This key must match the one onCreate reads, or the new screen finishes at once.
      intent.putExtra("APP_TO_INSTALL", appToInstall)
      return intent
    }
  }
}
