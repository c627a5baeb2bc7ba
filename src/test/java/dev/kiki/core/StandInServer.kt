/*
 * Starts the Python update server as a child process for one test and gives the test its base URL.
 * The test writes its data and asset files into a temporary folder through data() and file().
 * start() supplies a default data file and APK when the test wrote none, then polls until the
 * server writes its port file. A test must call start() before it reads url or calls requests(),
 * and close() stops the process and waits for it to exit.
 */
package dev.kiki.core

import com.google.gson.Gson
import java.io.Closeable
import java.io.File
import java.net.URL
import java.nio.file.Files

/**
 * Runs stubs/server/update_server.py on 127.0.0.1 for a test, over a data file and files that the
 * test writes into a fresh folder. The server reads the data file on every request.
 */
class StandInServer : Closeable {
    /**
     * Each instance creates its own temporary folder, so two tests never share data or APK files.
     */
    val folder: File = Files.createTempDirectory("kiki-server").toFile()
    private val dataFile = File(folder, "app.json")
    private var process: Process? = null
    var url: String = ""
        private set

    /**
     * This overwrites any earlier file of the same name. A test that calls it before start() keeps
     * its own app.apk, because start() writes the default only when none exists.
     */
    fun file(name: String, bytes: ByteArray): File = File(folder, name).apply { writeBytes(bytes) }

    /** Writes the data file: the defaults of a valid update, with [changes] put over them. */
    fun data(vararg changes: Pair<String, Any?>) {
        val data = linkedMapOf<String, Any?>(
            "appToken" to TOKEN, "name" to "Demo", "description" to "A demo app",
            "releaseNotes" to listOf("Faster", "Fixes"), "versionCode" to 2, "versionName" to "2.0",
            "updateType" to "FLEXIBLE", "apk" to "app.apk", "shareLink" to "https://share.example/demo",
        )
        // Later pairs override the defaults key by key, and a key that has no default, such as
        // failWith or obbFiles, is added to the map.
        changes.forEach { (key, value) -> data[key] = value }
        dataFile.writeText(Gson().toJson(data))
    }

    fun start(): StandInServer {
        if (!dataFile.exists()) data()
        // The default APK is 300,000 generated bytes, and the UI tests display that size as 292.97
        // KB.
        if (!File(folder, "app.apk").exists()) file("app.apk", ByteArray(300_000) { (it * 31 % 251).toByte() })
        val portFile = File(folder, "port")
        process = ProcessBuilder("python3", "stubs/server/update_server.py", dataFile.path, "--port-file", portFile.path)
            .redirectErrorStream(true).redirectOutput(File(folder, "server.log")).start()
        // The loop allows 10 s in total, and check fails with the server log as its message if the
        // deadline passes or the process exits first.
        val deadline = System.currentTimeMillis() + 10_000
        while (!portFile.exists()) {
            check(System.currentTimeMillis() < deadline && process!!.isAlive) { File(folder, "server.log").readText() }
            Thread.sleep(20)
        }
        // The URL ends with a slash, so requests() can append a path to it directly.
        url = "http://127.0.0.1:${portFile.readText().trim()}/"
        return this
    }

    /** The JSON bodies of the POST requests the server has received, in order. */
    fun requests(): String = URL(url + "requests").readText()

    override fun close() {
        // When start() never ran, process stays null and both calls are skipped. Otherwise waitFor
        // blocks until the process has ended, so the next test can start a new server cleanly.
        process?.destroy()
        process?.waitFor()
    }

    companion object {
        const val TOKEN = "test-token"
    }
}
