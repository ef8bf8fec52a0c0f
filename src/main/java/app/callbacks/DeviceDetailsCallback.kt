/*
 * Receives the device-details reply while the splash screen is up. A non-null body is saved to the
 * preference store, and then the activity moves on. A network failure or missing body only shows a
 * generic toast and leaves the splash screen in place.
 */
package app.callbacks

import android.widget.Toast
import app.network.PreferenceStore
import com.evnono.SplashActivity
import com.evnono.network.apiv2.DeviceDetailsResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeviceDetailsCallback(
    private val splashActivity: SplashActivity,
    private val deviceStore: PreferenceStore
) : Callback<DeviceDetailsResponse> {

    override fun onFailure(call: Call<DeviceDetailsResponse>, t: Throwable) {
        println("onFailure " + t.message)
        Toast.makeText(splashActivity, "Something went wrong..!", Toast.LENGTH_LONG).show()
    }

    override fun onResponse(
        call: Call<DeviceDetailsResponse>,
        response: Response<DeviceDetailsResponse>
    ) {
        val deviceDetails = response.body()
        if (deviceDetails != null) {
            // Stored before moving on, because the drawer links and the language dialog read
            // device details back from a PreferenceStore.
            deviceStore.putDeviceDetails(deviceDetails)
            splashActivity.loadNextScreen()
        } else {
            Toast.makeText(splashActivity, "Something went wrong..!", Toast.LENGTH_LONG).show()
        }
    }
}
