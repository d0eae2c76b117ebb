package com.in96.games.utils

import android.util.Log
import android.webkit.JavascriptInterface
import com.in96.games.BuildConfig
import com.onesignal.OneSignal

class JSInterfaces {

    /**
     * Callable from page JavaScript; WebView runs these on a background thread, not the main
     * thread.
     */
    @JavascriptInterface
    fun sendAdjustEvent(eventName: String, eventToken: String?) {
        Log.d("Adjust_", "🔔 Received event from GTM: { name: $eventName, token: $eventToken }")

        // ✅ Track Event in OneSignal if Key is Set
        if (BuildConfig.ONESIGNAL_APP_ID.isNotEmpty()) {
            OneSignal.User.addTag(eventName, "true")
        }

        // ✅ Track Event in Adjust if Key is Set
        if (BuildConfig.ADJUST_APP_TOKEN.isNotEmpty()) {
            AdjustHelper.trackEvent(eventName, eventToken)
        }
        
        // ✅ Track Event in AppsFlyer if Key is Set
        if (BuildConfig.APPSFLYER_DEV_KEY.isNotEmpty()) {
            // Use eventName as standard/custom name directly
            AppsFlyerHelper.logEvent(null, eventName, null)
        }
    }

    @JavascriptInterface
    fun setUserDetails(memberId: String, userName: String) {
        Log.d("UserDetails_", "🔔 Received Member ID: $memberId, Name: $userName from WebView")

        // ✅ Update OneSignal External User ID & Tags
        if (BuildConfig.ONESIGNAL_APP_ID.isNotEmpty()) {
            // Log in first so the tags below attach to this member's user and not the previous
            // one.
            OneSignal.login(memberId)
            OneSignal.User.addTag("external_id", memberId)
            OneSignal.User.addTag("user_name", userName)

            // Stores the same values again under member_id and name, in addition to external_id
            // and user_name.
            val tags = mapOf("member_id" to memberId, "name" to userName)
            OneSignal.User.addTags(tags)

            Log.d("OneSignal", "✅ OneSignal Tags Updated: member_id=$memberId, user_name=$userName")
        }
    }
}
