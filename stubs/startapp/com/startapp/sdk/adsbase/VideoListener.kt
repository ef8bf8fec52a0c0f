// Stand-in for the StartApp ad SDK, which is not rebuilt here.
package com.startapp.sdk.adsbase

interface VideoListener {
    fun onVideoCompleted()
}
