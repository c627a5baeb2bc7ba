/*
 * Four temp file kinds: full download or patch, internal or external.
 */
package app.download.storage

/**
 * Which temp file a storage hands out: the full download or the patch, in internal or external
 * storage.
 */
enum class TempFileType {
    EXTERNAL_TEMP,
    INTERNAL_TEMP,
    INTERNAL_PATCH_TEMP,
    EXTERNAL_PATCH_TEMP,
}
