/*
 * A RecyclerView that damps vertical flings to two thirds of their velocity and passes horizontal
 * velocity through unchanged.
 */
package dev.kiki.core.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.JvmOverloads

internal class UpdateRecyclerView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : RecyclerView(context, attr, defStyleAttr) {

    companion object {
        const val FLING_SENSITIVITY = 0.6666667f
    }

    override fun fling(velocityX: Int, velocityY: Int): Boolean {
        // For example, velocityY 3000 becomes 2000; toInt truncates toward zero, so -1000 becomes
        // -666.
        return super.fling(
            velocityX,
            (velocityY * FLING_SENSITIVITY).toInt(),
        )
    }
}
