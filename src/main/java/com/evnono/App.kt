/*
 * Creates the shared PreferenceStore and records the external files directory at startup.
 * getAppDirectory builds a TPM folder under that directory and creates it when missing.
 */
package com.evnono

import android.app.Application
import app.network.PreferenceStore
import java.io.File

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        preferenceStore = PreferenceStore(this)
        path = getExternalFilesDir(null).toString()
    }

    companion object {
        var preferenceStore: PreferenceStore? = null
        /**
         * Assigned in onCreate, so reading it before that throws.
         */
        lateinit var path: String
        fun getAppDirectory(): String {
            var directory = "$path${File.separator}TPM"
            directory = directory + File.separator
            val file =  File(directory);
            if (!file.exists()) file.mkdirs()
            // The path comes back without the trailing separator added above, because File drops
            // it.
            return file.absolutePath
        }
    }
}
