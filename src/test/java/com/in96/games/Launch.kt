package com.in96.games

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Launches MainActivity as the host does, with an optional deep link, and waits for its first load. */
fun launchMain(data: String? = null): MainActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
    if (data != null) intent.data = Uri.parse(data)
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    // The first load waits for the advertising-id lookup on the IO dispatcher.
    val deadline = System.currentTimeMillis() + 10000
    while (loadedUrl(activity) == null && System.currentTimeMillis() < deadline) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return activity
}

fun webView(activity: MainActivity): WebView = activity.findViewById(R.id.webView)

fun loadedUrl(activity: MainActivity): String? = shadowOf(webView(activity)).lastLoadedUrl
