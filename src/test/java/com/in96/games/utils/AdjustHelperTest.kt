/*
 * Mocks Adjust's statics for each test, so AdjustHelper's calls reach no real SDK, and closes the
 * mock afterwards. initialize sets up AdjustHelper with fixed options and a callback counter. It
 * captures the AdjustConfig handed to initSdk, so tests can drive the config's deeplink and
 * attribution listeners directly. Results are read back from Utils storage and from the callback
 * count. Main-looper time is advanced by hand, so delayed fallbacks fire only when a test says so.
 */
package com.in96.games.utils

import android.net.Uri
import android.os.Looper
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.MockedStatic
import org.mockito.Mockito.mockStatic
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdjustHelperTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A static mock is active only on the thread that created it until closed, which the After
     * method does.
     */
    private lateinit var adjust: MockedStatic<Adjust>
    /**
     * Counts the callback passed to initialize; tests expect it at most once.
     */
    private var callbacks = 0

    @Before
    fun mockAdjust() {
        adjust = mockStatic(Adjust::class.java)
    }

    @After
    fun release() = adjust.close()

    /** Initialises as MainActivity does and returns the config that reached Adjust.initSdk. */
    private fun initialize(): AdjustConfig {
        AdjustHelper.initialize(context, AdjustHelperInitOptions().apply {
            appToken = "abcdefghijkl"
            defaultAuthority = "games.example"
            defaultChannelId = "60006227"
        }) { callbacks++ }
        val config = ArgumentCaptor.forClass(AdjustConfig::class.java)
        // Passes only if initSdk was called exactly once.
        adjust.verify { Adjust.initSdk(config.capture()) }
        return config.value
    }

    /**
     * The "-" default tells a missing key apart from a stored value.
     */
    private fun stored(key: String) = Utils.getFromStorage(context, key, "-")

    /**
     * idleFor moves the paused looper clock forward, running posts delayed up to that time.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun aDeferredDeepLinkIsStoredAndCallsBackOnce() {
        val listener = initialize().onDeeplinkResponseListener
        // From the label adj_ch=555_a the channel becomes 555; the link's query is kept, and
        // isApp, channel_id and utm_source are appended after it.
        listener.launchReceivedDeeplink(Uri.parse("https://games.example/promo?adj_label=adj_ch=555_a"))
        assertEquals("true", stored("deferred_deep"))
        assertEquals("555", stored("channel_id"))
        assertEquals("adj_label=adj_ch=555_a&isApp=1&channel_id=555&utm_source=Organic", stored("deferred_query"))
        assertEquals("https://games.example/promo?adj_label=adj_ch=555_a&isApp=1&channel_id=555&utm_source=Organic", stored("deferred_url"))
        // Going past eight seconds still leaves one callback, so the link and the fallback never
        // both call back.
        advance(9000)
        assertEquals(1, callbacks)
    }

    @Test
    fun aLinkWithNoQueryGetsEachKeyOnce() {
        // With no query of its own, the stored query is just the three added keys, and the URL
        // gets "?" plus them.
        initialize().onDeeplinkResponseListener.launchReceivedDeeplink(Uri.parse("nine6://portal.example/game/7"))
        assertEquals("isApp=1&channel_id=60006227&utm_source=Organic", stored("deferred_query"))
        assertEquals("nine6://portal.example/game/7?isApp=1&channel_id=60006227&utm_source=Organic", stored("deferred_url"))
    }

    @Test
    fun anExplicitChannelIdBeatsTheLabelAndTheStoredOne() {
        val listener = initialize().onDeeplinkResponseListener
        Utils.saveToStorage(context, "channel_id", "111")
        // The explicit 777 wins over the label's encoded 555 and the stored 111; a later link with
        // neither leaves 777 in place.
        listener.launchReceivedDeeplink(Uri.parse("https://games.example/a?channel_id=777&adj_label=adj_ch%3D555"))
        assertEquals("777", stored("channel_id"))
        listener.launchReceivedDeeplink(Uri.parse("https://games.example/b"))
        assertEquals("777", stored("channel_id"))
    }

    @Test
    fun withNoDeepLinkTheFallbackCallsBackAfterEightSecondsAndALateLinkDoesNotAgain() {
        val listener = initialize().onDeeplinkResponseListener
        // At 7900 ms nothing has fired; at 8100 ms the fallback has called back once, and a late
        // link adds no second call.
        advance(7900)
        assertEquals(0, callbacks)
        advance(200)
        assertEquals(1, callbacks)
        listener.launchReceivedDeeplink(Uri.parse("https://games.example/late"))
        assertEquals(1, callbacks)
    }

    @Test
    fun anAttributionStoresItsSourceAndChannel() {
        val listener = initialize().onAttributionChangedListener
        listener.onAttributionChanged(AdjustAttribution().apply {
            network = "Google Ads"; campaign = "spring"; adgroup = "g1"; clickLabel = "adj_ch=999_x&y=1"
        })
        // utm_source copies the network, and the channel 999 comes from the click label's adj_ch
        // value.
        assertEquals(listOf("spring", "Google Ads", "g1", "Google Ads", "999"),
            listOf("campaign", "network", "adgroup", "utm_source", "channel_id").map(::stored))

        // With a blank network, utm_source reads back as the "-" default instead of keeping Google
        // Ads, while channel_id keeps 999 when there is no click label.
        listener.onAttributionChanged(AdjustAttribution().apply { network = " "; campaign = "" })
        assertEquals("-", stored("utm_source"))
        assertEquals("999", stored("channel_id"))
    }

    @Test
    fun knownEventsAreSentWithTheirTokenAndOthersDropped() {
        AdjustHelper.trackEvent("RegistrationSuccess")
        // Names match only in their exact case, so this lowercase variant is dropped.
        AdjustHelper.trackEvent("registrationsuccess")
        // Runs any posted work before the single trackEvent call is verified.
        advance(0)
        val event = ArgumentCaptor.forClass(AdjustEvent::class.java)
        adjust.verify { Adjust.trackEvent(event.capture()) }
        // The token is read through reflection on the event's declared field.
        val token = AdjustEvent::class.java.getDeclaredField("eventToken").apply { isAccessible = true }
        assertEquals(listOf("ADJUST_EVENT_TOKEN_REGISTRATION_SUCCESS"), event.allValues.map { token.get(it) })
        assertEquals("ADJUST_EVENT_TOKEN_ADD_CASH_CLICK", AdjustHelper.getEventToken("FTDAddCashClick"))
    }
}
