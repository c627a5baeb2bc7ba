/*
 * Callback pair through which a caller receives either an UpdateInfo or the UpdateInfoException
 * raised instead.
 */
package dev.kiki.core.update

import dev.kiki.core.install.UpdateInfoException
import dev.kiki.core.update.model.UpdateInfo

interface UpdateInfoListener {
    fun onSuccess(value: UpdateInfo)
    fun onFailure(cause: UpdateInfoException)
}
