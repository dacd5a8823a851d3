package kr.co.velveza.user.web

import android.app.Activity
import android.content.Intent
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class StoryWebViewClient(
    private val activity: Activity,
    private val onPageFinished: (url: String) -> Unit,
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        if (uri.scheme == "http" || uri.scheme == "https") {
            return false
        }
        // tel:, mailto:, intent: and other links a WebView cannot load go to the apps that handle
        // them. If none does, the link is dropped.
        try {
            val intent = if (uri.scheme == "intent") {
                Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
            } else {
                Intent(Intent.ACTION_VIEW, uri)
            }
            activity.startActivity(intent)
        } catch (_: Exception) {
        }
        return true
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        onPageFinished.invoke(url)
    }

    companion object {
        fun configureWebView(web: WebView) {
            web.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                // Popups arrive through WebChromeClient.onCreateWindow.
                setSupportMultipleWindows(true)
                javaScriptCanOpenWindowsAutomatically = true
                // The live player starts without a user gesture.
                mediaPlaybackRequiresUserGesture = false
            }
            CookieManager.getInstance().apply {
                setAcceptCookie(true)
                setAcceptThirdPartyCookies(web, true)
            }
        }
    }
}
