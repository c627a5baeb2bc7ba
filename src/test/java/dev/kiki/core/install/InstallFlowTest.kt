/*
 * Runs the silent install path end to end. A manager downloads the APK from StandInServer, and the
 * test starts InstallService from the intent the SDK asked the system to start. StagingSession
 * captures what the service writes into the PackageInstaller session and when it commits. The test
 * then answers through the captured receiver with a status and checks the statuses and error codes
 * that the listener recorded. StagingSession.all is static, so stop() clears it after each test
 * along with closing the server.
 */
package dev.kiki.core.install

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import app.install.action.InstallAction
import app.install.start
import app.installer2.InstallModelHolder
import app.installer2.InstallStatus as Outcome
import dev.kiki.core.StandInServer
import dev.kiki.core.TestHost
import dev.kiki.core.UpdateManagerFactory
import dev.kiki.core.installer.service.InstallService
import di.ServiceRegistry
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowEnvironment

/**
 * The device's session as a real one behaves: Robolectric's drops the written bytes, has no staging
 * progress, and its commit at once reports success without PackageInstaller's status extras. This
 * one keeps the written bytes and the commit's result receiver, for the run to answer through it.
 */
@Implements(PackageInstaller.Session::class)
class StagingSession : ShadowPackageInstaller.ShadowSession() {
    /**
     * Every byte the SDK writes lands here, so a test can compare the staged bytes with the served
     * APK.
     */
    val bytes = ByteArrayOutputStream()
    var resultReceiver: IntentSender? = null
    /**
     * The private sessionId field of the parent shadow is read by reflection, so answer() can put
     * it in the result extras.
     */
    val sessionId get() = ShadowPackageInstaller.ShadowSession::class.java.getDeclaredField("sessionId")
        .apply { isAccessible = true }.getInt(this)

    @Implementation
    protected fun setStagingProgress(progress: Float) {}

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream {
        // The parent stream is still opened, so the parent shadow keeps its own bookkeeping for
        // the session, and it is closed together with the returned stream. Each call to openWrite
        // adds this session to all again, so awaitCommit's single() expects exactly one write per
        // test.
        val shadowStream = super.openWrite(name, offsetBytes, lengthBytes)
        all += this
        return object : OutputStream() {
            /**
             * Writes go only to bytes, and the parent stream receives none of them.
             */
            override fun write(b: Int) = bytes.write(b)
            override fun write(b: ByteArray, off: Int, len: Int) = bytes.write(b, off, len)
            override fun close() = shadowStream.close()
        }
    }

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        // This only records the receiver. Nothing reaches the SDK until the test calls answer().
        resultReceiver = statusReceiver
    }

    /** The system's answer to this committed session, through the receiver the SDK gave it. */
    fun answer(status: Int, confirm: Intent? = null) {
        val app = RuntimeEnvironment.getApplication()
        // The extras carry the status, the session id and the package name, and the confirmation
        // intent is added only when one is given.
        resultReceiver!!.sendIntent(app, 0, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
            .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, app.packageName)
            .apply { confirm?.let { putExtra(Intent.EXTRA_INTENT, it) } }, null, null)
    }

    /**
     * This list is shared by every test running in the same JVM.
     */
    companion object { val all = CopyOnWriteArrayList<StagingSession>() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StagingSession::class])
class InstallFlowTest {
    private val server = StandInServer()
    /**
     * Copy-on-write lists let the test thread read the lists while the listener callbacks append
     * to them.
     */
    private val statuses = CopyOnWriteArrayList<UpdateStatus>()
    private val errors = CopyOnWriteArrayList<Int>()
    private lateinit var app: Application

    @After
    fun stop() {
        server.close()
        StagingSession.all.clear()
    }

    /** A host app's silent update, up to the downloaded APK. */
    private fun download(vararg data: Pair<String, Any?>) {
        server.data(*data)
        server.start()
        app = TestHost.start(server.url)
        // Registers 1 GiB of free space on every storage area, so the flow's storage check sees
        // room for the APK.
        TestHost.freeSpace(app)
        val manager = UpdateManagerFactory.create(app)
        manager.registerListener(object : UpdateStateListener {
            override fun onUpdateStatusChanged(updateStatus: UpdateStatus) { statuses += updateStatus }
            override fun onUpdateErrorHappened(errorCode: Int) { errors += errorCode }
        })
        // With shouldHideUi set, the flow runs with the application as its context and opens no
        // screen.
        manager.startUpdateFlow(app, shouldHideUi = true)
        assertTrue("statuses $statuses", TestHost.idleUntil(30_000) { UpdateStatus.DOWNLOADED in statuses })
    }

    /** The system starts the service the SDK asked for. */
    private fun startService(): ServiceController<InstallService> {
        var intent: Intent? = null
        // Robolectric records startService calls but does not run them. The loop therefore polls
        // for the recorded intent and builds the service from it.
        assertTrue(TestHost.idleUntil { shadowOf(app).nextStartedService?.also { intent = it } != null })
        // The service is created and then given its first start command, with flags 0 and start id
        // 1.
        return Robolectric.buildService(InstallService::class.java, intent).create().startCommand(0, 1)
    }

    /** The session the SDK committed. */
    private fun awaitCommit(): StagingSession {
        assertTrue("no commit", TestHost.idleUntil { StagingSession.all.any { it.resultReceiver != null } })
        // single() fails if the list holds anything other than exactly one entry.
        return StagingSession.all.single()
    }

    @Test
    fun sessionInstallStagesTheApkAndEndsInstalled() {
        download()
        assertTrue("statuses $statuses", TestHost.idleUntil { UpdateStatus.INSTALLING in statuses })
        startService()
        val session = awaitCommit()
        // The staged bytes must equal the served APK byte for byte.
        assertArrayEquals(File(server.folder, "app.apk").readBytes(), session.bytes.toByteArray())
        // The result receiver is an intent for this app's package alone.
        val result = Intent("action.ACTION_INSTALLER_EVENT").setPackage(app.packageName)
        // FLAG_NO_CREATE returns null unless a matching PendingIntent already exists, so a
        // non-null result shows that the SDK built one for this package-bound intent.
        assertNotNull(PendingIntent.getBroadcast(app, 0, result, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE))

        session.answer(PackageInstaller.STATUS_SUCCESS)
        assertTrue("statuses $statuses", TestHost.idleUntil { UpdateStatus.INSTALLED in statuses })
        assertEquals(listOf<Int>(), errors)
        // A successful install must leave no open sessions behind.
        assertEquals(listOf<Any>(), app.packageManager.packageInstaller.mySessions)
    }

    @Test
    fun failedSessionEndsInstallFailedWithTheCode() {
        download()
        startService()
        awaitCommit().answer(PackageInstaller.STATUS_FAILURE_CONFLICT)
        assertTrue("statuses $statuses", TestHost.idleUntil { UpdateStatus.FAILED in statuses })
        assertEquals(UpdateStatus.FAILED, statuses.last())
        // errors holds the outcome's status code, not PackageInstaller's conflict code.
        assertEquals(listOf(Outcome.FAILURE.statusCode), errors)
    }

    @Test
    fun cancelActionAbortsTheInstallAndItsSession() {
        download()
        val service = startService()
        val session = awaitCommit()
        // start() asks for the cancel action as another service start. The controller delivers
        // that intent to the running service with start id 2.
        start(app, InstallAction.CANCEL_INSTALL_ACTION)
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        // The condition never holds, so this simply runs the looper for a full second to let the
        // cancel work finish.
        TestHost.idleUntil(1_000) { false }
        assertEquals(listOf<Any>(), app.packageManager.packageInstaller.mySessions)

        // A late success answer for the aborted session must still leave NONE as the last status.
        session.answer(PackageInstaller.STATUS_SUCCESS)
        TestHost.idleUntil(1_000) { false }
        assertEquals(UpdateStatus.NONE, statuses.last())
    }

    @Test
    fun obbFilesLeftInTempAreCopiedToTheObbFolderBeforeTheApkSession() {
        val obb = server.file("main.2.dev.kiki.core.obb", ByteArray(50_000) { 1 })
        // The OBB file is served next to the APK and listed under obbFiles, so the download
        // fetches it along with the APK.
        download("obbFiles" to listOf(obb.name))
        // The shared storage with the OBB folder is mounted only now, after the download.
        ShadowEnvironment.addExternalDir(server.folder.resolve("sdcard").path)
        startService()
        awaitCommit()
        // The copy in the OBB folder must match the served file byte for byte.
        assertArrayEquals(obb.readBytes(), File(app.obbDir, obb.name).readBytes())
        // The copy's progress reaches the install's model in percent of the OBB bytes.
        assertEquals(100, (ServiceRegistry.getServices()[InstallModelHolder::class.java.name] as InstallModelHolder).model!!.progress)
    }
}
