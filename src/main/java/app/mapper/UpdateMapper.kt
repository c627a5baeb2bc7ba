/*
 * Converts the update server's DTOs: an UpdateResponse into the public UpdateInfo, its
 * DownloadInfoDto into the installer's DownloadInfo, and an ApiError into the public exception.
 * Missing strings become empty strings.
 */
package app.mapper

import app.install.support.AdditionalFileInfo
import app.install.support.DownloadInfo
import app.install.support.PackageDiff
import dev.kiki.core.install.NetworkException
import dev.kiki.core.install.ServerException
import dev.kiki.core.install.UpdateInfoException
import dev.kiki.core.update.UpdateType
import dev.kiki.core.update.model.UpdateInfo
import dto.DownloadInfoDto
import dto.FileDto
import dto.UpdateResponse
import network.ApiError
import java.math.BigInteger

/**
 * Turns the server's answers into the SDK's models.
 */
object UpdateMapper {

    /**
     * The download size counts every file of the full download: the package, its split APKs and
     * its OBB files.
     */
    fun toUpdateInfo(response: UpdateResponse): UpdateInfo {
        val info = response.info()
        // The type string must match an enum name exactly: "IMMEDIATE" gives IMMEDIATE, while
        // "immediate", null or anything else gives FLEXIBLE. A 10 000 000-byte package with a 2
        // 000 000-byte split and a 3 000 000-byte OBB reports 15 000 000 bytes. Without download
        // info the size is 0, and patches are never counted.
        return UpdateInfo(
            availableVersionCode = response.versionCode,
            updateType = UpdateType.values().firstOrNull { it.name == response.updateType } ?: UpdateType.FLEXIBLE,
            name = response.name.orEmpty(),
            description = response.description.orEmpty(),
            releaseNotes = response.releaseNotes.orEmpty(),
            availableVersionName = response.versionName.orEmpty(),
            downloadSize = info?.let { it.size + (it.appFiles.orEmpty() + it.obbFiles.orEmpty()).sumOf(FileDto::size) } ?: 0,
        )
    }

    /**
     * Split APKs come as app files, OBB files as additional files.
     */
    fun toDownloadInfo(info: DownloadInfoDto): DownloadInfo = DownloadInfo(
        urls = info.urls,
        downloadHash = info.hash.orEmpty(),
        size = info.size,
        isSplit = !info.appFiles.isNullOrEmpty(),
        splitFiles = info.appFiles?.map(::toFileInfo),
        hasAdditionalFiles = !info.obbFiles.isNullOrEmpty(),
        additionalFiles = info.obbFiles?.map(::toFileInfo),
        packageDiffs = info.packageDiffs?.map {
            // The hex hash becomes a number, so "ff" gives 255; a null hash stays null, and a
            // non-hex one makes BigInteger throw.
            PackageDiff(it.urls.orEmpty(), it.size, it.hash?.let { hash -> BigInteger(hash, 16) }, it.versionCode, it.name)
        },
    )

    private fun toFileInfo(file: FileDto) =
        AdditionalFileInfo(file.name.orEmpty(), file.urls.orEmpty(), file.hash.orEmpty(), file.size)

    /**
     * The when has no else, so it must cover every ApiError case; HTTP and server errors both
     * become ServerException.
     */
    fun toUpdateInfoException(error: ApiError): UpdateInfoException = when (error) {
        is ApiError.NetworkConnection -> NetworkException
        is ApiError.Http, is ApiError.Server -> ServerException
    }
}
