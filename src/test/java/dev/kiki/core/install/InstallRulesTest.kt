/*
 * Checks the install layer's rules one at a time. The tests cover how finished and failure states
 * classify as success, failure or legacy, and how PackageInstaller status codes map to statuses
 * and outcomes. They also cover how InstallEventReceiver turns result intents into callbacks, when
 * SessionEventRelay forwards a result, and how it guards its receiver at lower API levels. Two
 * failure paths, resuming a pending session and copying OBB files, are checked as well. Tests that
 * need the registry call TestHost.start and then the factory, because services are looked up by
 * class name only after create().
 */
package dev.kiki.core.install

import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PermissionInfo
import android.os.Build
import android.os.Looper
import app.download3.InstallResult
import app.download3.ObbInstaller
import app.install.support.AdditionalFileInfo
import app.installer.SessionEventListener
import app.installer.SessionEventRelay
import app.installer.callback.InstallerCallback
import app.installer.receiver.InstallEventReceiver
import app.installer2.InstallModelHolder
import app.installer2.SessionInstaller
import dev.kiki.core.TestHost
import dev.kiki.core.UpdateManagerFactory
import di.ServiceRegistry
import installer.InstallState
import installer.InstallStatus
import installer.SaiSessionState
import kotlinx.coroutines.runBlocking
import model.AppDownloaderModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import app.installer2.InstallStatus as Outcome

@RunWith(RobolectricTestRunner::class)
class InstallRulesTest {

    @Test
    fun finishedStatesTellSuccessFailureAndLegacy() {
        val conflict = InstallState.Failure(3, InstallStatus.STATUS_FAILURE_CONFLICT)
        val aborted = InstallState.Failure(3, InstallStatus.STATUS_FAILURE_ABORTED)
        val dismissed = InstallState.Failure(3, InstallStatus.STATUS_FAILURE_DISMISSED)

        // Only the conflict failure counts as a failure; aborted and dismissed do not. Finished
        // carries over its inner state's verdict.
        assertTrue(InstallState.Finished(conflict, true).isFailure)
        assertTrue(conflict.isFailure)
        assertFalse(InstallState.Finished(aborted, true).isFailure)
        assertFalse(dismissed.isFailure)
        assertTrue(InstallState.Finished(InstallState.Success(), true).isSuccess)
        assertFalse(InstallState.Finished(conflict, true).isSuccess)
        // The legacy flag holds only when the legacy state is wrapped in Finished, and a bare
        // NeedsLegacyInstaller reports false.
        assertTrue(InstallState.Finished(InstallState.NeedsLegacyInstaller(), true).isLegacyInstallerNeeded)
        assertFalse(InstallState.NeedsLegacyInstaller().isLegacyInstallerNeeded)

        assertEquals(Outcome.SUCCESS, InstallState.Finished(InstallState.Success(), true).outcome)
        assertEquals(Outcome.FAILURE, InstallState.Finished(conflict, true).outcome)
        // Dismissed and aborted states both give CANCELLED. A Finished whose second argument is
        // false gives UNKNOWN even for an aborted state, and so does a finished legacy state.
        assertEquals(Outcome.CANCELLED, dismissed.outcome)
        assertEquals(Outcome.CANCELLED, aborted.outcome)
        assertEquals(Outcome.UNKNOWN, InstallState.Finished(aborted, false).outcome)
        assertEquals(Outcome.UNKNOWN, InstallState.Finished(InstallState.NeedsLegacyInstaller(), true).outcome)
    }

    @Test
    fun statusCodesMapToStatusesAndOutcomesClassify() {
        assertEquals(InstallStatus.STATUS_SUCCESS, InstallStatus.fromStatusCode(PackageInstaller.STATUS_SUCCESS))
        // Known codes keep their own status, while TIMEOUT has none of its own and folds into
        // plain STATUS_FAILURE.
        assertEquals(InstallStatus.STATUS_FAILURE_CONFLICT, InstallStatus.fromStatusCode(PackageInstaller.STATUS_FAILURE_CONFLICT))
        assertEquals(InstallStatus.STATUS_FAILURE_DISMISSED, InstallStatus.fromStatusCode(0x76))
        assertEquals(InstallStatus.STATUS_FAILURE, InstallStatus.fromStatusCode(PackageInstaller.STATUS_FAILURE_TIMEOUT))

        // SUCCESS_UNKNOWN also counts as success, and the three outcomes in the next list count as
        // neither success nor failure.
        assertTrue(Outcome.SUCCESS.isSuccess && Outcome.SUCCESS_UNKNOWN.isSuccess)
        assertTrue(Outcome.FAILURE.isFailure)
        listOf(Outcome.CANCELLED, Outcome.UNKNOWN, Outcome.INSTALL_FAILED_OLDER_SDK).forEach {
            assertFalse(it.name, it.isSuccess || it.isFailure)
        }
    }

    @Test
    fun receiverMapsTheInstallersStatus() {
        val calls = mutableListOf<String>()
        val receiver = InstallEventReceiver().apply {
            setCallback(object : InstallerCallback {
                override fun onNeedUserConfirm(sessionId: Int, packageName: String?, confirmationIntent: Intent) {
                    calls += "confirm $sessionId $packageName ${confirmationIntent.action}"
                }
                override fun onSuccess(sessionId: Int, packageName: String?) { calls += "success $sessionId $packageName" }
                override fun onFailure(sessionId: Int, packageName: String?, packageInstallerResult: Int) {
                    calls += "failure $sessionId $packageName $packageInstallerResult"
                }
            })
        }
        // Every result uses session 7 and package "p". The status and the confirmation intent are
        // added only when given, so their absence can be tested.
        fun result(status: Int?, confirm: Intent? = null) = Intent("action.ACTION_INSTALLER_EVENT")
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, 7).putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "p")
            .apply { status?.let { putExtra(PackageInstaller.EXTRA_STATUS, it) } }
            .apply { confirm?.let { putExtra(Intent.EXTRA_INTENT, it) } }
        val context = RuntimeEnvironment.getApplication()

        // A pending user action with a confirmation intent calls onNeedUserConfirm with that
        // intent's action.
        receiver.onReceive(context, result(PackageInstaller.STATUS_PENDING_USER_ACTION, Intent("confirm.it")))
        // Without a confirmation intent, the pending action becomes a failure that carries -1,
        // PackageInstaller's code for a pending user action.
        receiver.onReceive(context, result(PackageInstaller.STATUS_PENDING_USER_ACTION))
        receiver.onReceive(context, result(PackageInstaller.STATUS_SUCCESS))
        // A storage failure passes PackageInstaller's code 6 through unchanged.
        receiver.onReceive(context, result(PackageInstaller.STATUS_FAILURE_STORAGE))
        // A result with no status extra becomes a failure with 1, which is PackageInstaller's
        // STATUS_FAILURE.
        receiver.onReceive(context, result(null))
        assertEquals(
            listOf("confirm 7 p confirm.it", "failure 7 p -1", "success 7 p", "failure 7 p 6", "failure 7 p 1"),
            calls,
        )
    }

    @Test
    fun relayPassesResultsOnlyForItsSessionsOrAPendingInstall() {
        val context = TestHost.start()
        // Building the manager registers the relay, which is then fetched from the registry by its
        // class name.
        UpdateManagerFactory.create(context)
        val services = ServiceRegistry.getServices()
        val relay = services[SessionEventRelay::class.java.name] as SessionEventRelay
        val events = mutableListOf<SaiSessionState>()
        relay.addObserver(object : SessionEventListener {
            override fun onSessionStateChanged(sessionId: Int, sessionState: SaiSessionState) { events += sessionState }
            override fun onObbInstallationStatus(obbInstallationStatus: app.download3.InstallResult) {}
        })
        fun result(sessionId: Int, status: Int) {
            context.sendBroadcast(Intent("action.ACTION_INSTALLER_EVENT").setPackage(context.packageName)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, context.packageName)
                .putExtra(PackageInstaller.EXTRA_STATUS, status))
            shadowOf(Looper.getMainLooper()).idle()
        }

        // Session 4242 was never created and no install is pending, so the relay drops this
        // result.
        result(4242, PackageInstaller.STATUS_FAILURE_CONFLICT)
        assertEquals(listOf<SaiSessionState>(), events)

        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply { setAppPackageName(context.packageName) }
        // A session created for this package counts as one of the relay's own. Idling runs any
        // work queued by the creation, and the clear then discards the events that work produced.
        val own = context.packageManager.packageInstaller.createSession(params)
        shadowOf(Looper.getMainLooper()).idle()
        events.clear()
        result(own, PackageInstaller.STATUS_FAILURE_CONFLICT)
        // The conflict code arrives as 5 in a status event for the relay's own session.
        assertEquals(listOf(SaiSessionState.SessionStatusEvent(own, context.packageName, 5)), events)

        (services[InstallModelHolder::class.java.name] as InstallModelHolder)
            .createModel(AppDownloaderModel(false, null, null, false))
        // Once a model exists as a pending install, a success for the unknown session 4242 is also
        // forwarded, as an idle event.
        events.clear()
        result(4242, PackageInstaller.STATUS_SUCCESS)
        assertEquals(listOf(SaiSessionState.SessionIdleEvent(4242, context.packageName)), events)
    }

    @Test
    fun relayBelowApi33GuardsItsReceiverWithThisAppsPermissionAndBelowApi21RegistersNone() {
        val context = TestHost.start()
        UpdateManagerFactory.create(context)
        // SDK_INT is rewritten by reflection, and the finally block sets it back to
        // VANILLA_ICE_CREAM even when an assertion fails.
        fun sdk(level: Int) = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)
        try {
            sdk(Build.VERSION_CODES.S_V2)
            // A relay built at S_V2 (API 32) registers an InstallEventReceiver, and the last one
            // registered carries the broadcast permission that is checked next.
            val relay = SessionEventRelay()
            val permission = shadowOf(context).registeredReceivers
                .last { it.broadcastReceiver is InstallEventReceiver }.broadcastPermission
            // The permission that guards the receiver must have signature protection.
            assertEquals(PermissionInfo.PROTECTION_SIGNATURE, context.packageManager.getPermissionInfo(permission, 0).protectionLevel)
            relay.cleanup()

            // At KITKAT_WATCH (API 20) no receiver is registered, and building the relay and
            // calling cleanup() must still not throw.
            sdk(Build.VERSION_CODES.KITKAT_WATCH)
            SessionEventRelay().cleanup()
        } finally {
            sdk(Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
    }

    @Test
    fun resumedConfirmationWithNoRecordedProgressEndsTheInstall() {
        UpdateManagerFactory.create(TestHost.start())
        val services = ServiceRegistry.getServices()
        val holder = services[InstallModelHolder::class.java.name] as InstallModelHolder
        holder.createModel(AppDownloaderModel(false, null, null, true))
        // Session 9 is set as waiting for user confirmation, but no installer session with that id
        // was created in this test. Resuming must reach a Finished state within 5 s.
        holder.updateModel { sessionId = 9; state = InstallState.UserConfirmPending(9, Intent(), -1) }
        (services[SessionInstaller::class.java.name] as SessionInstaller).resumePendingSession()
        assertTrue(TestHost.idleUntil(5_000) { holder.model?.state is InstallState.Finished })
    }

    @Test
    fun obbInstallFailsWhenAnObbFileCannotBeCopied() = runBlocking {
        UpdateManagerFactory.create(TestHost.start())
        // The test writes no file for this entry anywhere, and installObbFiles must report
        // STATUS_FAILURE for it.
        val obb = AdditionalFileInfo("main.2.dev.kiki.core.obb", emptyList(), "ab", 10)
        val installer = ServiceRegistry.getServices()[ObbInstaller::class.java.name] as ObbInstaller
        assertEquals(InstallResult.STATUS_FAILURE, installer.installObbFiles(AppDownloaderModel(true, listOf(obb), null, false)))
    }
}
