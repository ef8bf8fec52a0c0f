/*
 * Wraps a StartApp ad for a lifecycle owner: the init block starts the SDK and builds the ad, with
 * this object as its video listener. Pause and resume events are passed on to the ad, and destroy
 * clears it. Ad-load results and video completion are relayed to the optional VideoAdListener.
 */
package com.evnono.ads

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.ads.AdManager
import app.ads.VideoAdListener
import com.evnono.R
import com.startapp.sdk.adsbase.Ad
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK
import com.startapp.sdk.adsbase.VideoListener
import com.startapp.sdk.adsbase.adlisteners.AdEventListener

class StartAppHandler(
    activity: Activity,
    private val listener: VideoAdListener?
) : LifecycleObserver, VideoListener, AdEventListener {
    val adManager = AdManager(activity)
    var startAppAd: StartAppAd? = null

    init {
        // The SDK is started before the StartAppAd is built, using the app id from string
        // resources.
        StartAppSDK.init(activity, activity.getString(R.string.startapp_app_id), true)
        startAppAd = StartAppAd(activity)
        startAppAd?.setVideoListener(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // After this, pause, resume and receive callbacks do nothing because they reach the ad
        // through safe calls.
        startAppAd = null
    }

    override fun onFailedToReceiveAd(ad: Ad) {
        println("StartAppHandler onFailedToReceiveAd() ${ad.adId}")
        listener?.onAdClosed()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        startAppAd?.onPause()
    }

    // The ad is shown as soon as it has been received.
    override fun onReceiveAd(ad: Ad) {
        println("StartAppHandler onReceiveAd() : Start video ad play. ${ad.adId}")
        startAppAd?.showAd()
        listener?.onAdLoaded()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        startAppAd?.onResume()
    }

    override fun onVideoCompleted() {
        listener?.onVideoCompleted()
    }
}
