package kr.co.velveza.user.web

import android.webkit.JavascriptInterface
import org.json.JSONObject

/**
 * Added to the page as "Story09UserApp". The page calls these methods on a WebView thread, so the
 * callbacks must post any view change to the main thread themselves.
 */
class StoryJsBridge(
    private val onHeaderVisibleChanged: (hidden: Boolean) -> Unit,
    private val getSafeAreaInsets: () -> SafeAreaInsets,
    private val onNativeAudioModeChanged: (speakerOn: Boolean) -> Unit,
) {
    @JavascriptInterface
    fun setHeaderHidden(hidden: Boolean) {
        onHeaderVisibleChanged(hidden)
    }

    /**
     * The current insets in CSS px as a JSON object the page can parse, e.g.
     * {"top":0,"bottom":0,"left":0,"right":0}.
     */
    @JavascriptInterface
    fun getSafeAreaInsets(): String {
        val insets = getSafeAreaInsets.invoke()
        return JSONObject()
            .put("top", insets.top)
            .put("bottom", insets.bottom)
            .put("left", insets.left)
            .put("right", insets.right)
            .toString()
    }

    @JavascriptInterface
    fun setNativeAudioMode(speakerOn: Boolean) {
        onNativeAudioModeChanged(speakerOn)
    }
}
