/*
 * String callback for WebView whose onReceiveValue does nothing with its value.
 */
package com.priderel.vws

import android.webkit.ValueCallback

object WebViewTryThisCallback3 : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
    }
}
