/*
 * Models the rows the adapter shows. Each subtype passes its ViewType integer to the base class so
 * the adapter can choose a holder, and its callbacks are nullable vars that are set after
 * construction.
 */
package app.adapter

import app.page.PageData
import network.ApiError

sealed class ListItem(val viewType: Int) {

    class DataItem(
        val data:PageData
    ) : ListItem(ViewType.DATA_VIEW_TYPE.viewType)  {
        var onClose: (() -> Unit)? = null
        var onReleaseNote: (() -> Unit)? = null
    }

    class EmptyItem(val onClickItem: () -> Unit) : ListItem(ViewType.EMPTY_VIEW_TYPE.viewType)

    class ErrorItem(val data: ApiError) : ListItem(ViewType.ERROR_VIEW_TYPE.viewType) {
        var onRetry: (() -> Unit)? = null
    }

    object LoadingItem : ListItem(ViewType.LOADING_VIEW_TYPE.viewType)
}
