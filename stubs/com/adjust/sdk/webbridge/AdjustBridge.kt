// Stand-in for com.adjust.sdk:adjust-android-webbridge, which no registry here serves: an ad
// service, not rebuilt. It only takes the call that MainActivity makes and registers nothing.
package com.adjust.sdk.webbridge

import android.app.Application
import android.util.Log
import android.webkit.WebView

object AdjustBridge {
    @JvmStatic
    fun registerAndGetInstance(application: Application, webView: WebView) {
        Log.d("AdjustBridge", "Stand-in: no Adjust web bridge on ${webView.javaClass.simpleName}")
    }
}
