/*
 * Tests the update screen's UI: it opens the screen through TestHost, clicks the primary button or
 * the action icon, and checks the views and the UpdateStatus values a registered listener
 * collects. open configures and starts StandInServer, optionally behind SlowRelay so a download
 * can be seen in progress, then creates the manager and waits until the card shows its Update
 * button. @After closes both the relay and the server.
 */
package dev.kiki.core

import android.app.Activity
import android.content.Context
import app.download.model.DownloadingState
import app.progress.DownloadProgress
import app.update.UpdateController
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import dev.kiki.core.install.UpdateStateListener
import dev.kiki.core.install.UpdateStatus
import di.ServiceRegistry
import java.io.Closeable
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import usecase.UpdateStateUseCase

/** The download as a user drives it from the update screen's button. */
@RunWith(RobolectricTestRunner::class)
class ScreenDownloadTest {
    private val server = StandInServer()
    private var relay: Closeable? = null

    @After
    fun stop() {
        relay?.close()
        server.close()
    }

    /**
     * A relay to the stand-in server that passes the answers on in small, slow pieces (a slow
     * network); the file addresses in them are turned to the relay (both ports have five digits).
     */
    private class SlowRelay(private val port: Int) : Closeable {
        /**
         * Port 0 lets the system choose a free port.
         */
        private val socket = ServerSocket(0)
        val url = "http://127.0.0.1:${socket.localPort}/"
        /**
         * ISO-8859-1 maps each byte to one character and back unchanged. With both ports five
         * digits long, ":41234/" becoming ":52011/" keeps every length, so Content-Length stays
         * correct.
         */
        private fun relayed(bytes: ByteArray, n: Int) =
            String(bytes, 0, n, Charsets.ISO_8859_1).replace(":$port/", ":${socket.localPort}/").toByteArray(Charsets.ISO_8859_1)
        init {
            // The accept loop ends when close makes accept throw.
            thread(isDaemon = true) {
                while (true) {
                    val client = runCatching { socket.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) {
                        // Each client gets its own upstream connection. Requests are copied
                        // through unchanged on a separate thread, and responses are read at most
                        // 4096 bytes at a time, rewritten, and followed by a 30 ms pause, so the
                        // 300,000-byte APK needs at least 74 reads, about 2.2 seconds.
                        Socket("127.0.0.1", port).use { upstream ->
                            thread(isDaemon = true) { runCatching { client.getInputStream().copyTo(upstream.getOutputStream()) } }
                            runCatching {
                                val buffer = ByteArray(4096)
                                while (true) {
                                    val n = upstream.getInputStream().read(buffer).takeIf { it >= 0 } ?: break
                                    client.getOutputStream().write(relayed(buffer, n))
                                    Thread.sleep(30)
                                }
                            }
                            // The client is closed once the upstream response ends.
                            client.close()
                        }
                    }
                }
            }
        }
        /**
         * Only the listening socket is closed; connections already open run on daemon threads.
         */
        override fun close() = socket.close()
    }

    /**
     * Filled from callback threads and read by the test thread.
     */
    private val statuses = CopyOnWriteArrayList<UpdateStatus>()
    private lateinit var context: Context

    /** Opens the update screen as a host does, with free space registered, and waits for the card. */
    private fun open(vararg data: Pair<String, Any?>, slow: Boolean = false): Activity {
        server.data(*data)
        server.start()
        // The relay forwards to the server's port, and the host is given the relay's URL instead.
        val url = if (slow) SlowRelay(URL(server.url).port).also { relay = it }.url else server.url
        context = TestHost.start(url)
        TestHost.freeSpace(context)
        val manager = UpdateManagerFactory.create(context)
        manager.registerListener(object : UpdateStateListener {
            override fun onUpdateStatusChanged(updateStatus: UpdateStatus) { statuses += updateStatus }
            override fun onDownloadProgressChanged(totalBytesToDownload: Long, bytesDownloaded: Long) {}
            override fun onUpdateErrorHappened(errorCode: Int) {}
        })
        val activity = TestHost.openUpdateScreen(manager).get()
        assertTrue("no card", TestHost.runUntil { activity.button.isShown && activity.button.text.toString() == "Update" })
        return activity
    }


    private val Activity.button: TextView get() = findViewById(R.id.primary_button)
    private val Activity.sizeText: TextView get() = findViewById(R.id.download_state_textView)
    private val Activity.actionIcon: ImageView get() = findViewById(R.id.download_action_button)
    private fun Activity.progressShown() = findViewById<View>(R.id.progressbar).isShown

    private fun gets(name: String) = File(server.folder, "server.log").readLines().count { "GET /files/$name " in it }

    /**
     * The total is 300,000 / 1024 = 292.97 KB, and any downloaded amount may come before it.
     */
    private val sizes = Regex("""[\d.]+ KB / 292\.97 KB""")

    private fun waitFor(status: UpdateStatus) = assertTrue(statuses.toString(), TestHost.runUntil { status in statuses })

    @Test
    fun updateButtonDownloadsShowingTheSizesThenTellsDownloaded() {
        val activity = open(slow = true)
        activity.button.performClick()

        // The download counts as visible once the progress bar and the size text show while the
        // button is hidden.
        assertTrue("no progress", TestHost.runUntil { activity.progressShown() && sizes.matches(activity.sizeText.text) })
        assertTrue(!activity.button.isShown)
        waitFor(UpdateStatus.DOWNLOADED)
        val apk = File(context.getExternalFilesDir(null), "kiki/apk/.apk")
        assertArrayEquals(File(server.folder, "app.apk").readBytes(), apk.readBytes())
    }

    @Test
    fun aStateAndAProgressArrivingTogetherAreBothShown() {
        val activity = open()
        val services = ServiceRegistry.getServices()
        // The flow is cast to MutableSharedFlow so the test can inject a progress value directly.
        val progress = (services[UpdateController::class.java.name] as UpdateController).progressFlowView
        val sent = CoroutineScope(Dispatchers.IO).launch {
            (services[UpdateStateUseCase::class.java.name] as UpdateStateUseCase).updateState(DownloadingState)
            (progress as MutableSharedFlow<DownloadProgress>).emit(DownloadProgress(300_000, 50, 150_000))
        }
        // Both reach the screen in one pass of its message loop.
        Thread.sleep(500)
        assertTrue(TestHost.idleUntil { sent.isCompleted })
        assertTrue(activity.progressShown())
        // Worked: 150,000 / 1024 = 146.48 KB of 300,000 / 1024 = 292.97 KB.
        assertEquals("146.48 KB / 292.97 KB", activity.sizeText.text.toString())
    }

    @Test
    fun wrongHashStopsWithTheRefreshIconWhichDownloadsAgain() {
        val activity = open("wrongHash" to listOf("app.apk"))
        activity.button.performClick()

        waitFor(UpdateStatus.FAILED)
        assertTrue(TestHost.runUntil { activity.actionIcon.isShown })
        // After a failure, the action icon shows the refresh drawable.
        assertEquals(R.drawable.kiki_ic_round_refresh_24, shadowOf(activity.actionIcon.drawable).createdFromResId)
        val fetched = gets("app.apk")
        assertTrue(fetched > 0)
        // Clearing the statuses makes the next wait see only the second FAILED.
        statuses.clear()

        activity.actionIcon.performClick()
        waitFor(UpdateStatus.FAILED)
        // Clicking the refresh icon downloads the file again, so the request count rises.
        assertTrue(gets("app.apk") > fetched)
    }

    @Test
    fun closeIconDuringTheDownloadCancelsIt() {
        val activity = open(slow = true)
        activity.button.performClick()
        assertTrue("no progress", TestHost.runUntil { sizes.matches(activity.sizeText.text) && activity.actionIcon.isShown })
        // While the download runs, the action icon shows the close drawable.
        assertEquals(R.drawable.kiki_ic_round_close_24, shadowOf(activity.actionIcon.drawable).createdFromResId)

        activity.actionIcon.performClick()
        waitFor(UpdateStatus.CANCELED)
        // The whole file would take about two seconds more through the relay.
        TestHost.runUntil(4_000) { false }
        // DOWNLOADED must not arrive after the cancel.
        assertTrue(statuses.toString(), UpdateStatus.DOWNLOADED !in statuses)
    }
}
