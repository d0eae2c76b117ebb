/*
 * Starts the Adjust SDK, saves attribution and deferred deep link data to app storage, and signals
 * the caller when startup can go on. initialize keeps the caller's callback and registers two
 * listeners. The attribution listener saves campaign, network, ad group, utm_source and
 * channel_id. The deferred deep link listener resolves a channel id, builds a query string and a
 * completed link, saves both, cancels the pending fallback and invokes the callback. An 8-second
 * main-thread fallback invokes the callback if no link comes first. trackEvent maps event names to
 * tokens and reports them from the main dispatcher.
 */
package com.in96.games.utils

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.LogLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object AdjustHelper {
    private const val TAG = "Adjust"
    /**
     * Set by initialize and run by either the deep link listener or the fallback runnable; the
     * runnable clears it afterwards, so a link that arrives after the timeout finds it null.
     */
    private var adjustInitializedCallback: (() -> Unit)? = null
    /**
     * Kept so cancelFirstLaunchCallback can remove this same instance from the handler.
     */
    private var firstLaunchRunnable: Runnable? = null
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Bound to the main looper, so the fallback runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun initialize(context: Context, options: AdjustHelperInitOptions, callback: () -> Unit) {
        adjustInitializedCallback = callback
        // The environment is fixed to production.
        val config = AdjustConfig(context, options.appToken, "production")

        config.setOnAttributionChangedListener { attribution ->
            if (attribution != null) {
                Log.d(TAG, "\ud83d\ude80 Adjust Attribution: $attribution")
                // Missing attribution fields are stored as empty strings rather than left unset.
                val campaign = attribution.campaign ?: ""
                Utils.saveToStorage(context, "campaign", campaign)
                val network = attribution.network ?: ""
                Utils.saveToStorage(context, "network", network)
                Utils.saveToStorage(context, "adgroup", attribution.adgroup ?: "")
                // Network wins over campaign; for example, network "" and campaign "spring" gives
                // "spring", and both blank gives "".
                val utmSource = when {
                    network.isNotBlank() -> network
                    campaign.isNotBlank() -> campaign
                    else -> ""
                }
                Utils.saveToStorage(context, "utm_source", utmSource)
                // channel_id is written only when a click label exists; a label with no adj_ch
                // match stores defaultChannelId.
                if (!attribution.clickLabel.isNullOrEmpty()) {
                    Log.d(TAG, "\ud83d\udd25 Extracted Click Label: ${attribution.clickLabel}")
                    Utils.saveToStorage(
                        context,
                        "channel_id",
                        extractQueryParam(attribution.clickLabel, "adj_ch") ?: options.defaultChannelId
                    )
                }
            }
        }

        config.setOnDeferredDeeplinkResponseListener { deeplink ->
            if (deeplink != null) {
                Log.d(TAG, "\ud83d\ude80 Adjust Deferred Deeplink: $deeplink")
                val adjLabel = deeplink.getQueryParameter("adj_label")
                // Channel id priority: the link's own channel_id, then adj_ch inside adj_label,
                // then the value already stored, then defaultChannelId.
                val channelId = if (deeplink.getQueryParameter("channel_id") != null) {
                    deeplink.getQueryParameter("channel_id")
                } else if (adjLabel != null) {
                    extractQueryParam(adjLabel, "adj_ch") ?: options.defaultChannelId
                } else {
                    Utils.getFromStorage(context, "channel_id", options.defaultChannelId)
                }
                Utils.saveToStorage(context, "deferred_deep", "true")
                Utils.saveToStorage(context, "channel_id", channelId ?: options.defaultChannelId)

                // Defaults to "Organic" when no utm_source has been saved.
                val utmSource = Utils.getFromStorage(context, "utm_source", "Organic")
                // A link with no query gets just the three keys below, each once.
                var query = deeplink.query ?: ""
                // Each key is added only if the link lacks it or has it empty; for example, query
                // "a=1" with channel "c7" becomes "a=1&isApp=1&channel_id=c7&utm_source=Organic".
                if (deeplink.getQueryParameter("isApp").isNullOrEmpty()) {
                    query += "&isApp=1"
                }
                if (deeplink.getQueryParameter("channel_id").isNullOrEmpty()) {
                    query += "&channel_id=$channelId"
                }
                if (deeplink.getQueryParameter("utm_source").isNullOrEmpty()) {
                    query += "&utm_source=" + Utils.urlEncode(utmSource)
                }
                // Only the leading ampersand left by an empty original query is removed.
                Utils.saveToStorage(context, "deferred_query", query.removePrefix("&"))

                // Complete the deep link with the parameters it is missing
                var finalUri: Uri = deeplink
                // A link with no host gets options.defaultAuthority before the missing parameters
                // are appended.
                if (finalUri.host.isNullOrEmpty()) {
                    finalUri = finalUri.buildUpon().authority(options.defaultAuthority).build()
                }
                if (finalUri.getQueryParameter("isApp").isNullOrEmpty()) {
                    finalUri = finalUri.buildUpon().appendQueryParameter("isApp", "1").build()
                }
                if (finalUri.getQueryParameter("channel_id").isNullOrEmpty()) {
                    finalUri = finalUri.buildUpon().appendQueryParameter("channel_id", channelId).build()
                }
                if (finalUri.getQueryParameter("utm_source").isNullOrEmpty()) {
                    // appendQueryParameter encodes the value itself, so utmSource goes in
                    // unencoded here, unlike in the query string above.
                    finalUri = finalUri.buildUpon().appendQueryParameter("utm_source", utmSource).build()
                }
                Utils.saveToStorage(context, "deferred_url", finalUri.toString())

                // Removing the pending fallback keeps it from invoking the callback a second time.
                cancelFirstLaunchCallback()
                adjustInitializedCallback?.invoke()
            }
            // Returning false tells the Adjust SDK not to open the link itself; here it is only
            // saved to storage.
            false
        }

        config.setLogLevel(LogLevel.INFO)
        Adjust.initSdk(config)
        Log.d(TAG, "\u2705 Adjust SDK Initialized")

        // Fallback in case no deferred deep link arrives in time
        firstLaunchRunnable = Runnable {
            adjustInitializedCallback?.invoke()
            adjustInitializedCallback = null
        }
        // The fallback fires 8000 ms after initSdk is called.
        handler.postDelayed(firstLaunchRunnable!!, 8000L)
    }

    /**
     * Does nothing if initialize has not yet created the runnable.
     */
    private fun cancelFirstLaunchCallback() {
        firstLaunchRunnable?.let {
            handler.removeCallbacks(it)
            Log.d(TAG, "\u2705 Cancelled first launch delayed callback")
        }
    }

    /**
     * A non-null eventToken skips the name lookup; an empty token from either source is logged,
     * and nothing is sent.
     */
    fun trackEvent(eventName: String, eventToken: String? = null) {
        scope.launch {
            val token = eventToken ?: getEventToken(eventName)
            if (token.isEmpty()) {
                Log.d(TAG, "\u274c Adjust Event Token not found for event: $eventName")
                return@launch
            }
            Adjust.trackEvent(AdjustEvent(token))
            Log.d(TAG, "\ud83d\ude80 Adjust Event Tracked: $eventName with token: $token")
        }
    }

    /**
     * The value runs up to the first underscore or ampersand; for example, "adj_ch=abc_x&y=1" with
     * key "adj_ch" gives "abc", and no match gives null.
     */
    private fun extractQueryParam(query: String?, key: String): String? {
        return query?.let {
            Regex("$key=([^_&]+)").find(it)?.groupValues?.get(1)
        }
    }

    /**
     * Names match exactly and case-sensitively; AddCashClick and FTDAddCashClick share one token,
     * and any other name returns "", which trackEvent treats as not found.
     */
    internal fun getEventToken(eventName: String): String {
        return when (eventName) {
            "FTDCasinoBet" -> "ADJUST_EVENT_TOKEN_FTD_CASINO_BET"
            "FTDDepositSuccess" -> "ADJUST_EVENT_TOKEN_FTD_DEPOSIT_SUCCESS"
            "RegistrationSuccess" -> "ADJUST_EVENT_TOKEN_REGISTRATION_SUCCESS"
            "repeatDepositSuccess" -> "ADJUST_EVENT_TOKEN_REPEAT_DEPOSIT_SUCCESS"
            "repeatDepositFailed" -> "ADJUST_EVENT_TOKEN_REPEAT_DEPOSIT_FAILED"
            "FTDFootballBet" -> "ADJUST_EVENT_TOKEN_FTD_FOOTBALL_BET"
            "withdrawalSuccess" -> "ADJUST_EVENT_TOKEN_WITHDRAWAL_SUCCESS"
            "FTDCricketBet" -> "ADJUST_EVENT_TOKEN_FTD_CRICKET_BET"
            "withdrawalRequested" -> "ADJUST_EVENT_TOKEN_WITHDRAWAL_REQUESTED"
            "AddCashClick", "FTDAddCashClick" -> "ADJUST_EVENT_TOKEN_ADD_CASH_CLICK"
            "app open" -> "ADJUST_EVENT_TOKEN_APP_OPEN"
            "FTDCasinoBe" -> "ADJUST_EVENT_TOKEN_FTD_CASINO_BET"
            "FTDDepositFailed" -> "ADJUST_EVENT_TOKEN_FTD_DEPOSIT_FAILED"
            "SetAccountName" -> "ADJUST_EVENT_TOKEN_SET_ACCOUNT_NAME"
            "loginSuccess" -> "ADJUST_EVENT_TOKEN_LOGIN_SUCCESS"
            else -> ""
        }
    }
}
