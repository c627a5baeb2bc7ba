/*
 * Drives an APK install through Android's PackageInstaller session API and falls back to a legacy
 * installer when that path cannot be used. beginInstall abandons this app's leftover sessions,
 * creates the model, and then runs the install on the IO dispatcher: it either only marks
 * Installing while OBB files wait to be moved, or it loads the split APKs, stages them into a new
 * session and commits it. Session events come in through onSessionStateChanged, and OBB results
 * through onObbInstallationStatus. Both move the state kept in stateSource, and every terminal
 * outcome passes through emitFinished. Exceptions thrown by an install step are caught in
 * runInstallation and become Failure states with session id -1. The model in modelHolder, the
 * installAvailable flag and the lock are shared by all these paths.
 */
package app.installer2

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build.VERSION_CODES.LOLLIPOP
import android.os.Build.VERSION_CODES.M
import androidx.annotation.RequiresApi
import app.apk.ApkFile
import app.apk.ApkFileCollection
import app.download3.AppDownloader
import app.download3.InstallResult
import app.errors.ApkNotFoundException
import app.errors.MergeFailedException
import app.errors.ModelNotFoundException
import app.errors.ProgressNotFoundException
import app.errors.SaiUnavailableException
import app.install.GlobalDispatchers
import app.install.SdkVersionChecker
import app.installer.SessionEventListener
import app.installer.SessionEventRelay
import app.installer.SessionStateStore
import app.install2.SessionInstallTracker
import extensions.isIntentResolvable
import di.ServiceRegistry
import installer.InstallState
import installer.InstallStatus
import installer.SaiSessionState
import java.io.File
import java.io.IOException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import model.AppDownloaderModel

class SessionInstaller() : SessionEventListener {

    // Services
    private val context by lazy { ServiceRegistry.getServices()[Context::class.java.name] as Context }

    private val obbSource by lazy { ServiceRegistry.getServices()[AppDownloader::class.java.name] as AppDownloader }
    private val progressSource by lazy { ServiceRegistry.getServices()[SessionInstallTracker::class.java.name] as SessionInstallTracker }
    private val stateSource by lazy { ServiceRegistry.getServices()[SessionStateStore::class.java.name] as SessionStateStore }
    private val installFileSource by lazy { ServiceRegistry.getServices()[ApkStager::class.java.name] as ApkStager }
    private val modelHolder by lazy { ServiceRegistry.getServices()[InstallModelHolder::class.java.name] as InstallModelHolder }
    private val dispatchers by lazy { ServiceRegistry.getServices()[GlobalDispatchers::class.java.name] as GlobalDispatchers }
    private val sessionUtils by lazy { ServiceRegistry.getServices()[SessionManager::class.java.name] as SessionManager }
    private val buildInfo by lazy { ServiceRegistry.getServices()[SdkVersionChecker::class.java.name] as SdkVersionChecker }
    private val sessionStateSource by lazy { ServiceRegistry.getServices()[SessionEventRelay::class.java.name] as SessionEventRelay }
    private val localSource by lazy { ServiceRegistry.getServices()[SaiSettings::class.java.name] as SaiSettings }

    /**
     * The init block and the installAvailable initializer run during construction, so buildInfo,
     * sessionStateSource and localSource are resolved at that point; the observer is registered
     * only on LOLLIPOP and above.
     */
    init {
        if (buildInfo.isAtLeastSdk(LOLLIPOP)) {
            sessionStateSource.addObserver(this)
        }
    }

    private val scope = MainScope()
    /**
     * This is a snapshot of the setting taken at construction; only disableSai changes it
     * afterwards, and isSaiSupported reads it.
     */
    private var installAvailable = localSource.isSaiInstallerAvailable

    /**
     * Guards beginInstall and finishInstallation so that a new model is not created while a
     * teardown is in progress.
     */
    private val lock = Any()

    /**
     * Maps the thrown exceptions to states: SaiUnavailableException becomes UNABLE_TO_USE_SAI,
     * while merge, missing-APK and IO errors become INSTALL_CREATION. All of them use id -1, so
     * emitStatusForSession takes its plain Failure branch; any other exception propagates to the
     * coroutine.
     */
    private suspend fun runInstallation(
        appDownloaderModel: AppDownloaderModel,
        installationMethod: suspend (AppDownloaderModel) -> Unit
    ) {
        try {
            installationMethod(appDownloaderModel)
        } catch (exception: SaiUnavailableException) {
            emitStatusForSession(-1, InstallStatus.STATUS_FAILURE_UNABLE_TO_USE_SAI)
        } catch (exception: MergeFailedException) {
            emitStatusForSession(-1, InstallStatus.STATUS_FAILURE_INSTALL_CREATION)
        } catch (exception: ApkNotFoundException) {
            emitStatusForSession(-1, InstallStatus.STATUS_FAILURE_INSTALL_CREATION)
        } catch (exception: IOException) {
            emitStatusForSession(-1, InstallStatus.STATUS_FAILURE_INSTALL_CREATION)
        }
    }

    @RequiresApi(LOLLIPOP)
    private suspend fun collectAndMergeApks(model: AppDownloaderModel) {
        val apkFiles = withContext(dispatchers.io) {
            installFileSource.loadSplitFiles(model.apkFiles)
        }
        // if we can't find apks, don't commit session
        if (apkFiles.isNullOrEmpty()) {
            // Staging is cleared only for SAI-capable models; the exception that follows is caught
            // by runInstallation as INSTALL_CREATION.
            if (model.isSaiCapable) {
                installFileSource.clearStaging()
            }
            throw ApkNotFoundException("apk files not found. packageName")
        } else {
            mergeAndCommit(context.packageName, apkFiles)
        }
    }

    /**
     * An idle event is treated as success, so emitFinished also calls abort.
     */
    private fun emitIdleState() {
        emitFinished(InstallState.Success())
    }

    @SuppressLint("NewApi")
    private fun onSessionStatus(
        sessionId: Int,
        sessionState: SaiSessionState.SessionStatusEvent
    ) {
        // Events that arrive with no model are dropped silently.
        val model = modelHolder.model ?: return

        // A generic STATUS_FAILURE on a model that is not SAI-capable becomes
        // NeedsLegacyInstaller; any other code is mapped through fromStatusCode into a Failure.
        if (sessionState.statusCode == InstallStatus.STATUS_FAILURE.statusCode && !model.appDownloaderModel.isSaiCapable) {
            emitFinished(InstallState.NeedsLegacyInstaller())
        } else {
            emitFinished(
                InstallState.Failure(
                    sessionId,
                    InstallStatus.fromStatusCode(sessionState.statusCode)
                )
            )
        }
    }

    private fun handleConfirmationIntent(
        sessionId: Int,
        confirmationIntent: Intent
    ) {
        // When there is no model the value is -1, which later makes waitForProgressWithTimeout
        // throw ProgressNotFoundException.
        val confirmationProgress = modelHolder.model?.progress ?: -1

        // If no activity resolves the confirmation intent, finishInstallation disables SAI and
        // releases the tracker and relay.
        if (confirmationIntent.isIntentResolvable(context)) {
            // 정상적으로 확인된 경우 상태 업데이트
            stateSource.setState(
                InstallState.UserConfirmPending(
                    sessionId,
                    confirmationIntent,
                    confirmationProgress
                )
            )
        } else {
            finishInstallation()
        }
    }

    @RequiresApi(LOLLIPOP)
    private fun handleSessionCreated(packageName: String?, sessionId: Int) {
        // The state is set first; on failure, emitFinished then replaces it with a Finished
        // wrapper.
        val newState: InstallState = if (bindSession(packageName, sessionId)) {
            InstallState.Created(sessionId)
        } else {
            InstallState.Failure(
                sessionId,
                InstallStatus.STATUS_FAILURE_INSTALL_CREATION
            )
        }

        stateSource.setState(newState)
        if (newState is InstallState.Failure) emitFinished(newState)
    }

    private fun startInstallation() {
        // This is reached after a successful OBB move; with no model or downloader model, it
        // reports INSTALL_CREATION with id -1 instead.
        modelHolder.model?.appDownloaderModel?.let { cm ->
            scope.launch(dispatchers.io) {
                runInstallation(cm, ::tryForInstallation)
            }
        } ?: emitStatusForSession(-1, InstallStatus.STATUS_FAILURE_INSTALL_CREATION)
    }

    private fun emitInstallationStatus(status: InstallStatus) {
        // Does nothing when there is no model.
        modelHolder.model?.let { currentModel ->
            val errorState =
                InstallState.Failure(currentModel.sessionId, status)
            stateSource.setState(errorState)
            emitFinished(errorState)
        }
    }

    private fun startObbInstallation(appDownloadModel: AppDownloaderModel) {
        stateSource.setState(InstallState.Installing)
    }

    private suspend fun hasObbFilesToMove(
        appDownloadModel: AppDownloaderModel
    ) = obbSource.hasObbFilesToMove(appDownloadModel)

    @RequiresApi(LOLLIPOP)
    private fun bindSession(packageName: String?, sessionId: Int): Boolean {
        // A null or blank resolved name fails the binding; otherwise the result comes from
        // updateModel.
        val validation = sessionUtils.resolvePackageName(packageName, sessionId)
        if (validation.isNullOrBlank()) return false
        return modelHolder.updateModel { this.sessionId = sessionId }
    }

    private fun emitStatusForSession(sessionId: Int, status: InstallStatus) {
        // Id -1 always yields a plain Failure. For a real id, a missing or non-SAI-capable model
        // yields NeedsLegacyInstaller instead; for example, id 12 with isSaiCapable false gives
        // NeedsLegacyInstaller.
        val errorState = when (sessionId) {
            -1 -> InstallState.Failure(sessionId, status)
            else -> {
                val model = modelHolder.model
                if (model == null || !model.appDownloaderModel.isSaiCapable) {
                    InstallState.NeedsLegacyInstaller()
                } else {
                    InstallState.Failure(sessionId, status)
                }
            }
        }
        stateSource.setState(errorState)
        emitFinished(errorState)
    }

    /**
     * The state is always wrapped as Finished(…, true). Only on success does abort run, clearing
     * the model and abandoning this app's sessions; failures keep the model.
     */
    private fun emitFinished(installationState: InstallState) {
        stateSource.setState(
            InstallState.Finished(installationState, true)
        )
        if (installationState.isSuccess) abort()
    }

    private suspend fun notifyDismissed(sessionId: Int) {
        val dismissedState =
            InstallState.Failure(sessionId, InstallStatus.STATUS_FAILURE_DISMISSED)
        // resumePendingSession runs on IO, so the final state is emitted on the main dispatcher.
        withContext(dispatchers.main) { emitFinished(dismissedState) }
    }

    private fun emitSessionUpdate(sessionId: Int) {
        val currentState = stateSource.getState() ?: return
        // A confirmation that arrives after a terminal result must not overwrite it.
        if (currentState is InstallState.Finished) return
        // update state to UserConfirmed here
        stateSource.setState(InstallState.UserConfirmed(sessionId))
    }

    /**
     * dismiss confirmation dialog
     * dismiss 4 seconds after confirmation
     * 4초 이상 확인창을 밟지 못하고 다른 창으로 넘어가면 finished 처리
     */
    private suspend fun waitForProgressWithTimeout(): Boolean {
        // Returns false unless the state is UserConfirmPending, and throws if no progress was
        // recorded. It then waits up to 4000 ms for progressFlow to pass the recorded value. With
        // recorded 30, an emitted 45 within 4 s gives false; if the value stays at 30 the timeout
        // gives null, so the result is true (dismissed).
        val model = modelHolder.model ?: throw ModelNotFoundException("No model found for package name")
        val progress = model.state
        if (progress !is InstallState.UserConfirmPending) return false
        if (progress.committedSessionProgress == -1)
            throw ProgressNotFoundException("No progress data found for package name")

        val isDismissed = withTimeoutOrNull(4000L) {
            model.progressFlow
                .filter { it > progress.committedSessionProgress }
                .first()
            false
        } ?: true

        return isDismissed
    }

    /**
     * Merges APK files and commits the session to the package installer.
     */

    @RequiresApi(LOLLIPOP)
    private suspend fun mergeAndCommit(packageName: String, apkFiles: List<File>) {
        // On a merge failure the opened session is abandoned before throwing, so no half-staged
        // session is left behind.
        val session = openPackageSession(packageName)
        val mergeSuccess = installFileSource.stageApk(session, ApkFileCollection(apkFiles.map(::ApkFile)))
        if (mergeSuccess) {
            commitSession(session)
        } else {
            session.abandon()
            throw MergeFailedException("merge result failure. packageName : $packageName")
        }
    }

    @RequiresApi(LOLLIPOP)
    private fun openPackageSession(packageName: String): PackageInstaller.Session {
        // A full-install session is created for the given package; an IOException from
        // createSession or openSession reaches runInstallation.
        val packageInstaller = context.packageManager.packageInstaller
        val sessionParams =
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(packageName)
            }
        val sessionId = packageInstaller.createSession(sessionParams)
        return packageInstaller.openSession(sessionId)
    }

    private fun disableSai() {
        // The setting is persisted and the in-memory flag updated, so isSaiSupported returns false
        // for the rest of this instance.
        installAvailable = false
        localSource.disableSaiInstaller()
    }

    private fun finishInstallation() = synchronized(lock) {
        // A SAI-capable model yields Failure(-1, UNABLE_TO_USE_SAI), any other model yields
        // NeedsLegacyInstaller, and with no model neither is emitted. SAI is disabled and
        // resources released in every case.
        modelHolder.model?.run {
            when (appDownloaderModel.isSaiCapable) {
                true -> emitStatusForSession(-1, InstallStatus.STATUS_FAILURE_UNABLE_TO_USE_SAI)
                false -> emitFinished(InstallState.NeedsLegacyInstaller())
            }
        }
        disableSai()
        releaseResources()
    }

    private fun releaseResources() {
        progressSource.release()
        sessionStateSource.cleanup()
    }

    /**
     * Under the lock, old sessions are abandoned, the model is created and onInitialize runs
     * synchronously; the launched coroutine then runs outside the lock.
     */
    fun beginInstall(model: AppDownloaderModel, onInitialize: (AppDownloaderModel) -> Unit) {
        synchronized(lock) {
            // clear dangling sessions
            if (buildInfo.isAtLeastSdk(LOLLIPOP)) sessionUtils.abandonOwnSessions()
            modelHolder.createModel(model)
            onInitialize(model)

            // Start merging apks
            scope.launch(dispatchers.io) {
                // When OBB files wait to be moved, this only marks Installing. The APK install
                // begins later, from onObbInstallationStatus on STATUS_SUCCESS.
                if (hasObbFilesToMove(model)) {
                    runInstallation(model, ::startObbInstallation)
                } else runInstallation(model, ::tryForInstallation)
            }
        }
    }

    suspend fun tryForInstallation(appDownloadModel: AppDownloaderModel) {
        // If the model is neither preferred nor capable, it is forced to legacy. If SAI is
        // unsupported, a capable model throws (leading to UNABLE_TO_USE_SAI) and any other model
        // goes to legacy. Otherwise the APKs are merged, which includes the
        // preferred-but-not-capable case.
        if (!appDownloadModel.isSaiPreferred && !appDownloadModel.isSaiCapable) {
            emitFinished(InstallState.NeedsLegacyInstaller(InstallStatus.STATUS_FAILURE_FORCED_TO_SWITCH_TO_LEGACY_INSTALLER))
        } else if (!isSaiSupported()) {
            if (appDownloadModel.isSaiCapable) {
                throw SaiUnavailableException("sai is not able to install package.")
            } else emitFinished(InstallState.NeedsLegacyInstaller())
        } else collectAndMergeApks(appDownloadModel)
    }

    @RequiresApi(LOLLIPOP)
    override fun onSessionStateChanged(
        sessionId: Int,
        sessionState: SaiSessionState
    ) {
        // Event subtypes not listed here are ignored.
        when (sessionState) {
            is SaiSessionState.SessionCreatedEvent -> handleSessionCreated(
                sessionState.packageName,
                sessionId
            )

            is SaiSessionState.SessionStatusEvent -> onSessionStatus(
                sessionId,
                sessionState
            )

            is SaiSessionState.SessionConfirmationEvent -> handleConfirmationIntent(
                sessionId,
                sessionState.confirmationIntent
            )

            is SaiSessionState.SessionIdleEvent -> emitIdleState()
            else -> {}
        }
    }

    override fun onObbInstallationStatus(obbInstallationStatus: InstallResult) {
        when (obbInstallationStatus) {
            // Missing permission only marks Verifying and does not finish; success starts the APK
            // install, and failure reports INSTALL_OBB against the model's session id.
            InstallResult.STATUS_FAILURE_NO_PERMISSION -> stateSource.setState(InstallState.Verifying)
            InstallResult.STATUS_SUCCESS -> startInstallation()
            InstallResult.STATUS_FAILURE -> emitInstallationStatus(InstallStatus.STATUS_FAILURE_INSTALL_OBB)
        }
    }

    /**
     * Reports INSTALL_CREATION with id -1 and abandons sessions, but leaves the model in place.
     */
    fun resetInstallation() {
        emitStatusForSession(-1, InstallStatus.STATUS_FAILURE_INSTALL_CREATION)
        if (buildInfo.isAtLeastSdk(LOLLIPOP)) sessionUtils.abandonOwnSessions()
    }

    /**
     * Records an ABORTED result marked false, unlike emitFinished's true, only if the model's
     * state is not already Finished, then clears the model. Sessions are abandoned even when there
     * is no model.
     */
    fun abort() {
        modelHolder.model?.let {
            if (it.state !is InstallState.Finished) {
                stateSource.setState(
                    InstallState.Finished(
                        InstallState.Failure(it.sessionId, InstallStatus.STATUS_FAILURE_ABORTED),
                        false
                    )
                )
            }
            modelHolder.clear()
        }
        // clear session
        if (buildInfo.isAtLeastSdk(LOLLIPOP)) sessionUtils.abandonOwnSessions()
    }

    fun resumePendingSession() {
        // This is null only when there is no model.
        val sessionId = modelHolder.model?.sessionId
        if (sessionId == null) {
            emitStatusForSession(-1, InstallStatus.STATUS_FAILURE_INSTALL_CREATION)
            return
        }

        scope.launch(dispatchers.io) {
            try {
                if (waitForProgressWithTimeout()) notifyDismissed(sessionId)
                else emitSessionUpdate(sessionId)
            } catch (e: Exception) {
                // Any exception, including missing model or progress, becomes STATUS_FAILURE here,
                // which emitStatusForSession turns into NeedsLegacyInstaller for a model that is
                // not SAI-capable.
                emitStatusForSession(sessionId, InstallStatus.STATUS_FAILURE)
            }
        }
    }

    @RequiresApi(LOLLIPOP)
    fun commitSession(session: PackageInstaller.Session) {
        // The installer result is delivered as a broadcast of this action, to this app only.
        val intent = Intent("action.ACTION_INSTALLER_EVENT").setPackage(context.packageName)
        // Request code 0 and FLAG_UPDATE_CURRENT make every commit reuse one PendingIntent,
        // updating it in place.
        val pendingFlags = when {
            // From API 23 the PendingIntent is mutable so PackageInstaller can add its status
            // extras; its intent names this app's package, so it cannot be redirected. Below
            // that, no flags are passed.
            buildInfo.isAtLeastSdk(M) -> PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            else -> 0
        }
        session.commit(
            PendingIntent.getBroadcast(context, 0, intent, pendingFlags).intentSender
        )
        // Closing only releases this handle; the committed session is not abandoned.
        session.close()
    }

    fun isSaiSupported(): Boolean {
        // Both the API level and the in-memory flag must allow it.
        return buildInfo.isAtLeastSdk(LOLLIPOP) && installAvailable
    }

    /**
     * True only when a model exists and its state reports isLegacyInstallerNeeded; with no model
     * the result is false.
     */
    fun isSessionActive() = modelHolder.model?.state.let {
        it != null && it.isLegacyInstallerNeeded
    }
}
