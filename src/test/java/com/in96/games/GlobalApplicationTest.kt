package com.in96.games

import android.app.NotificationManager
import android.content.Intent
import com.onesignal.OneSignal
import com.onesignal.debug.LogLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each test class runs in a JVM of its own (surefire reuseForks=false), so OneSignal starts here afresh. */
@RunWith(RobolectricTestRunner::class)
class GlobalApplicationTest {
    @Test
    fun appStartSetsUpOneSignalAndAsksForNotifications() {
        launchMain()
        val app = RuntimeEnvironment.getApplication()
        assertTrue(OneSignal.isInitialized)
        assertEquals(LogLevel.WARN, OneSignal.Debug.logLevel)

        // Notifications are on in Robolectric, so the request has nothing to ask; with them off it
        // opens OneSignal's permission prompt.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        (app as GlobalApplication).onCreate()
        // OneSignal writes its config to its preferences from a thread of its own.
        val config = app.getSharedPreferences("OneSignal", 0)
        // The app id that GlobalApplication hands to OneSignal must show up in OneSignal's stored
        // config.
        val appId = "\"appId\":\"YOUR_ONESIGNAL_APP_ID\""
        var started: Intent? = null
        // This is capped at 5 s; the asserts below report whichever condition never came true.
        idleUntil(5000) {
            // nextStartedActivity consumes the intent, so the first one seen is kept across polls.
            started = started ?: shadowOf(app).nextStartedActivity
            started != null && config.getString("MODEL_STORE_config", "")!!.contains(appId)
        }
        assertEquals("com.onesignal.core.activities.PermissionsActivity", started?.component?.className)
        assertTrue(config.getString("MODEL_STORE_config", "")!!.contains(appId))
    }
}
