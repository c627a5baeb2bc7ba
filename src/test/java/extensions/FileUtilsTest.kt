/*
 * Checks two file helpers. hashMatches compares a file's SHA-1 with a number and accepts a null
 * expected hash. A failed move leaves the source unchanged, and the move helpers report the
 * failure as false or as an exception from the flow.
 */
package extensions

import java.io.File
import java.math.BigInteger
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileUtilsTest {

    @Test
    fun hashMatchesOnlyTheFilesSha1() {
        val file = File.createTempFile("hash", null).apply { writeText("abc") }
        // The SHA-1 digest of "abc", the text written above, as a positive number; adding one at
        // the next line must break the match.
        val sha1 = BigInteger("a9993e364706816aba3e25717850c26c9cd0d89d", 16)
        assertTrue(file.hashMatches(sha1))
        assertFalse(file.hashMatches(sha1 + BigInteger.ONE))
        assertFalse(File(file.path + "-missing").hashMatches(sha1))
        assertTrue(file.hashMatches(null))
    }

    @Test
    fun aMoveThatFailsKeepsTheSourceAndFailsItsProgressFlow() = runBlocking {
        val source = File.createTempFile("source", null).apply { writeText("data") }
        // The destination's folder cannot be made: a file stands in its place.
        val destination = File(File.createTempFile("folder", null), "destination")
        assertFalse(source.moveFileWithCallback(destination) {})
        assertTrue(runCatching { source.moveFileProgress(destination).collect {} }.isFailure)
        assertEquals("data", source.readText())
    }
}
