/*
 * Prepares the Robolectric application the way an SDK host would present it, and gives tests loops
 * that run the main looper until a condition holds. start() must run before the factory is used.
 * It writes the installed version code and the meta-data into the shadow package info, creates the
 * download provider, and clears the factory's cached manager so the next create() builds a new
 * one. idleUntil and runUntil poll a predicate against a wall-clock deadline. freeSpace sets fake
 * storage statistics, and openUpdateScreen forwards the activity launch that the manager requests.
 */
package dev.kiki.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Looper
import com.liulishuo.okdownload.OkDownloadProvider
import dev.kiki.core.ui.UpdateActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowStatFs
import java.time.Duration

/**
 * Plays the device's and the host app's part for a test: Robolectric creates the manifest's content
 * providers only when they are first resolved and keeps the factory's manager across tests, and
 * the host's manifest meta-data (app token, server address) and installed version are set here.
 */
object TestHost {
    fun start(
        serverUrl: String? = null,
        token: String? = StandInServer.TOKEN,
        installedVersionCode: Long = 1,
    ): Application {
        val app = RuntimeEnvironment.getApplication()
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        info.longVersionCode = installedVersionCode
        // The whole meta-data bundle is replaced each time, so passing null for the token or the
        // URL leaves that key out entirely.
        info.applicationInfo!!.metaData = Bundle().apply {
            token?.let { putString("dev.kiki.core.APP_TOKEN", it) }
            serverUrl?.let { putString("dev.kiki.core.SERVER_URL", it) }
        }
        Robolectric.setupContentProvider(OkDownloadProvider::class.java, "dev.kiki.core.com.liulishuo.okdownload")
        // Writing null into the private static instance field makes the next
        // UpdateManagerFactory.create() build a manager from the meta-data set above, rather than
        // return one bound to an earlier test's server.
        UpdateManagerFactory::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return app
    }

    /** Runs the main looper (and waits for other threads) until [done] holds or the time is up. */
    fun idleUntil(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // idle() runs only the tasks that are already due and does not advance the looper
            // clock. The sleep that follows gives background threads time to post more work.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(10)
        }
        // After the deadline the condition is checked once more, so a condition met during the
        // final sleep still counts as success.
        return done()
    }

    /** Runs the main looper with the clock moving (frames, smooth scrolls, delays) until [done]. */
    fun runUntil(timeoutMs: Long = 30_000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // Each pass advances the looper clock by 16 ms, about one frame at 60 Hz, so
            // animations and delayed posts make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            if (done()) return true
            Thread.sleep(5)
        }
        return done()
    }

    /** The device's free space for the app's internal, external and OBB storage. */
    fun freeSpace(context: Context, bytes: Long = 1L shl 30) {
        // Blocks are counted at 4096 bytes each. The default of 1 GiB (1 shl 30) gives 262,144
        // blocks, which are registered as the total, free and available counts.
        val blocks = (bytes / 4096).toInt()
        // The stats are registered on the parent of each directory, and the external and OBB
        // directories are skipped when they are null.
        listOfNotNull(context.filesDir.parentFile, context.getExternalFilesDir(null)?.parentFile, context.obbDir?.parentFile)
            .forEach { ShadowStatFs.registerStats(it, blocks, blocks, blocks) }
    }

    /** Opens the update screen as [manager]'s startUpdateFlow(activity) asks a host activity to. */
    fun openUpdateScreen(manager: UpdateManager): ActivityController<UpdateActivity> {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        manager.startUpdateFlow(host)
        // startUpdateFlow only asks the host activity to start an activity. The intent recorded on
        // the host's shadow is then launched as UpdateActivity, so its extras arrive unchanged.
        return Robolectric.buildActivity(UpdateActivity::class.java, shadowOf(host).nextStartedActivity).setup()
    }
}
