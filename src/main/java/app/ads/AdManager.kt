package app.ads

import android.content.Context
import app.network.PreferenceStore
import com.evnono.R
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK

class AdManager(private val context: Context) {
    val preferences: PreferenceStore = PreferenceStore(context)
    val initialized : Boolean
    init {
        StartAppSDK.init(context, context.getString(R.string.startapp_app_id), true)
        StartAppSDK.setTestAdsEnabled(false)
        StartAppAd.disableSplash();
        initialized=true
    }

    // Whether ads show: the server's enableAds in the stored device details, false when none are stored.
    val adsEnabled: Boolean
        get() = preferences.getDeviceDetails()?.enableAds ?: false

}
