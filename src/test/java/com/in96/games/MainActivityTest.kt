package com.in96.games

import android.view.View
import com.in96.games.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchShowsTheWebViewAndLoadsTheSite() {
        val activity = launchMain()
        assertEquals(
            "https://games.example?isApp=1&channel_id=60006227&utm_source=Organic&fb_pixel=YOUR_FB_PIXEL_ID",
            loadedUrl(activity)
        )
        assertEquals(View.VISIBLE, webView(activity).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingLayout).visibility)
        assertFalse(activity.getSharedPreferences(activity.packageName, 0).getBoolean("is_first_time_launch", true))
    }

    @Test
    fun launchUsesTheStoredChannelAndSource() {
        val app = RuntimeEnvironment.getApplication()
        Utils.saveToStorage(app, "channel_id", "777")
        Utils.saveToStorage(app, "utm_source", "ads net")
        assertEquals(
            "https://games.example?isApp=1&channel_id=777&utm_source=ads+net&fb_pixel=YOUR_FB_PIXEL_ID",
            loadedUrl(launchMain())
        )
    }
}
