/*
 * Static helpers for key-value storage, URL encoding and reading device identifiers. Both storage
 * methods open the same private SharedPreferences file named after the package, so a value written
 * by saveToStorage is read back by getFromStorage. The identifier getters catch failures and
 * return an empty string instead of throwing.
 */
package com.in96.games.utils

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.net.URLDecoder
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Utils {

    private const val TAG = "Utils"

    // ================== Storage ==================

    fun saveToStorage(context: Context, key: String, value: String) {
        val sharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        // An empty value deletes the key, so getFromStorage(ctx, k, "x") afterwards returns "x"
        // rather than "".
        if (value.isEmpty()) {
            sharedPreferences.edit().remove(key).apply()
        } else {
            sharedPreferences.edit().putString(key, value).apply()
        }
    }

    fun getFromStorage(context: Context, key: String, defaultValue: String): String {
        val sharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        return sharedPreferences.getString(key, defaultValue) ?: defaultValue
    }

    // ================== Encoding ==================

    fun urlEncode(str: String): String {
        // Uses form encoding, so a space becomes "+" and "a&b" becomes "a%26b".
        return URLEncoder.encode(str, "UTF-8")
    }

    fun urlDecode(str: String): String {
        return URLDecoder.decode(str, "UTF-8")
    }

    // ================== Device IDs ==================

    fun getAndroidId(context: Context): String {
        return try {
            Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            ) ?: ""
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get Android ID", e)
            ""
        }
    }

    suspend fun getGoogleAdvertisingId(context: Context?): String {
        // Runs on the IO dispatcher because the advertising ID lookup blocks and must not run on
        // the main thread.
        return withContext(Dispatchers.IO) {
            try {
                val adInfo: AdvertisingIdClient.Info =
                    AdvertisingIdClient.getAdvertisingIdInfo(context)
                // When ad tracking is limited the result is "", the same as on failure, so callers
                // cannot tell the two cases apart.
                if (adInfo.isLimitAdTrackingEnabled) {
                    ""
                } else {
                    adInfo.id ?: ""
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to get Google Advertising ID", e)
                ""
            }
        }
    }
}
