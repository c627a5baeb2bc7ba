package dev.kiki.core

import android.app.Application
import com.liulishuo.okdownload.OkDownloadProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * Plays the device's part at app start for a test: Robolectric creates the manifest's content
 * providers only when they are first resolved, and keeps the factory's manager across tests.
 */
object TestHost {
    fun start(): Application {
        Robolectric.setupContentProvider(OkDownloadProvider::class.java, "dev.kiki.core.com.liulishuo.okdownload")
        UpdateManagerFactory::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return RuntimeEnvironment.getApplication()
    }
}
