/*
 * Three callbacks for a video ad: loaded, closed, and video completed.
 */
package app.ads

interface VideoAdListener {
    fun onAdLoaded()
    fun onAdClosed()
    fun onVideoCompleted()
}
