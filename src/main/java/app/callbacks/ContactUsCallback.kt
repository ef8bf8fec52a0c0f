/*
 * Handles the server's reply to a contact-form submission. It toasts either the failure message or
 * the server's message, and re-enables the activity's form in every case. It closes the activity
 * only when the server reports success.
 */
package app.callbacks

import android.widget.Toast
import com.evnono.ContactUsActivity
import com.evnono.network.apiv2.BaseResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ContactUsCallback(private val activity: ContactUsActivity) : Callback<BaseResponse> {
    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
        Toast.makeText(activity, t.message, Toast.LENGTH_LONG).show()
        println("onFailure " + t.message)
        activity.setFormEnabled(true)
    }

    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
        // body() is null for an unsuccessful HTTP status or an empty body; then no toast is shown,
        // but the form is still re-enabled below.
        val baseResponse = response.body()
        if (baseResponse != null) {
            Toast.makeText(activity, baseResponse.message, Toast.LENGTH_LONG).show()
            // A response code of 1 means success; any other code keeps the activity open with its
            // form usable again.
            if (baseResponse.response == 1) {
                activity.finish()
            }
        }
        activity.setFormEnabled(true)
    }
}
