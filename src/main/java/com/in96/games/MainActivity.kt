/*
 * Hosts the app's web content in a full-screen WebView and decides which URL it opens. onCreate
 * sets up the WebView, cookies and page permission handling. It then waits for an attribution
 * source: the Adjust ad ID with an eight-second fallback, the AppsFlyer helper callback, or none.
 * Each of these paths calls loadWebViewWithAttributionIfNeeded, whose flag lets only the first
 * caller build and load the URL. loadWebViewWithAttribution picks a start URI from the launch
 * intent, stored deferred-link values or a fixed build URL, then normalizes scheme and host and
 * appends isApp, adid, gaid and extra query parameters; onNewIntent repeats this for a new intent.
 */
package com.in96.games

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope

import com.adjust.sdk.Adjust
import com.adjust.sdk.webbridge.AdjustBridge
import com.in96.games.utils.AdjustHelper
import com.in96.games.utils.AdjustHelperInitOptions
import com.in96.games.utils.ApkUpdateManager
import com.in96.games.utils.AppsFlyerHelper
import com.in96.games.utils.JSInterfaces
import com.in96.games.utils.Utils

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Host that every generated default URL uses, and that known link hosts are rewritten to.
     */
    private val defaultAuthority = BuildConfig.WEB_URL_AUTHORITY
    private lateinit var webView: WebView
    private lateinit var loadingLayout: RelativeLayout
    private lateinit var loadingSpinner: ProgressBar
    /**
     * Filled by the Adjust callback; while empty, no adid query parameter is added and no ID is
     * written into loaded pages.
     */
    private var adjustAdId: String = ""
    /**
     * Filled at the start of the onCreate coroutine; while empty, no gaid query parameter is
     * added.
     */
    private var googleAdId: String = ""

    /**
     * Guard for the first load. It is set before loading, so whichever attribution path arrives
     * second finds it true and does nothing; onNewIntent clears it.
     */
    var hasLoadedWebViewWithAttribution = false

    /**
     * Walks back through WebView history first and closes the activity only when there is no
     * history left. It relies on webView having been assigned in onCreate before this callback is
     * registered.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                finish()
            }
        }
    }

    /**
     * Defaults to true until loadWebViewWithAttribution stores false after its first load, so only
     * the very first start reports a first launch to Adjust.
     */
    private fun isFirstLaunch(): Boolean {
        val prefs = getSharedPreferences(packageName, MODE_PRIVATE)
        return prefs.getBoolean("is_first_time_launch", true)
    }

    companion object {
        /**
         * How long to wait for the Adjust ad ID before loading without it (8000 ms = 8 s).
         */
        private const val ADJUST_ADID_TIMEOUT_MS = 8000L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Runs before any page is loaded, so debugging also covers the first page.
        enableWebViewDebugging()

        hideNavigationBar()

        //Ui
        webView = findViewById(R.id.webView)
        loadingLayout =findViewById(R.id.loadingLayout)
        loadingSpinner = findViewById(R.id.loadingSpinner)

        //********************
        // WebView Settings
        //********************
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true

        // Set the mixed content mode
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

        // Mobile interface
        webView.addJavascriptInterface(JSInterfaces(), "AndroidInterface")

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookie acceptance is a per-WebView setting, which is why the WebView is
        // passed here.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        Log.d("WebView", "\uD83D\uDC4F Handle Web Push Notifications")
        // Page permission requests are granted or denied as a whole, depending on whether they
        // include protected media or notifications.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest?) {
                // Posts the decision to the main thread, so grant or deny runs there whichever
                // thread delivered the request.
                runOnUiThread {
                    if (request != null) {
                        val requestedPermissions = request.resources
                        if (requestedPermissions.contains(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID) ||
                            requestedPermissions.contains("android.webkit.resource.NOTIFICATION")) {
                            // Grants every resource in the request, not only the matching one; a
                            // request for protected media plus the camera gets both.
                            request.grant(request.resources)
                            Log.d("WebView", "\u2705 Web Push Notifications Granted")
                        } else {
                            request.deny()
                            Log.d("WebView", "\u274C Web Push Notifications Denied")
                        }
                    } else {
                        Log.e("WebView", "\u26A0\uFE0F PermissionRequest is null")
                    }
                }
            }
        }

        // The Google advertising ID is read before any attribution branch runs, so every load path
        // below can append gaid.
        lifecycleScope.launch {
            googleAdId = Utils.getGoogleAdvertisingId(this@MainActivity)
            // The branch is chosen by which build value is non-empty: the Adjust token wins over
            // the AppsFlyer key, and with neither set the page loads at once.
            if (BuildConfig.ADJUST_APP_TOKEN.isNotEmpty()) {
                // The trailing lambda is the callback AdjustHelper.initialize receives; the ad ID
                // lookup starts inside it.
                AdjustHelper.initialize(
                    this@MainActivity,
                    AdjustHelperInitOptions().apply {
                        this.isFirstLaunch = isFirstLaunch()
                        this.appToken = BuildConfig.ADJUST_APP_TOKEN
                        this.defaultAuthority = this@MainActivity.defaultAuthority
                        this.defaultChannelId = BuildConfig.DEFAULT_CHANNEL_ID
                    }
                ) {
                    // Fall back to loading without adid if Adjust does not answer in time
                    lifecycleScope.launch {
                        // Races the getAdid callback. If the ID arrives after 3 s, the page loads
                        // with adid and this timer finds the flag set at 8 s; if nothing arrives
                        // by 8 s, the page loads without adid.
                        delay(ADJUST_ADID_TIMEOUT_MS)
                        if (!hasLoadedWebViewWithAttribution) {
                            Log.w("WebView", "Adjust.getAdid timed out, loading WebView without adid")
                            loadWebViewWithAttributionIfNeeded()
                        }
                    }
                    try {
                        Adjust.getAdid { adid ->
                            Log.d("WebView", "My AdID: $adid")
                            // A null ad ID is stored as empty, so no adid parameter is appended
                            // for it.
                            adjustAdId = adid ?: ""
                            loadWebViewWithAttributionIfNeeded()
                        }
                    } catch (e: Exception) {
                        Log.e("WebView", "Adjust.getAdid failed, loading WebView without adid", e)
                        loadWebViewWithAttributionIfNeeded()
                    }
                }
            } else if (BuildConfig.APPSFLYER_DEV_KEY.isNotEmpty()) {
                // The page load waits until the AppsFlyer helper invokes this callback.
                AppsFlyerHelper.init(this@MainActivity) {
                    loadWebViewWithAttributionIfNeeded()
                }
            } else {
                loadWebViewWithAttributionIfNeeded()
            }
        }

        // Registered with this activity as lifecycle owner, so the dispatcher only uses it while
        // the activity is active.
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        // APP Updates
        ApkUpdateManager.checkForUpdates(this)
    }

    private fun hideNavigationBar() {
        // Set the width to the full screen
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Hide the navigation bar
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.hide(WindowInsetsCompat.Type.navigationBars())
        // Hidden bars show transiently on swipe
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    private fun enableWebViewDebugging() {
        // Tests the debuggable bit of the application flags, which is set for debuggable builds.
        val isDebuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (isDebuggable) {
            WebView.setWebContentsDebuggingEnabled(true)
            Log.d("WebView", "\uD83D\uDEE0\uFE0F WebView Chrome debugging enabled")
        }
    }

    /**
     * Hosts are compared without regard to case; a URI without a host never counts as an app host.
     */
    private fun isAppHost(uri: Uri): Boolean {
        val host = uri.host ?: return false
        return host.equals(defaultAuthority, ignoreCase = true) ||
                host.equals("deeplink.example", ignoreCase = true) ||
                host.equals("portal.example", ignoreCase = true)
    }

    /**
     * The only entry point that respects the one-load guard; onCreate's attribution paths all go
     * through it.
     */
    internal fun loadWebViewWithAttributionIfNeeded() {
        if (!hasLoadedWebViewWithAttribution) {
            hasLoadedWebViewWithAttribution = true
            loadWebViewWithAttribution()
        }
    }

    /**
     * Builds the start URL in stages, each stage replacing startedUri, then installs the
     * WebViewClient and starts loading.
     */
    private fun loadWebViewWithAttribution() {
        // Start web
        var startedUri: Uri? = null

        // Stored values fall back to build or fixed defaults when they have never been saved.
        val channelId = Utils.getFromStorage(this, "channel_id", BuildConfig.DEFAULT_CHANNEL_ID)
        val utmSource = Utils.getFromStorage(this,
            "utm_source", "Organic")
        // Only the exact stored string "true" turns on deferred mode.
        val isDeferredDeep = Utils.getFromStorage(this,
            "deferred_deep", "false") ==
                "true"

        val currentIntent = intent
        val currentUri = currentIntent?.data

        // Check current intent has deep link parameter
        if(BuildConfig.FIXED_WEB_URL.isEmpty()) {
            // Intent data is used only when its host is an app host; other links fall through to
            // the stored values below.
            if (currentUri != null && isAppHost(currentUri)) {
                startedUri = currentUri
                Log.d("Adjust_", "\uD83D\uDD14 Current Intent: $currentUri")
                // For this host, the real target is read from adj_deep_link, or from deep_link
                // when that is missing or empty, and is used only if it also has an app host.
                if(currentUri.host != null && currentUri.host == "deeplink.example") {
                    val deepLink = currentUri.getQueryParameter("adj_deep_link").let {
                        if (it.isNullOrEmpty()) {
                            currentUri.getQueryParameter("deep_link")
                        } else {
                            it
                        }
                    }
                    val deepLinkUri = if (deepLink.isNullOrEmpty()) null else Uri.parse(deepLink)
                    if(deepLinkUri != null && isAppHost(deepLinkUri)) {
                        Log.d("WebView", "\u2705 Deep link found in current intent: $deepLink")
                        startedUri = deepLinkUri
                    } else {
                        Log.d("WebView", "\u26A0\uFE0F Deep link NOT found in current intent, fallback to default url")
                        // Fallback target: the default host with isApp=1 and the stored channel
                        // ID.
                        startedUri = Uri.parse("https://" + defaultAuthority + "?isApp=1&channel_id=" + channelId)
                    }
                }
            } else {
                // Read from cache
                if (isDeferredDeep) {
                    // In deferred mode the stored full URL replaces the whole start URL.
                    val openUrl = Utils.getFromStorage(this,
                        "deferred_url", "https://" + defaultAuthority + "?isApp=1&channel_id=" + channelId)
                    startedUri = Uri.parse(openUrl)
                } else {
                    // Otherwise a stored query is used on the default host. With channel 5 and
                    // source "Organic", the default query is
                    // isApp=1&channel_id=5&utm_source=Organic; encodedQuery takes it as already
                    // encoded.
                    val query = Utils.getFromStorage(this,
                        "deferred_query",
                        "isApp=1&channel_id=${channelId}&utm_source=${Utils.urlEncode(utmSource)}")
                    startedUri = Uri.parse("https://" + defaultAuthority).buildUpon()
                        .encodedQuery(query)
                        .build()
                }
            }
        } else {
            Log.d("WebView", "\uD83D\uDD17 Using fixed web URL: ${BuildConfig.FIXED_WEB_URL}")
            startedUri = Uri.parse(BuildConfig.FIXED_WEB_URL)
        }

        // The later normalization stages apply only to dynamically chosen URLs.
        if (BuildConfig.FIXED_WEB_URL.isEmpty()) {
            // Check scheme
            startedUri?.let {uri ->
                if (uri.scheme != null && uri.scheme!!.indexOf("http") < 0) {
                    startedUri = uri.buildUpon().scheme("https").build()
                }
            }

            // Replace known hosts with the default authority
            startedUri?.let {uri ->
                if (uri.host != null && uri.host == "deeplink.example") {
                    // Only the authority changes; path and query of the link are kept.
                    startedUri = uri.buildUpon().authority(defaultAuthority).build()
                }
                if (uri.host != null && uri.host == "portal.example") {
                    startedUri = uri.buildUpon().authority(defaultAuthority).build()
                }
            }

            // Add isAPP parameter to current URL
            startedUri?.let {uri ->
                val isAppValue = uri.getQueryParameter("isApp")
                // isApp=1 is added only when isApp is missing or empty, so a value that is already
                // there is kept.
                if (isAppValue.isNullOrEmpty()) {
                    startedUri = uri.buildUpon()
                        .appendQueryParameter("isApp", "1")
                        .build()
                }
            }

            // Add `adid` parameter to the web URL
            startedUri?.let {uri ->
                val uriBuilder = uri.buildUpon()
                val adId = uri.getQueryParameter("adid")
                if (adId.isNullOrEmpty()) {
                    if (adjustAdId.isNotEmpty()) {
                        uriBuilder.appendQueryParameter("adid", adjustAdId)
                    }
                }
                val gaid = uri.getQueryParameter("gaid")
                if (gaid.isNullOrEmpty()) {
                    if (googleAdId.isNotEmpty()) {
                        uriBuilder.appendQueryParameter("gaid", googleAdId)
                    }
                }
                startedUri = uriBuilder.build()
            }

            // Add extra web query parameters if they do not already exist
            if (BuildConfig.EXTRA_WEB_QUERY.isNotEmpty()) {
                startedUri?.let {uri ->
                    val extraParsedQuery = Uri.parse("https://dummy.host/?" + BuildConfig.EXTRA_WEB_QUERY)
                    val uriBuilder = uri.buildUpon()
                    val names = extraParsedQuery.queryParameterNames
                    for (name in names) {
                        // Check if the query parameter already exists
                        val existingValue = uri.getQueryParameter(name)
                        // Values already present in the URL win. With EXTRA_WEB_QUERY
                        // "a=1&a=2&b=3" and a URL holding b=x, a=1 and a=2 are appended and b is
                        // skipped.
                        if (existingValue.isNullOrEmpty()) {
                            val values = extraParsedQuery.getQueryParameters(name)
                            // Keep keys with empty values
                            if (values.isEmpty()) {
                                uriBuilder.appendQueryParameter(name, "")
                            } else {
                                for (value in values) {
                                    uriBuilder.appendQueryParameter(name, value)
                                }
                            }
                        } else {
                            Log.d("WebView", "\u26A0\uFE0F Query parameter '$name' already exists in finalUri, skipping extraWebQuery value")
                        }
                    }

                    startedUri = uriBuilder.build()
                }
            }
        }

        val webUrl = startedUri.toString()
        Log.d("WebView", "\uD83D\uDE80 URL: $webUrl")

        // WebView client
        webView.webViewClient = object : WebViewClient() {
            // Every navigation, to any host, is loaded again in this same WebView; returning true
            // cancels the original load.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url.toString()
                // Ensure all requests in WebView continue to load inside WebView
                view?.loadUrl(url)
                return true
            }

            // Runs after every page finishes, not only the first one.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // Add `adid` to the page
                if (adjustAdId.isNotEmpty()) {
                    // Adds the Adjust ID as a text line inside the footer element if the page has
                    // one; the ID is inserted as a string literal into the script.
                    webView.evaluateJavascript("""
                        javascript:
                        (function() {
                            var element = document.querySelector("main div.v-main__wrap div.align-center.foot_text_color")
                            if (element) {
                                var childDiv = document.createElement('div');
                                childDiv.className = 'text-14 foot_text_color';
                                childDiv.textContent = '${adjustAdId}';
                                element.appendChild(childDiv);
                            }
                        })();
                        """, null
                    )
                }
            }
        }

        // Show the WebView
        loadingLayout.visibility = View.GONE
        // The loading layout is hidden before loadUrl is called, so the WebView shows while the
        // page is still loading.
        webView.visibility = View.VISIBLE

        // Save cookies
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)
        // Flushes the cookie store so cookies are persisted to storage.
        CookieManager.getInstance().flush()

        // START ADJUST - ADJUST BRIDGE
        if(BuildConfig.ADJUST_APP_TOKEN.isNotEmpty()) {
            // The Adjust bridge is registered before loadUrl, so the page's scripts can reach it
            // once it loads.
            AdjustBridge.registerAndGetInstance(application, webView)
        }

        // START WEB
        try {
            // Load failures thrown here are only printed, not rethrown.
            webView.loadUrl(webUrl)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // set firstTime
        if (isFirstLaunch()) {
            val prefs = getSharedPreferences(packageName, MODE_PRIVATE)
            // Written after the first load, so isFirstLaunch returns false on every later start.
            prefs.edit().putBoolean("is_first_time_launch", false).apply()
        }
    }

    /**
     * Runs when an intent is delivered to this running instance of the activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // set new intent
        setIntent(intent)
        // Clears the guard and then calls the loader directly, without waiting for attribution
        // again; the ad IDs already stored are reused.
        hasLoadedWebViewWithAttribution = false
        loadWebViewWithAttribution()
    }
}
