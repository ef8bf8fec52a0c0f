/*
 * Robolectric tests of the app's start. Registration through the splash must leave a server token
 * and a language list in PreferenceStore. It must also open the main screen, which asks once for
 * storage permission. DeviceDetailsCallback, called directly with a network failure and then an
 * HTTP 500 reply, must show a toast each time and start no activity.
 */
package com.evnono

import android.Manifest
import android.widget.Toast
import androidx.test.platform.app.InstrumentationRegistry
import app.callbacks.DeviceDetailsCallback
import app.network.ApiService
import app.network.PreferenceStore
import com.evnono.network.apiv2.DeviceDetailsResponse
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import retrofit2.Response
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashRegistersTheDeviceAndOpensTheMainScreen() {
        val main = AppHost.launchMain()
        val details = PreferenceStore(main).getDeviceDetails()
        assertNotNull(details?.serverToken)
        assertTrue(details!!.languageList.isNotEmpty())
        assertEquals("HOME", main.supportActionBar?.title)
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        // denied: the screen resumes as the request's dialog closes, and asks no more
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(main); callActivityOnResume(main) }
        // assertSame compares identity, so any new request, even for the same permission, would
        // fail here.
        assertSame(asked, shadowOf(main).lastRequestedPermission)
    }

    @Test
    fun aFailedRequestOrAnErrorReplyKeepsTheSplash() {
        val splash = AppHost.start(SplashActivity::class.java)
        // the splash's own request opens the main screen; the failures below open nothing more
        AppHost.waitFor("the main screen") { shadowOf(splash).nextStartedActivity != null }
        val store = PreferenceStore(splash)
        val callback = DeviceDetailsCallback(splash, store)
        // The call is only handed to the callback; the test invokes onFailure and onResponse
        // itself instead of executing it.
        val call = ApiService.create().getDeviceDetails(1, store.deviceId, "")
        callback.onFailure(call, IOException("offline"))
        assertEquals("Something went wrong..!", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        val error = ResponseBody.create(MediaType.parse("text/plain"), "down")
        // Response.error builds an unsuccessful reply with status 500 and a plain-text body.
        callback.onResponse(call, Response.error<DeviceDetailsResponse>(500, error))
        assertEquals("Something went wrong..!", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(splash).nextStartedActivity)
    }
}
