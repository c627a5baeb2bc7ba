/*
 * Row holder for RecyclerView; the default bind leaves the row as it was inflated.
 */
package app.update.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A list row that shows one item; subclasses fill the views in [bind].
 */
abstract class BaseViewHolder<T>(view: View) : RecyclerView.ViewHolder(view) {
    open fun bind(item: T) {}
}
