/*
 * Runs ApkUpdateManager end to end against a JDK HttpServer on loopback that serves a fixed JSON
 * body, with MainActivity launched so the check runs as it does at app start.
 * launchWithVersionFile registers the body, points versionCheckUrl at the server and launches. It
 * then pumps the main looper until the "ApkUpdate" tag has a log entry, which the up-to-date,
 * newer-version and failure paths all write. Each test then inspects the latest dialog, the
 * started activity or the log.
 */
package com.in96.games

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import com.in96.games.utils.ApkUpdateManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ApkUpdateManagerTest {
    /**
     * Port 0 lets the system pick a free port, which is read back from server.address when the URL
     * is built.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @After
    fun stop() = server.stop(0)

    /** Serves the version file on loopback, launches the app and waits until the check has logged its outcome. */
    private fun launchWithVersionFile(body: String): MainActivity {
        // Every request to this path gets status 200 and the given body, with its byte count as
        // the content length.
        server.createContext("/AppVersion.json") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // Must be set before the launch, because the check reads the URL when it runs.
        ApkUpdateManager.versionCheckUrl = "http://127.0.0.1:${server.address.port}/AppVersion.json"
        val activity = launchMain()
        // The fetch completes on another thread and hands back to the main looper, which
        // Robolectric advances only when it is idled.
        idleUntil { ShadowLog.getLogsForTag("ApkUpdate").isNotEmpty() }
        return activity
    }

    @Test
    fun aNewerVersionIsOfferedAndItsButtonOpensTheDownload() {
        val activity = launchWithVersionFile(
            """{"versionCode": 1123, "versionName": "1.1.23", "downloadUrl": "https://updates.example/app-1.1.23.apk"}"""
        )
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the click's dialog handling run before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://updates.example/app-1.1.23.apk", opened.dataString)
    }

    @Test
    fun theSameVersionShowsNothing() {
        // This versionCode counts as the installed one, so the `<=` check returns before any
        // dialog is built.
        launchWithVersionFile("""{"versionCode": 1122, "versionName": "1.1.22", "downloadUrl": "https://updates.example/a.apk"}""")
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun aBadAnswerIsLoggedAndTheAppGoesOn() {
        val activity = launchWithVersionFile("not json")
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // "not json" makes the JSONObject constructor throw; single() also proves that no success
        // entry was logged beside the error.
        assertEquals(android.util.Log.ERROR, ShadowLog.getLogsForTag("ApkUpdate").single().type)
        assertFalse(activity.isFinishing)
    }
}
