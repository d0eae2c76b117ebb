/*
 * Sets up push notifications at process start: when the build supplies a OneSignal app ID, the SDK
 * is initialized with warning-level logs, then asks for notification permission on the main
 * thread.
 */
package com.in96.games

import android.app.Application
import com.onesignal.OneSignal
import com.onesignal.debug.LogLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GlobalApplication : Application() {
    companion object {
        private const val ONE_SIGNAL_APP_ID = BuildConfig.ONESIGNAL_APP_ID
    }

    override fun onCreate() {
        super.onCreate()

        // With an empty ID, all OneSignal setup is skipped.
        if (ONE_SIGNAL_APP_ID.isNotEmpty()) {

            OneSignal.Debug.logLevel = LogLevel.WARN

            OneSignal.initWithContext(this, ONE_SIGNAL_APP_ID)

            CoroutineScope(Dispatchers.Main).launch {
                OneSignal.Notifications.requestPermission(false)
            }
        }

    }
}
