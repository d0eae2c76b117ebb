/*
 * Spies the real AppsFlyerLib singleton and, while the static mock is open, returns the spy from
 * getInstance, so AppsFlyerHelper's calls land on it. init calls back once at once and starts the
 * SDK with a request listener, which the test captures. No event reaches the SDK until that
 * listener's onSuccess is called; after that, logEvent passes its name and values through.
 */
package com.in96.games.utils

import com.appsflyer.AppsFlyerLib
import com.appsflyer.attribution.AppsFlyerRequestListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyString
import org.mockito.ArgumentMatchers.eq
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.never
import org.mockito.Mockito.spy
import org.mockito.Mockito.verify
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppsFlyerHelperTest {
    @Test
    fun theSdkStartsAndEventsWaitForASuccessfulLaunch() {
        val context = RuntimeEnvironment.getApplication()
        val sdk = spy(AppsFlyerLib.getInstance())
        // use closes the static mock when the block ends, so getInstance is real again for later
        // tests.
        mockStatic(AppsFlyerLib::class.java).use { lib ->
            lib.`when`<AppsFlyerLib> { AppsFlyerLib.getInstance() }.thenReturn(sdk)
            var callbacks = 0
            AppsFlyerHelper.init(context) { callbacks++ }
            assertEquals(1, callbacks)
            val launch = ArgumentCaptor.forClass(AppsFlyerRequestListener::class.java)
            verify(sdk).start(eq(context), eq(""), launch.capture())

            AppsFlyerHelper.logEvent(context, "loginSuccess")
            // Before the launch succeeds, logEvent sends nothing to the SDK.
            verify(sdk, never()).logEvent(any(), anyString(), any())
            // Calls the captured listener by hand to mark the launch successful.
            launch.value.onSuccess()
            AppsFlyerHelper.logEvent(context, "loginSuccess", mapOf("k" to "v"))
            verify(sdk).logEvent(context, "loginSuccess", mapOf("k" to "v"))
        }
    }
}
