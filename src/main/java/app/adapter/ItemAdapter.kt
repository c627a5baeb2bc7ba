/*
 * Feeds a RecyclerView from a list of ListItem values and picks a row layout from each item's
 * viewType integer. Setting items replaces the list and redraws every row. getItemViewType reports
 * the item's integer, onCreateViewHolder maps that integer back to a ViewType entry and inflates
 * the matching binding, and onBindViewHolder passes the item at that position to the holder's
 * bind.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.update.ui.ActionViewHolder
import app.update.ui.BaseViewHolder
import app.update.ui.ErrorViewHolder
import app.update.ui.LoadingViewHolder
import app.update.ui.UpdateInfoViewHolder
import ui.binding.ErrorItemBinding
import ui.binding.FirstEmptyItemBinding
import ui.binding.LoadingItemBinding
import ui.binding.UpdateInfoItemBinding

class ItemAdapter : RecyclerView.Adapter<
        BaseViewHolder<ListItem>>() {

    var items: List<ListItem> = emptyList()
        set(value) {
            field = value
            // Redraws all rows without diffing, so even a one-item change rebinds the whole list.
            notifyDataSetChanged()
        }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): BaseViewHolder<ListItem> {
        // An integer that matches no ViewType entry falls back to the loading row instead of
        // throwing.
        val type = ViewType.entries
            .firstOrNull { it.viewType == viewType }
            ?: ViewType.LOADING_VIEW_TYPE

        val inflater = LayoutInflater.from(parent.context)
        return when (type) {
            ViewType.LOADING_VIEW_TYPE -> LoadingViewHolder(
                LoadingItemBinding.inflate(inflater, parent, false)
            )
            ViewType.DATA_VIEW_TYPE -> UpdateInfoViewHolder(
                UpdateInfoItemBinding.inflate(inflater, parent, false)
            )
            ViewType.ERROR_VIEW_TYPE -> ErrorViewHolder(
                ErrorItemBinding.inflate(inflater, parent, false)
            )
            ViewType.EMPTY_VIEW_TYPE -> ActionViewHolder(
                FirstEmptyItemBinding.inflate(inflater, parent, false)
            )

        } as BaseViewHolder<ListItem>
    }

    override fun getItemViewType(position: Int): Int {
        // Throws if position is out of range of the current items.
        return items[position].viewType
    }

    override fun onBindViewHolder(viewHolder: BaseViewHolder<ListItem>, position: Int) =
        viewHolder.bind(items[position])

    override fun getItemCount(): Int = items.size
}
