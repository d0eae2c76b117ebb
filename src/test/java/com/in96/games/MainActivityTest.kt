/*
 * Launches MainActivity through the shared launch helpers and checks the URL its WebView loaded.
 * That URL is built from values stored via Utils.saveToStorage, from deferred deep links, or from
 * the launch or new intent's data. The remaining tests cover in-WebView navigation, back presses,
 * web permission requests and the JavaScript interface. Every expected URL starts at site and ends
 * with pixel. Each launchMain re-reads storage, so within one test the order of saves and launches
 * decides each result.
 */
package com.in96.games

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import com.in96.games.utils.JSInterfaces
import com.in96.games.utils.Utils
import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.never
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val site = "https://games.example"
    private val pixel = "fb_pixel=YOUR_FB_PIXEL_ID"

    @Test
    fun launchShowsTheWebViewAndLoadsTheSite() {
        val activity = launchMain()
        // With nothing stored, the default channel 60006227 and the source Organic come before the
        // pixel, in that order.
        assertEquals("$site?isApp=1&channel_id=60006227&utm_source=Organic&$pixel", loadedUrl(activity))
        assertEquals(View.VISIBLE, webView(activity).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingLayout).visibility)
        // The default is true, so this passes only if the launch wrote false.
        assertFalse(activity.getSharedPreferences(activity.packageName, 0).getBoolean("is_first_time_launch", true))
    }

    @Test
    fun launchUsesTheStoredChannelSourceAndDeferredLink() {
        val app = RuntimeEnvironment.getApplication()
        // "ads net" comes back as "ads+net", so stored values are form-encoded into the query.
        Utils.saveToStorage(app, "channel_id", "777")
        Utils.saveToStorage(app, "utm_source", "ads net")
        assertEquals("$site?isApp=1&channel_id=777&utm_source=ads+net&$pixel", loadedUrl(launchMain()))

        // A stored deferred_query replaces the channel and source parameters outright, although
        // channel_id 777 is still stored.
        Utils.saveToStorage(app, "deferred_query", "isApp=1&channel_id=5&utm_source=x")
        assertEquals("$site?isApp=1&channel_id=5&utm_source=x&$pixel", loadedUrl(launchMain()))

        // With deferred_deep set to "true", the stored URL is loaded as given, and only the pixel
        // is appended.
        Utils.saveToStorage(app, "deferred_deep", "true")
        Utils.saveToStorage(app, "deferred_url", "$site/promo?isApp=1&channel_id=9")
        assertEquals("$site/promo?isApp=1&channel_id=9&$pixel", loadedUrl(launchMain()))
    }

    @Test
    fun deepLinksOpenTheirPage() {
        val promo = Uri.encode("$site/promo?x=1")
        // An adj_deep_link on the site's host keeps its own path and query, followed by isApp and
        // the pixel.
        assertEquals("$site/promo?x=1&isApp=1&$pixel", loadedUrl(launchMain("https://deeplink.example/?adj_deep_link=$promo")))

        val other = Uri.encode("https://other.example/promo")
        // An adj_deep_link on another host falls back to the site with the default channel, and
        // here no utm_source is added.
        assertEquals("$site?isApp=1&channel_id=60006227&$pixel", loadedUrl(launchMain("https://deeplink.example/?adj_deep_link=$other")))

        // A nine6 link on portal.example maps its path onto the site; on any other host it gets
        // the default landing URL.
        assertEquals("$site/game/7?isApp=1&$pixel", loadedUrl(launchMain("nine6://portal.example/game/7")))
        assertEquals("$site?isApp=1&channel_id=60006227&utm_source=Organic&$pixel", loadedUrl(launchMain("nine6://other.example/x")))
    }

    @Test
    fun aNewIntentLoadsItsUrl() {
        val controller = launchController()
        // A new intent to the running activity loads its URL without a relaunch.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("nine6://portal.example/game/8")))
        assertEquals("$site/game/8?isApp=1&$pixel", loadedUrl(controller.get()))
    }

    @Test
    fun linksStayInTheWebViewAndBackGoesBackThenFinishes() {
        val activity = launchMain()
        val view = webView(activity)
        // The shadow WebView's history decides whether a back press can go back.
        shadowOf(view).pushEntryToHistory(loadedUrl(activity))
        val request = mock(WebResourceRequest::class.java)
        `when`(request.url).thenReturn(Uri.parse("$site/lobby"))
        // True means the client loads the link itself, in the same WebView, as the next assertion
        // shows.
        assertTrue(view.webViewClient.shouldOverrideUrlLoading(view, request))
        assertEquals("$site/lobby", loadedUrl(activity))
        shadowOf(view).pushEntryToHistory("$site/lobby")

        // The first press goes back once and keeps the activity open; the second finds nothing to
        // go back to and finishes it.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(view).goBackInvocations)
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun webPushPermissionIsGrantedAndOthersDenied() {
        val client = webView(launchMain()).webChromeClient!!
        val push = mock(PermissionRequest::class.java)
        // The notification and protected-media requests are granted with their exact resource
        // arrays; the camera request is denied and never granted.
        val notification = arrayOf("android.webkit.resource.NOTIFICATION")
        `when`(push.resources).thenReturn(notification)
        client.onPermissionRequest(push)
        verify(push).grant(notification)

        val media = mock(PermissionRequest::class.java)
        val protectedMedia = arrayOf(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)
        `when`(media.resources).thenReturn(protectedMedia)
        client.onPermissionRequest(media)
        verify(media).grant(protectedMedia)

        val camera = mock(PermissionRequest::class.java)
        `when`(camera.resources).thenReturn(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        client.onPermissionRequest(camera)
        verify(camera).deny()
        verify(camera, never()).grant(org.mockito.ArgumentMatchers.any())
    }

    @Test
    fun thePageSetsTheOneSignalUserAndEventTags() {
        // The page's bridge is registered as "AndroidInterface"; the details become the external
        // id and tags under both key pairs, and the event adds its name with "true".
        val js = shadowOf(webView(launchMain())).getJavascriptInterface("AndroidInterface") as JSInterfaces
        js.setUserDetails("42", "Ann")
        js.sendAdjustEvent("RegistrationSuccess", null)
        assertEquals("42", OneSignal.User.externalId)
        assertEquals(
            mapOf("external_id" to "42", "user_name" to "Ann", "member_id" to "42", "name" to "Ann", "RegistrationSuccess" to "true"),
            OneSignal.User.getTags()
        )
    }
}
