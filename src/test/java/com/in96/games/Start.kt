package com.in96.games

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start, run as its host runs it: Robolectric creates GlobalApplication and launches
 * MainActivity, with the deep link given as -Ddeeplink=URL if any. Not a test: the README's start
 * command runs it alone, with the app's log on stdout.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // Without -Ddeeplink the property is null, which launches with no link.
        println("URL loaded: " + loadedUrl(launchMain(System.getProperty("deeplink"))))
    }
}
