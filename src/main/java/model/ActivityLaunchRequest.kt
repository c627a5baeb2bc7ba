package model

import android.content.Intent

/**
 * An activity to start for a result, e.g. the installer's confirmation screen.
 */
data class ActivityLaunchRequest(
    val intent: Intent,
    val requestCode: Int,
)
