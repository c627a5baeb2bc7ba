/*
 * Pairs each storage kind, APP or OBB, with a folder name and a file extension.
 */
package app.download.storage

enum class StorageType(val folderName: String, val fileExtension: String) {
    APP("apk", ".apk"),
    OBB("obb", "");

}
