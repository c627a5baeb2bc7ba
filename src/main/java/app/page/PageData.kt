/*
 * Builds the strings of the update info row once from an UpdateInfo, formatting the size in the
 * context's locale.
 */
package app.page

import android.content.Context
import dev.kiki.core.update.UpdateType
import dev.kiki.core.update.model.UpdateInfo
import extensions.formatFileSize

/**
 * The texts of the update info row, taken from an [UpdateInfo].
 */
class PageData(
    val name: String,
    val version: String,
    val downloadSize: String?,
    val releaseNote: String?,
    val description: String,
    val isMandatory: Boolean,
) {
    companion object {
        /**
         * Release notes are joined one per line, so two notes give "a\nb" and an empty list gives
         * an empty string, not null. Only an IMMEDIATE update counts as mandatory.
         */
        fun create(context: Context, updateInfo: UpdateInfo): PageData =
            PageData(
                name = updateInfo.name,
                version = updateInfo.availableVersionName,
                // An unknown (non-positive) size gives no text, so the row hides it.
                downloadSize = updateInfo.downloadSize.takeIf { it > 0 }?.formatFileSize(context),
                releaseNote = updateInfo.releaseNotes.joinToString("\n"),
                description = updateInfo.description,
                isMandatory = updateInfo.updateType == UpdateType.IMMEDIATE,
            )
    }
}
