package app.install.support

import java.io.Serializable

/**
 * One extra file of an update (an OBB file or a split APK): its storage name, download URLs, SHA-1
 * as a hex string and size in bytes. Serializable because the install model keeps the OBB list.
 */
data class AdditionalFileInfo(
    val name: String,
    val urls: List<String>,
    val hash: String,
    val size: Long,
) : Serializable
