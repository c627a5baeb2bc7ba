package app.install.support

import java.math.BigInteger

/**
 * A patch from one installed version (versionCode) to the new package: its URLs, size and the
 * SHA-1 of the patch file.
 */
data class PackageDiff(
    val urls: List<String>,
    val size: Long,
    val hash: BigInteger?,
    val versionCode: Long,
    val name: String?,
)
