// Stand-in for the StartApp ad SDK, which is not rebuilt here: it has no ad to load and shows nothing.
package com.startapp.sdk.adsbase

import android.content.Context
import com.startapp.sdk.adsbase.adlisteners.AdEventListener

class StartAppAd(context: Context) {
    enum class AdMode { REWARDED_VIDEO }

    // No video ever plays, so the listener is never called.
    fun setVideoListener(listener: VideoListener) {
    }

    // No ad can be had, so every load fails.
    fun loadAd(mode: AdMode, listener: AdEventListener?) {
        listener?.onFailedToReceiveAd(Ad())
    }

    fun showAd() {
    }

    fun onPause() {
    }

    fun onResume() {
    }

    companion object {
        @JvmStatic
        fun disableSplash() {
        }
    }
}
