/*
 * Runs whole download flows through UpdateManager against StandInServer and watches them through a
 * Recorder listener: the silent flow, hash retries, too little space, diff patches and their
 * fallback, OBB and split files, reuse of finished files, cancel, self-unregistering, clearing on
 * a version change, and install states. host starts the server and a TestHost context with the
 * given free space, then a manager with a fresh Recorder. gets counts requests for a file in the
 * server log, and that count is how the tests tell a fetch from a reuse. Waits idle the host until
 * a recorded condition holds and show the recorded list when they fail.
 */
package dev.kiki.core

import android.content.Context
import android.os.Looper
import app.download.storage.TempFileType
import app.storage.AppFileStorageSecondary
import app.storage.ObbFileStorage
import dev.kiki.core.install.UpdateInfoException
import dev.kiki.core.install.UpdateStateListener
import dev.kiki.core.install.UpdateStatus
import dev.kiki.core.update.UpdateInfoListener
import dev.kiki.core.update.model.UpdateInfo
import di.ServiceRegistry
import io.sigpipe.jbsdiff.Diff
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import usecase.UpdateStateUseCase

@RunWith(RobolectricTestRunner::class)
class DownloadUpdateTest {
    private val server = StandInServer()

    @After
    fun stop() = server.close()

    /**
     * Callbacks arrive on other threads while the test thread reads the lists, so copy-on-write
     * lists keep both sides consistent.
     */
    private class Recorder : UpdateStateListener {
        val statuses = CopyOnWriteArrayList<UpdateStatus>()
        val errors = CopyOnWriteArrayList<Int>()
        val progress = CopyOnWriteArrayList<Pair<Long, Long>>()
        override fun onUpdateStatusChanged(updateStatus: UpdateStatus) { statuses += updateStatus }
        override fun onDownloadProgressChanged(totalBytesToDownload: Long, bytesDownloaded: Long) {
            progress += totalBytesToDownload to bytesDownloaded
        }
        override fun onUpdateErrorHappened(errorCode: Int) { errors += errorCode }
    }

    private lateinit var context: Context

    /**
     * The default free space is 1 GiB (1 shl 30).
     */
    private fun host(free: Long = 1L shl 30): Pair<UpdateManager, Recorder> {
        server.start()
        context = TestHost.start(server.url)
        TestHost.freeSpace(context, free)
        val manager = UpdateManagerFactory.create(context)
        return manager to Recorder().also(manager::registerListener)
    }

    /**
     * The trailing space after the name stops a longer file name with the same prefix from being
     * counted.
     */
    private fun gets(name: String) = File(server.folder, "server.log").readLines().count { "GET /files/$name " in it }

    private fun apkInPlace() = File(context.getExternalFilesDir(null), "kiki/apk/.apk")

    @Test
    fun silentFlowDownloadsChecksAndPutsTheApkInPlace() {
        val (manager, events) = host()
        manager.startUpdateFlow(context, shouldHideUi = true)

        waitFor(events, UpdateStatus.DOWNLOADED)
        // Repeated statuses collapse and everything after the first DOWNLOADED is cut off, so only
        // the order of first occurrences is compared.
        assertEquals(
            listOf(UpdateStatus.DOWNLOADING, UpdateStatus.CHECKING, UpdateStatus.DOWNLOADED),
            events.statuses.distinct().let { it.take(it.indexOf(UpdateStatus.DOWNLOADED) + 1) },
        )
        // The whole 300,000-byte APK is reported as the pair (300,000, 300,000).
        waitForProgress(events, 300_000L)
        assertArrayEquals(File(server.folder, "app.apk").readBytes(), apkInPlace().readBytes())
    }

    /** Progress is reported from IO coroutines, so reports may arrive out of order and late. */
    private fun waitForProgress(events: Recorder, total: Long) = assertTrue(
        events.progress.toString(), TestHost.idleUntil(5_000) { total to total in events.progress },
    )

    /**
     * times lets a second run be awaited on the same Recorder, which still holds the first run's
     * statuses.
     */
    private fun waitFor(events: Recorder, status: UpdateStatus, times: Int = 1) = assertTrue(
        events.statuses.toString(), TestHost.idleUntil(30_000) { events.statuses.count { it == status } >= times },
    )

    @Test
    fun wrongHashIsFetchedAgainThenFailsWithCode10AndARestartFetchesAgain() {
        // With app.apk listed under wrongHash, every download of that file fails its check.
        server.data("wrongHash" to listOf("app.apk"))
        val (manager, events) = host()
        var info: UpdateInfo? = null
        manager.checkUpdateInfoStatus(object : UpdateInfoListener {
            override fun onSuccess(value: UpdateInfo) { info = value }
            override fun onFailure(cause: UpdateInfoException) {}
        })
        assertTrue(TestHost.idleUntil { info != null })
        // The checked info is passed explicitly, so both runs use the same UpdateInfo.
        manager.startUpdateFlow(context, info!!, shouldHideUi = true)

        waitFor(events, UpdateStatus.FAILED)
        assertEquals(listOf(10), events.errors)
        assertTrue(UpdateStatus.DOWNLOADED !in events.statuses)
        // Four attempts; okdownload opens two connections for each (a trial and the body).
        assertEquals(8, gets("app.apk"))

        manager.startUpdateFlow(context, info!!, shouldHideUi = true)
        waitFor(events, UpdateStatus.FAILED, times = 2)
        // The restart gets a fresh retry budget: 8 more requests, 16 in total.
        assertEquals(16, gets("app.apk"))
    }

    @Test
    fun tooLittleFreeSpaceFailsWithCode11() {
        // Five megabytes are kept free, so this leaves room for less than the APK's 300 kB.
        val (manager, events) = host(free = (5L shl 20) + 100_000)
        // An empty temp folder, as an earlier check leaves it, holds no part of the download.
        AppFileStorageSecondary().getTempDownloadFile(context).parentFile!!.mkdirs()
        manager.startUpdateFlow(context, shouldHideUi = true)

        waitFor(events, UpdateStatus.FAILED)
        assertEquals(listOf(11), events.errors)
        // The space check fails before any file request is made.
        assertEquals(0, gets("app.apk"))
    }

    /**
     * Deterministic bytes: newApk keeps the first 100,000 bytes of oldApk, pads with zeros up to
     * 300,000, and changes every fifth byte from offset 100,000, so a patch has real work to do.
     */
    private val oldApk = ByteArray(250_000) { (it * 7 % 253).toByte() }
    private val newApk = oldApk.copyOf(300_000).also { for (i in 100_000 until 300_000 step 5) it[i] = (i % 127).toByte() }

    /** Serves [patch] as the diff from installed version 1, and installs [oldApk] as version 1. */
    private fun diffHost(patch: ByteArray): Pair<UpdateManager, Recorder> {
        server.file("app.apk", newApk)
        server.file("app.patch", patch)
        server.data("patches" to listOf(mapOf("file" to "app.patch", "fromVersionCode" to 1)))
        return host().also {
            // The installed package's publicSourceDir is pointed at oldApk, so the patch is
            // applied against those bytes.
            val installed = File(context.cacheDir, "installed.apk").apply { writeBytes(oldApk) }
            shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
                .applicationInfo!!.publicSourceDir = installed.path
        }
    }

    @Test
    fun diffAgainstTheInstalledVersionIsDownloadedAndApplied() {
        // The patch is bsdiff output compressed as raw deflate (level 9, no zlib header), and it
        // is served in that form.
        val bsdiff = ByteArrayOutputStream().also { Diff.diff(oldApk, newApk, it) }.toByteArray()
        val deflated = ByteArrayOutputStream().also { out ->
            DeflaterOutputStream(out, Deflater(9, true)).use { it.write(bsdiff) }
        }.toByteArray()
        val (manager, events) = diffHost(deflated)
        manager.startUpdateFlow(context, shouldHideUi = true)

        waitFor(events, UpdateStatus.DOWNLOADED)
        assertTrue(gets("app.patch") > 0)
        // The full APK is never requested, so the patch alone rebuilt newApk.
        assertEquals(0, gets("app.apk"))
        assertArrayEquals(newApk, apkInPlace().readBytes())
    }

    @Test
    fun failedPatchFallsBackToTheFullDownload() {
        // These bytes are not a valid patch, so the flow must fetch app.apk and still end with
        // newApk.
        val (manager, events) = diffHost("not a patch".toByteArray())
        manager.startUpdateFlow(context, shouldHideUi = true)

        waitFor(events, UpdateStatus.DOWNLOADED)
        assertTrue(gets("app.patch") > 0)
        assertTrue(gets("app.apk") > 0)
        assertArrayEquals(newApk, apkInPlace().readBytes())
    }

    @Test
    fun obbAndSplitFilesAreDownloadedBesideTheApkInBatchOrder() {
        ShadowEnvironment.addExternalDir(server.folder.resolve("sdcard").path)
        val obb = server.file("main.2.dev.kiki.core.obb", ByteArray(50_000) { 1 })
        val split = server.file("split_config", ByteArray(40_000) { 2 })
        server.data("obbFiles" to listOf(obb.name), "appFiles" to listOf(split.name))
        val (manager, events) = host()
        manager.startUpdateFlow(context, shouldHideUi = true)

        waitFor(events, UpdateStatus.DOWNLOADED)
        // Each file's first request gives the order (obb, split, apk), and distinct removes the
        // extra connections per attempt.
        val order = File(server.folder, "server.log").readLines().filter { "GET /files/" in it }
            .map { it.substringAfter("/files/").substringBefore(" ") }.distinct()
        assertEquals(listOf(obb.name, split.name, "app.apk"), order)
        // Worked total: 50,000 + 40,000 + 300,000 = 390,000 bytes.
        waitForProgress(events, 390_000L)
        val apkDir = File(context.getExternalFilesDir(null), "kiki/apk")
        assertArrayEquals(obb.readBytes(), File(context.obbDir, obb.name).readBytes())
        // A split file is stored under its name plus .apk, and with splits present the base APK is
        // named -Base.apk instead of .apk.
        assertArrayEquals(split.readBytes(), File(apkDir, "split_config.apk").readBytes())
        assertArrayEquals(File(server.folder, "app.apk").readBytes(), File(apkDir, "-Base.apk").readBytes())
    }

    @Test
    fun obbFilesDownloadedIntoTheirTempFilesAreCheckedAndNotFetchedAgain() {
        ShadowEnvironment.addExternalDir(server.folder.resolve("sdcard").path)
        // Two 30,000-byte OBB files, one filled with 0 and the other with 1.
        val obbs = listOf("main.2.dev.kiki.core.obb", "patch.2.dev.kiki.core.obb")
            .mapIndexed { i, name -> server.file(name, ByteArray(30_000) { i.toByte() }) }
        server.data("obbFiles" to obbs.map { it.name })
        val (manager, events) = host()
        manager.startUpdateFlow(context, shouldHideUi = true)
        waitFor(events, UpdateStatus.DOWNLOADED)
        // Both files downloaded, but not yet moved out of their temp files.
        obbs.forEach { obb ->
            val temp = ObbFileStorage().apply { pathSuffix = obb.name }.getTempDownloadFile(context, TempFileType.INTERNAL_TEMP)
            // The move back into each INTERNAL_TEMP file must succeed, or the second run would not
            // start from temp files.
            assertTrue(File(context.obbDir, obb.name).renameTo(temp))
        }

        manager.startUpdateFlow(context, shouldHideUi = true)
        waitFor(events, UpdateStatus.DOWNLOADED, times = 2)
        // Two requests per file in total are the first run's trial and body, so the second run
        // checked the temp files and moved them without fetching.
        obbs.forEach { assertEquals(2, gets(it.name)) }
        obbs.forEach { assertArrayEquals(it.readBytes(), File(context.obbDir, it.name).readBytes()) }
    }

    @Test
    fun validDownloadedFileIsNotFetchedAgain() {
        val (manager, events) = host()
        manager.startUpdateFlow(context, shouldHideUi = true)
        waitFor(events, UpdateStatus.DOWNLOADED)
        val fetched = gets("app.apk")

        manager.startUpdateFlow(context, shouldHideUi = true)
        waitFor(events, UpdateStatus.DOWNLOADED, times = 2)
        // An unchanged request count shows that the finished APK was reused.
        assertEquals(fetched, gets("app.apk"))
    }

    @Test
    fun cancelTellsListenersCanceledAndStopsCallbacks() {
        val (manager, events) = host()
        manager.startUpdateFlow(context, shouldHideUi = true)
        waitFor(events, UpdateStatus.DOWNLOADING)
        manager.cancelUpdateFlow()
        // A snapshot taken right after cancel, before any idling; CANCELED must already be the
        // last status recorded at this point.
        val seen = events.statuses.size to events.progress.size

        assertEquals(UpdateStatus.CANCELED, events.statuses.last())
        // Idles for 5 seconds on a condition that never holds, so any late callback would have
        // time to arrive and change the counts.
        TestHost.idleUntil(5_000) { false }
        assertEquals(seen, events.statuses.size to events.progress.size)

        // A later flow runs, and its statuses reach the listeners again.
        manager.startUpdateFlow(context, shouldHideUi = true)
        waitFor(events, UpdateStatus.DOWNLOADED)
    }

    @Test
    fun aListenerMayUnregisterItselfFromItsCallback() {
        val (manager, events) = host()
        // This listener removes itself during its first status callback, and the Recorder must
        // still see the flow reach DOWNLOADED.
        manager.registerListener(object : UpdateStateListener {
            override fun onUpdateStatusChanged(updateStatus: UpdateStatus) { manager.unregisterListener(this) }
        })
        manager.startUpdateFlow(context, shouldHideUi = true)
        waitFor(events, UpdateStatus.DOWNLOADED)
    }

    @Test
    fun newInstalledVersionClearsTheStoredFilesOnce() {
        val (manager, events) = host()
        manager.startUpdateFlow(context, shouldHideUi = true)
        waitFor(events, UpdateStatus.DOWNLOADED)
        assertTrue(apkInPlace().exists())

        // Creating a manager for the newer installed version 2 deletes the stored APK.
        UpdateManagerFactory.create(TestHost.start(server.url, installedVersionCode = 2))
        assertFalse(apkInPlace().exists())
        apkInPlace().writeBytes(newApk)
        // A second create for the same version keeps the newly written file, so clearing happens
        // once per version change.
        UpdateManagerFactory.create(TestHost.start(server.url, installedVersionCode = 2))
        assertTrue(apkInPlace().exists())
    }

    @Test
    fun installStatesReachListenersWithTheInstallersErrorCode() {
        val (_, events) = host()
        // This is the same registered use case whose states the manager passes on to its
        // listeners.
        val useCase = ServiceRegistry.getServices()[UpdateStateUseCase::class.java.name] as UpdateStateUseCase
        // Pending main-looper work runs first, so the manager's setup has finished before the
        // states are emitted.
        shadowOf(Looper.getMainLooper()).idle()
        CoroutineScope(Dispatchers.IO).launch { useCase.updateState(); useCase.onFailure(-5); useCase.onSuccess(); useCase.resetState() }

        assertTrue(TestHost.idleUntil { events.statuses.size == 4 })
        // INSTALL_FAILED reaches listeners as FAILED, along with the -5 that onFailure stored.
        assertEquals(listOf(UpdateStatus.INSTALLING, UpdateStatus.FAILED, UpdateStatus.INSTALLED, UpdateStatus.NONE), events.statuses)
        assertEquals(listOf(-5), events.errors)
    }
}
