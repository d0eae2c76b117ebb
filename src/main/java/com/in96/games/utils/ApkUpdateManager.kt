/*
 * Checks a remote JSON version file against the installed build and, when the server reports a
 * higher versionCode, offers its download link in a dialog. checkForUpdates runs in the activity's
 * lifecycleScope, so the work is cancelled when the activity is destroyed. fetchVersion does the
 * blocking HTTP read on the IO dispatcher and returns parsed JSON; the comparison and the dialog
 * then run back on the main thread. versionCheckUrl is read at each check, so it must be set
 * before checkForUpdates is called. Network errors, non-200 replies and bad or incomplete JSON all
 * end in one catch that only logs.
 */
package com.in96.games.utils

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.in96.games.BuildConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ApkUpdateManager {
    private const val TAG = "ApkUpdate"

    /**
     * Where the version file (versionCode, versionName, downloadUrl) is read from.
     */
    var versionCheckUrl: String = BuildConfig.VERSION_CKECK_URL

    /**
     * Reads the version file off the main thread and offers a newer version in a dialog. Any
     * failure is logged and the app goes on.
     */
    fun checkForUpdates(activity: ComponentActivity) {
        activity.lifecycleScope.launch {
            try {
                // withContext keeps the blocking connection off the main thread and resumes on
                // lifecycleScope's main dispatcher, which the AlertDialog below needs.
                val version = withContext(Dispatchers.IO) { fetchVersion(versionCheckUrl) }
                val versionCode = version.getInt("versionCode")
                // An equal code counts as up to date, so only a strictly higher server code
                // reaches the dialog.
                if (versionCode <= BuildConfig.VERSION_CODE) {
                    Log.d(TAG, "\u2705 App is up to date: ${BuildConfig.VERSION_CODE} (server: $versionCode)")
                    return@launch
                }
                // versionName and downloadUrl are read only for a newer version; if either is
                // missing, getString throws and the catch below logs it.
                val versionName = version.getString("versionName")
                val downloadUrl = version.getString("downloadUrl")
                Log.d(TAG, "\uD83D\uDD14 New version $versionName ($versionCode): $downloadUrl")
                AlertDialog.Builder(activity)
                    .setTitle("Update available")
                    .setMessage("Version $versionName is available. You have ${BuildConfig.VERSION_NAME}.")
                    .setPositiveButton("Update") { _, _ ->
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)))
                    }
                    .setNegativeButton("Later", null)
                    .show()
            } catch (e: Exception) {
                Log.e(TAG, "\u26A0\uFE0F Update check failed: $versionCheckUrl", e)
            }
        }
    }

    /**
     * Blocking; throws IOException for any status other than 200 and JSONException for a body that
     * is not a JSON object.
     */
    private fun fetchVersion(url: String): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            // Reading responseCode sends the request, so both timeouts must be set before it.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode}")
            }
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            // Runs on success and on every throw, so the connection is always released.
            connection.disconnect()
        }
    }
}
