package app.install.support

/**
 * The download description the server sends for an update: the main package (URLs, SHA-1 as a
 * hex string, size), its split APKs when it is split (the main package is then the "-Base" part),
 * its OBB files, and the patches built against earlier versions.
 */
data class DownloadInfo(
    val urls: List<String>?,
    val downloadHash: String,
    val size: Long,
    val isSplit: Boolean,
    val splitFiles: List<AdditionalFileInfo>?,
    val hasAdditionalFiles: Boolean,
    val additionalFiles: List<AdditionalFileInfo>?,
    val packageDiffs: List<PackageDiff>?,
)
