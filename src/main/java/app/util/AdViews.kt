package app.util

import android.view.View

/**
 * Shows the ad view when ads are enabled and hides it when they are not.
 */
fun View.setAdsEnabled(enabled: Boolean) {
    visibility = if (enabled) View.VISIBLE else View.GONE
}
