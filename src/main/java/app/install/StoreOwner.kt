/*
 * A standalone ViewModelStoreOwner that keeps one ViewModelStore for the life of the instance.
 */
package app.install

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class StoreOwner : ViewModelStoreOwner {
    private val store = ViewModelStore()
    override fun getViewModelStore() = store
}
