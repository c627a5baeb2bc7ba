/*
 * The Gson bodies of the update endpoint; @SerializedName binds each property to the JSON key of
 * the same name.
 */
package dto

import com.google.gson.annotations.SerializedName

/**
 * The update server's answer to a check: the app's listing and, in [info], how to download it.
 */
data class UpdateResponse(
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("description")
    val description: String? = null,
    @SerializedName("releaseNotes")
    val releaseNotes: List<String>? = null,
    @SerializedName("versionCode")
    val versionCode: Long = -1,
    @SerializedName("versionName")
    val versionName: String? = null,
    @SerializedName("updateType")
    val updateType: String? = null,
    @SerializedName("downloadInfo")
    private val downloadInfo: DownloadInfoDto? = null,
) {
    /**
     * downloadInfo stays private, so callers read it only through info(); it is null when the
     * answer has no download.
     */
    fun info(): DownloadInfoDto? = downloadInfo
}

/**
 * The download part of the answer: the main package, its split APKs in appFiles, its OBB files in
 * obbFiles and its patches in packageDiffs, each file described by a FileDto.
 */
data class DownloadInfoDto(
    @SerializedName("urls")
    val urls: List<String>? = null,
    @SerializedName("size")
    val size: Long = 0,
    @SerializedName("hash")
    val hash: String? = null,
    @SerializedName("obbFiles")
    val obbFiles: List<FileDto>? = null,
    @SerializedName("appFiles")
    val appFiles: List<FileDto>? = null,
    @SerializedName("packageDiffs")
    val packageDiffs: List<FileDto>? = null,
)

/**
 * One file to download; [versionCode] is set on a patch and names the version it applies to.
 */
data class FileDto(
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("urls")
    val urls: List<String>? = null,
    @SerializedName("size")
    val size: Long = 0,
    @SerializedName("hash")
    val hash: String? = null,
    @SerializedName("versionCode")
    val versionCode: Long = 0,
)
