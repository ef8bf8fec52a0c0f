/*
 * Keeps the device details, two language choices, a device id and a play type in the private
 * shared-preferences file "TPM". Objects are stored as Gson JSON strings and parsed again on every
 * read, with no copy kept in memory. All writes go through one shared editor and commit
 * synchronously.
 */
package app.network

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.evnono.network.apiv2.DeviceDetailsResponse
import com.evnono.network.apiv2.Language

class PreferenceStore(val context: Context) {
    val preferences: SharedPreferences = context.getSharedPreferences("TPM", Context.MODE_PRIVATE)
    val editor: SharedPreferences.Editor = preferences.edit()

    /**
     * A missing key gives a null string, which Gson turns into null. Unparseable JSON throws, is
     * caught here, and also gives null.
     */
    fun getDeviceDetails(): DeviceDetailsResponse? {
        return try {
            val json = preferences.getString("DeviceDetails", null)
            Gson().fromJson(json, DeviceDetailsResponse::class.java)
        } catch (e: Exception) {
            null
        }
    }

    fun putDeviceDetails(details: DeviceDetailsResponse) {
        editor.putString("DeviceDetails", Gson().toJson(details)).commit()
    }

    val serverToken: String?
         get() {
            // The stored details are read and parsed twice per access, once for this log line and
            // once for the result.
            println("------------------->serverToken ${getDeviceDetails()?.serverToken}")
            return getDeviceDetails()?.serverToken
        }

    var lyricLanguage: Language?
        get() = try {
            val json = preferences.getString("LyricLanguage", null)
            Gson().fromJson(json, Language::class.java)
        } catch (e: Exception) {
            null
        }
        set(language) {
            // Gson writes a null language as the JSON text null, which the getter parses back to
            // null.
            editor.putString("LyricLanguage", Gson().toJson(language)).commit()
        }

    var primaryLanguage: Language?
        get() = try {
            val json = preferences.getString("PrimaryLanguage", null)
            Gson().fromJson(json, Language::class.java)
        } catch (e: Exception) {
            null
        }
        set(language) {
            try {
                val json = Gson().toJson(language)
                editor.putString("PrimaryLanguage", json)
                editor.commit()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    val deviceId: String
        get() {
            val storedId: String? = preferences.getString("DeviceId", null)

            val deviceId: String
            // An empty stored id counts as missing. On first use, the current time in milliseconds
            // becomes the id and is stored, so later reads return that same value.
            if (storedId == null || storedId.isEmpty()) {
                deviceId = System.currentTimeMillis().toString()
                editor.putString("DeviceId", deviceId).commit()
            } else {
                deviceId = storedId
            }
            println("------------------->deviceId $deviceId, serverToken ${getDeviceDetails()?.serverToken}")
            return deviceId
        }

    fun savePlayType(playType: Int) {

        // The int goes through the shared editor. Any exception is only printed, and the result of
        // commit() is not checked.
        try {
            editor.putInt("", playType)
            editor.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
