/*
 * Checks that hasEnoughSpace requires the requested size plus a five-megabyte margin to fit within
 * the available space that Robolectric's registered StatFs figures report for the file's folder.
 */
package app.obb.download

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class FreeSpaceCheckerTest {

    @Test
    fun needsTheSizePlusFiveMegabytesFree() {
        val folder = Files.createTempDirectory("space").toFile()
        ShadowStatFs.registerStats(folder, 10_000, 2560, 2560) // 10 MB available
        val margin = 5L * 1024 * 1024
        // With 10 MiB available, (5 MiB − 1) + 5 MiB fits, but 5 MiB + 5 MiB equals the available
        // space exactly and fails, so the available space must be strictly larger.
        assertTrue(FreeSpaceChecker.hasEnoughSpace(File(folder, "app.apk"), margin - 1))
        assertFalse(FreeSpaceChecker.hasEnoughSpace(File(folder, "app.apk"), margin))
        // Nothing there to ask: only the margin counts as free.
        assertFalse(FreeSpaceChecker.hasEnoughSpace(File(folder, "none/app.apk"), 0))
    }
}
