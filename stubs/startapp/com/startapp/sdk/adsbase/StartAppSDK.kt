// Stand-in for the StartApp ad SDK, which is not rebuilt here: it initialises nothing and serves no ads.
package com.startapp.sdk.adsbase

import android.content.Context

object StartAppSDK {
    @JvmStatic
    fun init(context: Context, appId: String, returnAds: Boolean) {
    }

    @JvmStatic
    fun setTestAdsEnabled(enabled: Boolean) {
    }
}
