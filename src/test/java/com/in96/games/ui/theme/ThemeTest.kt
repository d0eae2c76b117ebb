/*
 * Composes _96IN_FINALTheme twice in a plain ComponentActivity and captures the colour scheme each
 * call hands its content.
 */
package com.in96.games.ui.theme

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.platform.ComposeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    @Test
    fun theThemeHandsItsContentAColourScheme() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var dynamic: ColorScheme? = null
        var dark: ColorScheme? = null
        activity.setContentView(ComposeView(activity).apply {
            setContent {
                // Default arguments; for this call, only the presence of a scheme is asserted.
                _96IN_FINALTheme { dynamic = MaterialTheme.colorScheme }
                // Dark theme with dynamic colour off is expected to give Purple80 as primary.
                _96IN_FINALTheme(darkTheme = true, dynamicColor = false) { dark = MaterialTheme.colorScheme }
            }
        })
        // Idling lets the composition run before the captured schemes are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(dynamic)
        assertEquals(Purple80, dark!!.primary)
    }
}
