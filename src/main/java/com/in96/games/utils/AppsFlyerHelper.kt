/*
 * Sets up the AppsFlyer SDK and gates event logging on a successful launch. init stores the
 * caller's callback, registers a conversion listener that only logs attribution results, and then
 * starts the SDK with the build's dev key. The start listener's onSuccess sets isInitialized.
 * logEvent checks that flag, so events sent before the launch succeeds, or after it fails, are
 * dropped rather than queued.
 */
package com.in96.games.utils

import android.content.Context
import android.util.Log
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.in96.games.BuildConfig

object AppsFlyerHelper {
    private const val TAG = "AppsFlyer"
    private var initializedCallback: (() -> Unit)? = null
    /**
     * Set to true only by the start listener's onSuccess, and an error leaves it false.
     */
    var isInitialized = false

    private val conversionListener = object : AppsFlyerConversionListener {
        override fun onConversionDataSuccess(data: MutableMap<String, Any?>) {
            Log.d(TAG, "✅ onConversionDataSuccess: $data")
            for (attr in data.keys) {
                Log.d(TAG, "> attribute: $attr = ${data[attr]}")
            }
        }

        override fun onConversionDataFail(error: String) {
            Log.e(TAG, "⚠️ onConversionDataFail: $error")
        }

        override fun onAppOpenAttribution(data: MutableMap<String, String>) {
            Log.d(TAG, "🔥 onAppOpenAttribution: $data")
        }

        override fun onAttributionFailure(error: String) {
            Log.e(TAG, "⚠️ onAttributionFailure: $error")
        }
    }

    fun init(context: Context, callback: () -> Unit) {
        Log.d(TAG, "Initializing AppsFlyer...")
        initializedCallback = callback

        val appsFlyer = AppsFlyerLib.getInstance()
        appsFlyer.setDebugLog(true)

        // init registers the key and conversion listener, and start then sends the launch,
        // reporting back through the request listener.
        appsFlyer.init(BuildConfig.APPSFLYER_DEV_KEY, conversionListener, context)
        appsFlyer.start(context, BuildConfig.APPSFLYER_DEV_KEY, object : AppsFlyerRequestListener {
            override fun onSuccess() {
                Log.d(TAG, "✅ Launch sent successfully")
                isInitialized = true
            }

            override fun onError(errorCode: Int, errorDesc: String) {
                Log.d(TAG, "⚠️ Launch failed to be sent:\nError code: $errorCode\nError description: $errorDesc")
            }
        })

        // Runs straight after start is called, before the launch result may have arrived, so
        // isInitialized can still be false here.
        initializedCallback?.invoke()
    }

    /**
     * Log standard or custom event to AppsFlyer
     */
    fun logEvent(context: Context?, eventName: String, eventValues: Map<String, Any>? = null) {
        if (!isInitialized) {
            return
        }

        AppsFlyerLib.getInstance().logEvent(context, eventName, eventValues)
    }

}
