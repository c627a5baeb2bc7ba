/*
 * Collects name-and-hash records for the app's split APKs and its expansion (OBB) files, using a
 * Context looked up once from ServiceRegistry. Each file is hashed with computeHash and the hash
 * is stored as a string. getSplitApks returns null when the application info or its split
 * directories are null.
 */
package app.install

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import app.install.support.ObbFileInfo
import app.install.support.SplitApkInfo
import app.storage.ObbFileStorage
import app.util.computeHash
import e0.ServiceRegistry
import java.io.File

internal object AppFiles {
    /**
     * Resolved lazily on first use; the cast throws if the registry holds no Context under that
     * key.
     */
    private val contextLazy by lazy { ServiceRegistry.getServices()[Context::class.java.name] as Context }

    private val context: Context
        get() = contextLazy

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun getSplitApks(): List<SplitApkInfo>? = PackageInfoHelper.getPackageInfo(context)
        .applicationInfo
        ?.splitPublicSourceDirs
        ?.map(::File)
        ?.map { file ->
            SplitApkInfo(file.name, file.computeHash().toString())
        }

    /**
     * Looks up two expansion files that differ only in the second argument, and keeps each one
     * only if it exists and its hash is non-null.
     */
    fun getObbFiles(): List<ObbFileInfo> = listOf(
        ObbFileStorage().findExpansionFile(
            context,
            true,
            false,
        ),
        ObbFileStorage().findExpansionFile(
            context,
            false,
            false,
        ),
    ).mapNotNull { file ->
        if (file != null && file.exists()) {
            file.computeHash()?.let { hash ->
                ObbFileInfo(file.name, hash.toString())
            }
        } else {
            null
        }
    }
}
