/*
 * Shows an error item's message on a semi-transparent row and connects the retry button to the
 * item's onRetry callback. That callback may be null, in which case a tap does nothing. Any item
 * other than ListItem.ErrorItem makes the cast throw.
 */
package app.update.ui

import android.view.View
import app.adapter.ListItem
import ui.binding.ErrorItemBinding

class ErrorViewHolder(private val view: ErrorItemBinding) : BaseViewHolder<ListItem>(view.root) {
    override fun bind(item: ListItem) {
        item as ListItem.ErrorItem
        with(view) {
            errorTextView.text = item.data.message
            // Semi-transparent dialog background
            root.background.alpha = 142
            errorRetryButton.setOnClickListener { onButtonClick(item, it) }
        }
    }

    private companion object {
        fun onButtonClick(
            item: ListItem,
            view: View,
        ) {
            item as ListItem.ErrorItem
            item.onRetry?.invoke()
        }
    }
}
