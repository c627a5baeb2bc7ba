/*
 * Binds an empty list item as a clickable, semi-transparent row, and a click runs the item's
 * onClickItem callback. The bound item must be a ListItem.EmptyItem, or the cast throws.
 */
package app.update.ui

import android.view.View
import app.adapter.ListItem
import ui.binding.FirstEmptyItemBinding

class ActionViewHolder(private val view: FirstEmptyItemBinding) :
    BaseViewHolder<ListItem>(view.root) {
    override fun bind(item: ListItem) {
        item as ListItem.EmptyItem
        with(view) {
            root.setOnClickListener { onRootClick(item, it) }
            // Semi-transparent dialog background
            root.background.alpha = 142
        }
    }

    private companion object {
        fun onRootClick(
            item: ListItem,
            view: View,
        ) {
            item as ListItem.EmptyItem
            item.onClickItem.invoke()
        }
    }
}
