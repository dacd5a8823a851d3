package kr.co.velveza.user.web

import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

/**
 * Shows a page's window.open as a popup WebView inside popupContainer. At most one popup is open;
 * the container is hidden whenever none is.
 */
class StoryWebChromeClient(private val popupContainer: FrameLayout) : WebChromeClient() {
    private var popup: WebView? = null

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message,
    ): Boolean {
        closePopup()
        val child = WebView(view.context)
        StoryWebViewClient.configureWebView(child)
        // A WebViewClient keeps the popup's navigation inside it. This client receives the
        // popup's window.close.
        child.webViewClient = WebViewClient()
        child.webChromeClient = this
        popupContainer.addView(
            child,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        popupContainer.visibility = View.VISIBLE
        popup = child
        (resultMsg.obj as WebView.WebViewTransport).webView = child
        resultMsg.sendToTarget()
        return true
    }

    override fun onCloseWindow(window: WebView) {
        closePopup()
    }

    fun closePopup() {
        val child = popup ?: return
        popup = null
        popupContainer.removeView(child)
        popupContainer.visibility = View.GONE
        child.destroy()
    }

    /**
     * Back goes back inside the popup, else closes it. Returns false when no popup is open.
     */
    fun handleBack(): Boolean {
        val child = popup ?: return false
        if (child.canGoBack()) {
            child.goBack()
        } else {
            closePopup()
        }
        return true
    }
}
