// Stand-in for the StartApp ad SDK, which is not rebuilt here.
package com.startapp.sdk.adsbase.adlisteners

import com.startapp.sdk.adsbase.Ad

interface AdEventListener {
    fun onReceiveAd(ad: Ad)
    fun onFailedToReceiveAd(ad: Ad)
}
