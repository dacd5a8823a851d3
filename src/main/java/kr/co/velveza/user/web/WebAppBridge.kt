package kr.co.velveza.user.web

import android.net.Uri
import android.webkit.WebView
import kr.co.velveza.user.store.SellerCodeStore

object WebAppBridge {
    /**
     * Opens the site's side menu. The page hook is called only when the page defines it.
     */
    fun openSideMenu(webView: WebView?) {
        webView?.evaluateJavascript(
            "(function(){if(typeof window.__story09OpenSideMenu==='function'){window.__story09OpenSideMenu();}})();",
            null,
        )
    }

    /**
     * The URL's code query value when it is a valid seller code, else null. A URL without a query
     * part, such as about:blank, gives null.
     */
    fun extractSellerCode(url: String): String? {
        val code = runCatching { Uri.parse(url).getQueryParameter("code") }.getOrNull() ?: return null
        return code.trim().takeIf { SellerCodeStore.isValidFormat(it) }
    }
}
