/*
 * Runs UpdateManager.checkUpdateInfoStatus against StandInServer and asserts what reaches the
 * UpdateInfoListener: the parsed update, no update when the versions match, server or network
 * failures by kind, the configured share link, and the fields each request carries. Each test
 * configures and starts its own server and host, and @After closes the server.
 */
package dev.kiki.core

import android.os.Build
import app.mapper.UpdateMapper
import com.google.gson.JsonParser
import dev.kiki.core.install.NetworkException
import dev.kiki.core.install.ServerException
import dev.kiki.core.install.UpdateInfoException
import dev.kiki.core.update.UpdateInfoListener
import dev.kiki.core.update.UpdateType
import dev.kiki.core.update.model.UpdateInfo
import org.junit.After
import network.ApiError
import network.ErrorCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CheckUpdateTest {
    private val server = StandInServer()

    @After
    fun stop() = server.close()

    /**
     * Turns the callback into a return value: the caller gets the UpdateInfo or the exception
     * object, and the test fails with "no answer" if idling ends before either callback runs.
     */
    private fun check(manager: UpdateManager): Any {
        var result: Any? = null
        manager.checkUpdateInfoStatus(object : UpdateInfoListener {
            override fun onSuccess(value: UpdateInfo) { result = value }
            override fun onFailure(cause: UpdateInfoException) { result = cause }
        })
        assertTrue("no answer", TestHost.idleUntil { result != null })
        return result!!
    }

    @Test
    fun checkGivesTheServersUpdate() {
        server.start()
        val context = TestHost.start(server.url)
        val info = check(UpdateManagerFactory.create(context)) as UpdateInfo
        assertEquals("Demo", info.name)
        assertEquals(2L, info.availableVersionCode)
        assertEquals(300_000L, info.downloadSize)
        assertEquals(UpdateType.FLEXIBLE, info.updateType)
        assertTrue(info.isUpdateAvailable(context))
    }

    @Test
    fun noUpdateWhenTheServersVersionIsNotNewer() {
        // The server reports version 1 while version 1 is installed, so the update is not newer.
        server.data("versionCode" to 1)
        server.start()
        val context = TestHost.start(server.url, installedVersionCode = 1)
        val info = check(UpdateManagerFactory.create(context)) as UpdateInfo
        assertFalse(info.isUpdateAvailable(context))
    }

    @Test
    fun failuresAreReportedByKind() {
        server.data("failWith" to 500)
        server.start()
        // The exceptions are compared by identity, so each kind is a single object; an HTTP 500
        // and a wrong token both give ServerException.
        assertSame(ServerException, check(UpdateManagerFactory.create(TestHost.start(server.url))))
        assertSame(ServerException, check(UpdateManagerFactory.create(TestHost.start(server.url, token = "wrong"))))
        // The URL is kept before closing, so the third host points at a port where nothing
        // listens, and the connection failure becomes NetworkException.
        val stoppedUrl = server.url
        server.close()
        assertSame(NetworkException, check(UpdateManagerFactory.create(TestHost.start(stoppedUrl))))
    }

    @Test
    fun shareLinkComesFromTheConfig() {
        server.start()
        val manager = UpdateManagerFactory.create(TestHost.start(server.url))
        // The link is filled in asynchronously after create, so the test waits until it is
        // non-empty.
        assertTrue(TestHost.idleUntil { manager.shareLink.isNotEmpty() })
        assertEquals("https://share.example/demo", manager.shareLink)
    }

    @Test
    fun requestsCarryTheClientAndDevice() {
        server.start()
        check(UpdateManagerFactory.create(TestHost.start(server.url, installedVersionCode = 7)))
        check(UpdateManagerFactory.create(TestHost.start(server.url, installedVersionCode = 7)))
        // server.requests() returns a JSON array of the request bodies, and only the update checks
        // carry clientID, so the filter drops the other calls.
        val checks = JsonParser.parseString(server.requests()).asJsonArray.map { it.asJsonObject }
            .filter { it.has("clientID") }
        val first = checks.first()
        assertEquals(7L, first["clientVersionCode"].asLong)
        assertEquals(Build.VERSION.SDK_INT, first["sdkVersion"].asInt)
        assertEquals(Locale.getDefault().toLanguageTag(), first["locale"].asString)
        assertEquals(Build.MODEL, first["deviceInfo"].asJsonObject["model"].asString)
        assertTrue(first["clientID"].asString.isNotEmpty())
        // Both managers must send the same client ID.
        assertTrue(checks.all { it["clientID"] == first["clientID"] })
    }

    @Test
    fun apiErrorsMapToUpdateInfoExceptions() {
        val cause = Exception()
        // A dropped connection maps to NetworkException, while a bad body and any HTTP error, here
        // 401, map to ServerException.
        assertSame(NetworkException, UpdateMapper.toUpdateInfoException(ApiError.NetworkConnection("down", cause)))
        assertSame(ServerException, UpdateMapper.toUpdateInfoException(ApiError.Server("bad body", cause)))
        assertSame(ServerException, UpdateMapper.toUpdateInfoException(ApiError.Http("HTTP 401", ErrorCode.UNKNOWN)))
    }
}
