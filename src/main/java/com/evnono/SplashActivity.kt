/*
 * Splash screen. On creation it requests device details for the stored device id and hands the
 * response to DeviceDetailsCallback together with the preference store. loadNextScreen posts a
 * SplashLaunchTask to the main looper, so any thread can call it.
 */
package com.evnono

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import app.callbacks.DeviceDetailsCallback
import app.callbacks.SplashLaunchTask
import app.network.ApiService
import app.network.PreferenceStore

class SplashActivity : AppCompatActivity() {
    companion object {
        const val DEFAULT_VALUE : Int = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val preferenceStore = PreferenceStore(this@SplashActivity)

        val deviceId = preferenceStore.deviceId

        val callback = DeviceDetailsCallback(this@SplashActivity, preferenceStore)
        val call = ApiService.create().getDeviceDetails(1, deviceId, "")
        call.enqueue(callback)
    }

    fun loadNextScreen() {
        Handler(Looper.getMainLooper()).post(SplashLaunchTask(this))
    }

}
