/*
 * Fetches the SDK configuration through UpdateCache and keeps its share link for readers on any
 * thread.
 */
package app.update

import app.prefs.AppTokenReader
import di.ServiceRegistry
import network.Result

/**
 * Holds the SDK configuration the server sends; [shareLink] is empty until [load] succeeds.
 */
class ConfigRepository {
    /**
     * Looked up on first use, so the registry must hold UpdateCache and AppTokenReader before
     * load() runs.
     */
    private val cache by lazy { ServiceRegistry.getServices()[UpdateCache::class.java.name] as UpdateCache }
    private val appTokenReader by lazy {
        ServiceRegistry.getServices()[AppTokenReader::class.java.name] as AppTokenReader
    }

    @Volatile
    var shareLink: String = ""
        private set

    suspend fun load() {
        val result = cache.fetchConfig(appTokenReader.getAppToken())
        // A failed fetch keeps the previous link.
        if (result is Result.Success) {
            shareLink = result.value.shareLink
        }
    }
}
