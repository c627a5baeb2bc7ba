package extensions

import android.view.View

/** Set view visibility to VISIBLE */
fun View.show() { visibility = View.VISIBLE }

/** Set view visibility to INVISIBLE */
fun View.invisible() { visibility = View.INVISIBLE }

/** Set view visibility to GONE */
fun View.gone() { visibility = View.GONE }
