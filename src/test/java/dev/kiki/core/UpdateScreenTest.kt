/*
 * Drives UpdateActivity end to end against StandInServer. Each test writes the server data, starts
 * the server, points the host meta-data at it, opens the screen through the manager, and then
 * polls until the expected row or button state appears. The list holds a spacer row at position 0
 * and a content row at position 1, which shows loading, an error or the card depending on the
 * fetch. HeldRelay sits between the app and the server in the loading test so the response can be
 * held back. stop() closes the server after every test.
 */
package dev.kiki.core

import android.app.Activity
import android.graphics.Typeface
import android.os.Looper
import android.os.storage.StorageManager
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dev.kiki.core.ui.UpdateActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.Closeable
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class UpdateScreenTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own server and
     * folder.
     */
    private val server = StandInServer()

    @After
    fun stop() = server.close()

    /** A relay to the stand-in server that holds every connection until [release] (a slow network). */
    private class HeldRelay(port: Int) : Closeable {
        // Port 0 lets the system choose a free port, which url then reads back.
        private val socket = ServerSocket(0)
        private val gate = CountDownLatch(1)
        val url = "http://127.0.0.1:${socket.localPort}/"
        init {
            thread(isDaemon = true) {
                while (true) {
                    // After close() shuts the socket, accept() throws, runCatching turns that into
                    // null, and the loop ends.
                    val client = runCatching { socket.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) {
                        // Every connection waits on the same latch, including connections that
                        // arrive later. After release() the await returns at once.
                        gate.await()
                        // Bytes are copied in both directions: request bytes on a side thread,
                        // response bytes on this thread. The client is closed once the server's
                        // response stream ends.
                        Socket("127.0.0.1", port).use { upstream ->
                            thread(isDaemon = true) { runCatching { client.getInputStream().copyTo(upstream.getOutputStream()) } }
                            runCatching { upstream.getInputStream().copyTo(client.getOutputStream()) }
                            client.close()
                        }
                    }
                }
            }
        }
        fun release() = gate.countDown()
        override fun close() = socket.close()
    }

    /** Opens the update screen the way a host does, with the server answering [data]. */
    private fun open(
        vararg data: Pair<String, Any?>,
        installed: Long = 1,
        relay: (String) -> String = { it },
    ): ActivityController<UpdateActivity> {
        // The data is written before start(), so start() sees an existing data file and does not
        // write its defaults. relay can replace the URL that the app is given.
        server.data(*data)
        server.start()
        val context = TestHost.start(relay(server.url), installedVersionCode = installed)
        return TestHost.openUpdateScreen(UpdateManagerFactory.create(context))
    }


    private val Activity.list: RecyclerView get() = findViewById(R.id.recyclerView)
    private val Activity.button: TextView get() = findViewById(R.id.primary_button)

    /** The row at [position] when it is wholly inside the list, else null. */
    private fun Activity.row(position: Int): View? = list.findViewHolderForAdapterPosition(position)?.itemView
        ?.takeIf { it.isShown && it.top >= 0 && it.bottom <= list.height }

    /**
     * This throws when row 1 is missing or is still the loading or error row. awaitCard turns the
     * throw into a polled condition through runCatching.
     */
    private fun Activity.card(): View = row(1)?.takeIf { it.findViewById<View>(R.id.name) != null }!!

    private fun Activity.awaitCard(): View {
        // The wait also covers the primary button, so later assertions on its text see the bound
        // state.
        assertTrue("no card", TestHost.runUntil { runCatching { card() }.isSuccess && button.isShown })
        return card()
    }

    private fun awaitClosed(activity: Activity) = assertTrue("still open", TestHost.runUntil { activity.isFinishing })

    private fun View.text(id: Int) = findViewById<TextView>(id).text

    @Test
    fun showsLoadingThenTheCard() {
        var relay: HeldRelay? = null
        // The app is given the relay's URL instead of the server's, and the closed gate keeps the
        // loading row on screen until release().
        val activity = open { url -> HeldRelay(URL(url).port).also { relay = it }.url }.get()
        assertTrue("no loading row", TestHost.runUntil { activity.row(1)?.findViewById<View>(R.id.progressbar)?.isShown == true })
        relay!!.release()
        val card = activity.awaitCard()
        assertEquals("Demo", card.text(R.id.name).toString())
        val version = card.text(R.id.version) as Spanned
        assertEquals("2.0", version.toString())
        // The single bold span covers the first three characters, which are exactly "2.0".
        assertEquals(Typeface.BOLD, version.getSpans(0, 3, StyleSpan::class.java).single().style)
        assertTrue(card.findViewById<View>(R.id.downloadSize).isShown)
        // The 300,000-byte default APK divided by 1024 gives 292.96875, which is shown with two
        // decimals.
        assertEquals("292.97 KB", card.text(R.id.downloadSize).toString())
        assertEquals("A demo app", card.text(R.id.description).toString())
        assertEquals("Faster\nFixes", card.text(R.id.releaseNoteTextView).toString())
        assertTrue(card.findViewById<View>(R.id.releaseNoteButton).isShown)
        assertNotNull(card.findViewById<ImageView>(R.id.icon).drawable)
        assertTrue(card.findViewById<View>(R.id.closeButton).isShown)
        assertEquals("Update", activity.button.text.toString())
        relay!!.close()
    }

    @Test
    fun immediateUpdateWithNothingNewHasNoCloseSizeOrUpdate() {
        // The APK is emptied, and the installed code of 2 equals the server's default versionCode
        // of 2.
        server.file("app.apk", ByteArray(0))
        val card = open("updateType" to "IMMEDIATE", installed = 2).get().let { activity ->
            val card = activity.awaitCard()
            assertTrue(TestHost.runUntil { activity.button.text.toString() == "No update available" })
            card
        }
        assertEquals(View.INVISIBLE, card.findViewById<View>(R.id.closeButton).visibility)
        assertEquals(View.GONE, card.findViewById<View>(R.id.downloadSize).visibility)
    }

    @Test
    fun serverErrorShowsTheErrorAndRetryShowsTheCard() {
        // failWith makes the server answer with status 500, and the error row's text starts with
        // "HTTP 500".
        val activity = open("failWith" to 500).get()
        assertTrue("no error row", TestHost.runUntil { activity.row(1)?.findViewById<View>(R.id.errorTextView) != null })
        assertTrue(activity.row(1)!!.text(R.id.errorTextView).startsWith("HTTP 500"))
        // The data is rewritten without failWith, so the request sent by the retry click succeeds.
        server.data()
        activity.row(1)!!.findViewById<View>(R.id.errorRetryButton).performClick()
        assertEquals("Demo", activity.awaitCard().text(R.id.name).toString())
        // The list was submitted twice, and its scrolls still reach the screen once.
        val scrollListeners = RecyclerView::class.java.getDeclaredField("mScrollListeners")
            .apply { isAccessible = true }.get(activity.list) as List<*>
        // mScrollListeners is RecyclerView's private listener list. A size of 1 shows that the
        // second submit did not add another listener.
        assertEquals(1, scrollListeners.size)
    }

    @Test
    fun tappingTheSpaceAboveTheCardCloses() {
        val activity = open().get()
        activity.awaitCard()
        // Row 0 is the space above the card, and clicking it must finish the activity.
        activity.list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        awaitClosed(activity)
    }

    @Test
    fun closeButtonCloses() {
        val activity = open().get()
        activity.awaitCard().findViewById<View>(R.id.closeButton).performClick()
        awaitClosed(activity)
    }

    @Test
    fun noUpdateAvailableButtonCloses() {
        // An installed code of 2 equals the default versionCode of 2, so no update is offered.
        val activity = open(installed = 2).get()
        activity.awaitCard()
        assertTrue(TestHost.runUntil { activity.button.text.toString() == "No update available" })
        activity.button.performClick()
        awaitClosed(activity)
    }

    @Test
    fun flingingTheCardDownCloses() {
        val activity = open().get()
        val card = activity.awaitCard()
        // A negative dy moves the content down, pushing the card down by all but 30 px of its
        // height. The negative fling then continues downward.
        activity.list.scrollBy(0, 30 - card.height)
        activity.list.fling(0, -2000)
        awaitClosed(activity)
    }

    @Test
    fun releaseNotesButtonScrollsBackToTheCard() {
        val activity = open().get()
        activity.awaitCard()
        val card = activity.list.findViewHolderForAdapterPosition(1)!!.itemView
        // Moving the content down by 60 px pushes the card's bottom past the list, so row(1)
        // becomes null.
        activity.list.scrollBy(0, -60)
        assertTrue(activity.row(1) == null)
        card.findViewById<View>(R.id.releaseNoteButton).performClick()
        // The button must scroll the list until the card is wholly visible again, without closing
        // the screen.
        assertTrue("card not back", TestHost.runUntil { activity.row(1) != null })
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun shortOfSpaceTheButtonOpensTheStorageScreen() {
        // Unlike the install tests, this test never calls TestHost.freeSpace, and the first tap
        // leaves the button asking the user to free up storage.
        val activity = open().get()
        activity.awaitCard()
        activity.button.performClick()
        assertTrue(TestHost.runUntil { activity.button.text.toString() == "Free up storage space" })
        activity.button.performClick()
        // Idling runs any work that the click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        val storageScreen = shadowOf(activity).nextStartedActivity
        assertEquals(StorageManager.ACTION_MANAGE_STORAGE, storageScreen.action)
        // The intent targets the default storage volume through its UUID extra.
        assertEquals(StorageManager.UUID_DEFAULT, storageScreen.getSerializableExtra(StorageManager.EXTRA_UUID))
    }

    @Test
    fun recreatedScreenShowsOneCard() {
        val controller = open()
        controller.get().awaitCard()
        // recreate() destroys the activity and rebuilds it. One fragment and two adapter items
        // show that restoring the state added no second card.
        controller.recreate()
        val activity = controller.get()
        activity.awaitCard()
        assertEquals(1, (activity as UpdateActivity).supportFragmentManager.fragments.size)
        assertEquals(2, activity.list.adapter!!.itemCount)
    }
}
