/*
 * Drives the SDK the way a host app would and logs every callback to standard output. onCreate
 * gets an update manager from the factory, registers a state listener, asks once for the update
 * info, and then starts the update flow with this activity, all on the main thread and in that
 * order.
 */
package dev.kiki.example

import android.app.Activity
import android.os.Bundle
import dev.kiki.core.UpdateManagerFactory
import dev.kiki.core.install.UpdateInfoException
import dev.kiki.core.install.UpdateStateListener
import dev.kiki.core.install.UpdateStatus
import dev.kiki.core.install.model.UpdateInfoResult
import dev.kiki.core.update.UpdateInfoListener
import dev.kiki.core.update.model.UpdateInfo

/**
 * An example host app's screen: it does the host's part only and prints what the SDK reports.
 */
class ExampleHostActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val updateManager = UpdateManagerFactory.create(this)
        // Registered before the check and the flow start, so the listener is in place for their
        // first reports.
        updateManager.registerListener(object : UpdateStateListener {
            override fun onUpdateStatusChanged(updateStatus: UpdateStatus) = println("status: $updateStatus")
            override fun onDownloadProgressChanged(totalBytesToDownload: Long, bytesDownloaded: Long) =
                println("progress: $bytesDownloaded / $totalBytesToDownload")
            override fun onUpdateErrorHappened(errorCode: Int) = println("error: $errorCode")
            override fun onGetUpdateInfo(result: UpdateInfoResult) = println("update info: $result")
        })
        updateManager.checkUpdateInfoStatus(object : UpdateInfoListener {
            // isUpdateAvailable takes the activity as its Context.
            override fun onSuccess(value: UpdateInfo) = println(
                "check: ${value.name} ${value.availableVersionName} (${value.availableVersionCode}), " +
                    "${value.downloadSize} bytes, ${value.updateType}, available: ${value.isUpdateAvailable(this@ExampleHostActivity)}"
            )
            override fun onFailure(cause: UpdateInfoException) = println("check failed: $cause")
        })
        // Called right after the check, without waiting for its answer.
        updateManager.startUpdateFlow(this)
    }
}
