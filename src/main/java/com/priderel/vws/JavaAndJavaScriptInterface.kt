package com.priderel.vws

import android.location.LocationManager
import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * The portal's bridge, "AndroidHandler" to the page. [AndroidCode] asks the page for its session,
 * which the page keeps as `vwsSession`: "0", or "TYPE&USERNAME[&FLAG]"; the answer goes to the
 * activity on the UI thread.
 */
class JavaAndJavaScriptInterface(private val activity: WebViewActivity, private val webView: WebView, locManager: LocationManager?) {

    fun AndroidCode() {
        webView.evaluateJavascript("AndroidHandler.javaScriptCallFinished(String(window.vwsSession || '0'))", null)
    }

    @JavascriptInterface
    fun javaScriptCallFinished(session: String) {
        activity.runOnUiThread { activity.javaScriptCallFinished(session) }
    }
}
