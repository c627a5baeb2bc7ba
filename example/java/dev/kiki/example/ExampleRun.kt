/*
 * Robolectric test that opens the example host, pumps the main looper while the SDK works, and
 * then opens whatever activity the host started and pumps again.
 */
package dev.kiki.example

import android.os.Looper
import com.liulishuo.okdownload.OkDownloadProvider
import dev.kiki.core.ui.UpdateActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs the example host under Robolectric (example/run starts the stand-in server first). Plays
 * the device's part only: the app's providers, the main looper, and opening the screen the host
 * asked for.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    /**
     * Idles the main looper every 20 ms of wall-clock time, so main-thread callbacks posted by
     * other threads get run; 3_000 gives about 150 passes.
     */
    private fun runLooper(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun runHost() {
        // Registered before the host is built, under the authority the SDK's manifest uses.
        Robolectric.setupContentProvider(OkDownloadProvider::class.java, "dev.kiki.core.com.liulishuo.okdownload")
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
        runLooper(3_000)
        // If the host started no activity, the test ends here.
        val intent = shadowOf(host).nextStartedActivity ?: return
        println("opened: ${intent.component?.className}")
        Robolectric.buildActivity(UpdateActivity::class.java, intent).setup()
        runLooper(3_000)
    }
}
