/*
 * Unit-checks the download model: the retry budget of a RetryCounter, how a DownloadPart with a
 * diff falls back to its full download, how DownloadBatch totals and inspects its parts, and which
 * diff createBatch keeps. Parts carry a 2048-byte full download with hash ONE and an optional
 * 512-byte diff with hash TWO, so every getter shows which source it read.
 */
package app.download.model

import app.install.support.DownloadInfo
import app.install.support.PackageDiff
import app.storage.AppFileStorageSecondary
import dev.kiki.core.TestHost
import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadPartTest {
    private val diff = PackageDiff(listOf("http://s/diff"), 512, BigInteger.TWO, 1, null)
    private fun part(diff: PackageDiff? = null) =
        DownloadPart(AppFileStorageSecondary(), listOf("http://s/full"), BigInteger.ONE, downloadSize = 2048, diffDownloadInfo = diff)

    @Test
    fun retryCounterAllowsThreeRetries() {
        val counter = RetryCounter()
        // Five calls give three true results and then false, and the counter stays false once it
        // is spent.
        assertEquals(listOf(true, true, true, false, false), List(5) { counter.canRetry() })
    }

    @Test
    fun diffPartFallsBackToTheFullDownloadAfterARetryOrAReset() {
        val retried = part(diff)
        assertEquals(listOf("http://s/diff", BigInteger.TWO, 512L, false),
            listOf(retried.getCurrentUrl(), retried.getExpectedHash(), retried.getSize(), retried.isFullDownload()))
        // The return value is ignored, because one call alone is enough to switch the part from
        // the diff to the full source.
        retried.retryCounter.canRetry()
        assertEquals("http://s/full", retried.getCurrentUrl())
        assertEquals(listOf(BigInteger.ONE, 2048L, true), listOf(retried.getExpectedHash(), retried.getSize(), retried.isFullDownload()))

        // resetDownload drops the diff the same way a retry does.
        val reset = part(diff).apply { resetDownload() }
        assertEquals("http://s/full" to BigInteger.ONE, reset.getCurrentUrl() to reset.getExpectedHash())
    }

    @Test
    fun batchSumsItsPartsAndReadsTheirStates() {
        val (first, second) = part() to part()
        val batch = DownloadBatch(listOf(first, second))
        first.addProgress(1024)
        first.addProgress(1024)
        second.addProgress(1024)
        // Worked numbers: the total is 2048 + 2048 = 4096, the downloaded amount is 3 × 1024 =
        // 3072, and 3072 × 100 / 4096 = 75 percent.
        assertEquals(4096L to 3072L, batch.totalSize to batch.downloadedSize)
        assertEquals(75, batch.percent)

        first.state = CompletedState
        // Once the first part completes, both lookups skip it and return the second part.
        assertSame(second, batch.firstNotCompletedPart)
        assertSame(second, batch.firstPendingPart)
        second.state = FinishedState
        // FinishedState counts as terminal and as a storage failure, StoppedState only as
        // terminal, and a completed part as neither.
        assertTrue(batch.hasTerminalPart && batch.hasStorageFailure)
        second.state = StoppedState
        assertTrue(batch.hasTerminalPart && !batch.hasStorageFailure)
        second.state = CompletedState
        assertTrue(batch.allPartsCompleted && !batch.hasTerminalPart)
    }

    @Test
    fun batchTakesOnlyTheDiffBuiltAgainstTheInstalledVersion() {
        // The installed version is 1, so a diff built from version 1 is used and a diff built from
        // version 5 leads to a full download.
        val context = TestHost.start(installedVersionCode = 1)
        fun info(fromVersion: Long) = DownloadInfo(listOf("http://s/full"), "ab", 2048, false, null, false, null,
            listOf(diff.copy(versionCode = fromVersion)))
        assertFalse(DownloadBatch.createBatch(context, info(1)).singlePart!!.isFullDownload())
        assertTrue(DownloadBatch.createBatch(context, info(5)).singlePart!!.isFullDownload())
    }
}
