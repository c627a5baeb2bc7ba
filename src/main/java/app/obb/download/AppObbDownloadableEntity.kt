/*
 * Entity on OBB file storage; a path starting with "main", any case, marks main packs.
 */
package app.obb.download

import app.storage.ObbFileStorage

data class AppObbDownloadableEntity(val entityVersionCode: Long? = null) :
    DownloadableEntity(ObbFileStorage()) {

    fun isMainExpansionPack(): Boolean {
        return getPath().startsWith("main", true)
    }
}
