package com.in96.games

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Launches MainActivity as the host does, with an optional deep link, and waits for its first load. */
fun launchMain(data: String? = null): MainActivity = launchController(data).get()

fun launchController(data: String? = null): ActivityController<MainActivity> {
    val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
    if (data != null) intent.data = Uri.parse(data)
    // setup() takes the activity through create, start, resume and visible.
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    // The first load waits for the advertising-id lookup on the IO dispatcher.
    idleUntil { loadedUrl(controller.get()) != null }
    return controller
}

/** Runs the main looper until [done] holds or the time is up, for work that other threads hand back to it. */
fun idleUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
    // On timeout the loop just returns; the caller's asserts then report the failure.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done() && System.currentTimeMillis() < deadline) {
        // The sleep gives background threads time to post, and idle() then runs what they handed
        // to the main looper.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun webView(activity: MainActivity): WebView = activity.findViewById(R.id.webView)

/**
 * This is null until the WebView has been asked to load a URL.
 */
fun loadedUrl(activity: MainActivity): String? = shadowOf(webView(activity)).lastLoadedUrl
