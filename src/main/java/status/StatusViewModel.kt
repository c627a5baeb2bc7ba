/*
 * Hands a downloaded APK to whichever activity handles an install-view intent and reports the
 * outcome through two event streams that observers read through the two getters. start takes the
 * first file the ObbFileManager lists. With no file it posts FAILURE. Otherwise it builds an
 * ACTION_VIEW intent with a share URI and either asks the observer to launch it under request code
 * 1401 or posts STATUS_FAILURE_INSTALL_INTENT_NOT_FOUND. Services come lazily from
 * ServiceRegistry, so they must be registered before start first runs.
 */
package status

import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import app.install.SdkVersionChecker
import app.install.SingleLiveEvent
import app.installer2.InstallStatus
import app.obb.download.ObbFileManager
import di.ServiceRegistry
import download.InstallEvent
import extensions.isIntentResolvable
import extensions.toShareUri
import model.ActivityLaunchRequest

/**
 * The legacy install: hands the downloaded APK to the system package installer through an
 * install intent. Its result comes back to LegacyInstallActivity as an activity result.
 */
class StatusViewModel : ViewModel() {
    /**
     * Each lookup runs on first use and throws if the registry holds no entry of that type under
     * the class name.
     */
    private val context: Context by lazy {
        ServiceRegistry.getServices()[Context::class.java.name] as Context
    }
    private val buildInfo: SdkVersionChecker by lazy {
        ServiceRegistry.getServices()[SdkVersionChecker::class.java.name] as SdkVersionChecker
    }
    private val fileHelper: ObbFileManager by lazy {
        ServiceRegistry.getServices()[ObbFileManager::class.java.name] as ObbFileManager
    }

    private val mutableConfirmationRequests = SingleLiveEvent<ActivityLaunchRequest>()
    private val mutableInstallEvents = SingleLiveEvent<InstallEvent>()

    fun confirmationRequests(): LiveData<ActivityLaunchRequest> = mutableConfirmationRequests

    fun installEvents(): LiveData<InstallEvent> = mutableInstallEvents

    fun start() {
        // The downloaded APK; without it there is nothing to install.
        val apkFile = fileHelper.getFiles()?.firstOrNull()
        if (apkFile == null) {
            mutableInstallEvents.value = InstallEvent(InstallStatus.FAILURE)
            return
        }

        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkFile.toShareUri(buildInfo, context), APK_MIME_TYPE)
            // The receiving installer gets read access to the content URI only through this grant.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Only an intent that resolves is passed on for launching, so the observer never gets a
        // request that nothing can handle.
        if (installIntent.isIntentResolvable(context)) {
            mutableConfirmationRequests.value = ActivityLaunchRequest(installIntent, REQUEST_INSTALL)
        } else {
            mutableInstallEvents.value = InstallEvent(InstallStatus.STATUS_FAILURE_INSTALL_INTENT_NOT_FOUND)
        }
    }

    companion object {
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        /**
         * The observer launches the intent under this code and matches the returned result by it.
         */
        private const val REQUEST_INSTALL = 1401
    }
}
