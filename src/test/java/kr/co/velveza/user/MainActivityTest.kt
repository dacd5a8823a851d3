/*
 * Exercises MainActivity as the launcher reaches it with a stored seller code, reading results
 * through Robolectric shadows of the WebView and the activity. The tests cover how the stored
 * code, finished page URLs and the header logo decide what the WebView loads, how the
 * Story09UserApp bridge, window insets and audio reach the page or the views, and how back
 * presses, popups and downloads are routed. Calls the page or WebView would make are made directly
 * on the objects MainActivity registered, then the main looper is run with idle so posted view
 * changes take effect.
 */
package kr.co.velveza.user

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import java.nio.file.Files
import kotlin.concurrent.thread
import kr.co.velveza.user.TestApp.follow
import kr.co.velveza.user.TestApp.idle
import kr.co.velveza.user.TestApp.launch
import kr.co.velveza.user.TestApp.standIn
import kr.co.velveza.user.TestApp.versionChecks
import kr.co.velveza.user.TestApp.waitFor
import kr.co.velveza.user.store.SellerCodeStore
import kr.co.velveza.user.web.StoryJsBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val store = SellerCodeStore(RuntimeEnvironment.getApplication())
    private fun home(code: String) = "https://m.shop.example/m_deal_list.php?code=$code&app=1"

    /**
     * The entry screen finishes at once when a code is stored, so following its next started
     * activity yields MainActivity; the controller is returned for lifecycle steps.
     */
    private fun openMain(): ActivityController<out Activity> {
        store.sellerCode = "1234"
        return follow(launch().get())
    }

    private val Activity.web: WebView get() = requireViewById(R.id.webView)
    private fun Activity.badge() = requireViewById<TextView>(R.id.badgeSellerCode).text.toString()
    /**
     * Sends only the key-down event of a back press.
     */
    private fun Activity.pressBack() = dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))

    @Test
    fun mainShowsTheCodeAndLoadsDealHome() {
        val main = openMain().get()
        assertEquals("1234", main.badge())
        assertEquals(home("1234"), shadowOf(main.web).lastLoadedUrl)
    }

    @Test
    fun resumeFollowsTheStoredCode() {
        val controller = openMain()
        val main = controller.get()
        // The code is read again on resume: a changed code updates the badge and reloads home, and
        // a cleared one finishes the activity and opens SellerCodeActivity.
        controller.pause()
        store.sellerCode = "5678"
        controller.resume()
        assertEquals("5678", main.badge())
        assertEquals(home("5678"), shadowOf(main.web).lastLoadedUrl)

        controller.pause()
        store.sellerCode = null
        controller.resume()
        assertTrue(main.isFinishing)
        assertEquals(SellerCodeActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun headerLogoReloadsHomeAndMenuOpensTheSideMenu() {
        val main = openMain().get()
        // Navigates away first, so the later check shows the logo loads home rather than the last
        // URL staying.
        main.web.loadUrl("https://m.shop.example/m_deal_view.php?no=1")
        main.requireViewById<View>(R.id.imgLogo).performClick()
        assertEquals(home("1234"), shadowOf(main.web).lastLoadedUrl)

        main.requireViewById<View>(R.id.btnMenu).performClick()
        assertTrue(shadowOf(main.web).lastEvaluatedJavascript.contains("__story09OpenSideMenu"))
    }

    @Test
    fun shopLogoReplacesTheHeaderLogoOnlyWhenItLoads() {
        val logo = "/mobile/images/logo_mobile.png"
        // The server root becomes an empty directory, so the logo request finds no file.
        standIn.root = Files.createTempDirectory("no-logo").toFile()
        val served = standIn.requests.count { it == logo }
        val without = openMain().get()
        val placeholder = without.requireViewById<ImageView>(R.id.imgLogo).drawable
        // Waits for this activity's own logo request, then allows time for any result to post
        // before checking the drawable is the very same object.
        waitFor { standIn.requests.count { it == logo } > served }
        Thread.sleep(200)
        idle()
        assertSame(placeholder, without.requireViewById<ImageView>(R.id.imgLogo).drawable)

        // The shared root is restored, and a new activity's logo must become a bitmap once it
        // downloads.
        standIn.root = File("stubs/www")
        val with = openMain().get()
        waitFor { with.requireViewById<ImageView>(R.id.imgLogo).drawable is BitmapDrawable }
    }

    @Test
    fun finishedPageSyncsTheCodeShowsTheHeaderAndInjectsTheSafeArea() {
        val main = openMain().get()
        val web = main.web
        // The interface object is fetched by the name MainActivity registered on the WebView.
        val bridge = shadowOf(web).getJavascriptInterface("Story09UserApp") as StoryJsBridge
        // Hides the header and sets refreshing so the finished page below can be seen to undo
        // both.
        bridge.setHeaderHidden(true)
        idle()
        val refresh = main.requireViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        refresh.isRefreshing = true
        // Replaces the last evaluated script, so the contains check below proves the safe-area
        // script came from this page finish.
        web.evaluateJavascript("0", null)

        // A finished URL whose code query is valid stores that code and shows it in the badge.
        shadowOf(web).webViewClient.onPageFinished(web, "https://m.shop.example/m_deal_view.php?code=777&no=1")
        idle()
        assertEquals("777", store.sellerCode)
        assertEquals("777", main.badge())
        assertFalse(refresh.isRefreshing)
        assertEquals(View.VISIBLE, main.requireViewById<View>(R.id.appHeader).visibility)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("--story09-safe-area-inset-top"))

        // Code 1 fails the format check and about:blank has no query, so the stored code stays
        // 777.
        shadowOf(web).webViewClient.onPageFinished(web, "https://m.shop.example/m_deal_view.php?code=1&no=2")
        shadowOf(web).webViewClient.onPageFinished(web, "about:blank")
        assertEquals("777", store.sellerCode)
        // Finishing on the member login page loads home with the stored code instead.
        shadowOf(web).webViewClient.onPageFinished(web, "https://m.shop.example/m_member_login.php")
        assertEquals(home("777"), shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun bridgeFromThePageThreadDrivesHeaderInsetsAndSpeaker() {
        val controller = openMain()
        val main = controller.get()
        val bridge = shadowOf(main.web).getJavascriptInterface("Story09UserApp") as StoryJsBridge
        val audio = main.getSystemService(AudioManager::class.java)!!
        // Runs each bridge call on another thread, as the page does, then lets the main looper
        // apply what the callbacks posted.
        fun fromPage(call: () -> Unit) {
            thread { call() }.join()
            idle()
        }
        var insets = ""

        fromPage { bridge.setHeaderHidden(true) }
        fromPage { insets = bridge.getSafeAreaInsets() }
        assertEquals(View.GONE, main.requireViewById<View>(R.id.appHeader).visibility)
        // While the header is hidden the top inset reported to the page is above zero; once the
        // header shows again it is 0.
        assertTrue(JSONObject(insets).getInt("top") > 0)

        fromPage { bridge.setHeaderHidden(false) }
        fromPage { insets = bridge.getSafeAreaInsets() }
        assertEquals(View.VISIBLE, main.requireViewById<View>(R.id.appHeader).visibility)
        assertEquals(0, JSONObject(insets).getInt("top"))

        fromPage { bridge.setNativeAudioMode(false) }
        assertFalse(audio.isSpeakerphoneOn)
        // After pause and resume the speakerphone is on again although the page turned it off, and
        // an audio focus request has been made.
        controller.pause().resume()
        assertTrue(audio.isSpeakerphoneOn)
        assertNotNull(shadowOf(audio).lastAudioFocusRequest)
    }

    @Test
    fun backGoesThroughThePopupThenTheHistory() {
        val main = openMain().get()
        val web = main.web
        // The main WebView gets two history entries and the popup two more, so each back press has
        // a defined target.
        shadowOf(web).pushEntryToHistory(home("1234"))
        shadowOf(web).pushEntryToHistory("https://m.shop.example/m_deal_view.php?no=1")
        val container = main.requireViewById<FrameLayout>(R.id.popupContainer)
        val popup = openPopup(web, container)
        shadowOf(popup).pushEntryToHistory("https://m.shop.example/popup.php?step=1")
        shadowOf(popup).pushEntryToHistory("https://m.shop.example/popup.php?step=2")

        // The first back steps the popup back, the second finds no popup history left and closes
        // it without touching the main history, and only the third goes back in the main WebView.
        main.pressBack()
        assertEquals(1, shadowOf(popup).goBackInvocations)
        assertEquals(View.VISIBLE, container.visibility)
        main.pressBack()
        assertEquals(0, container.childCount)
        assertEquals(View.GONE, container.visibility)
        assertEquals(0, shadowOf(web).goBackInvocations)
        main.pressBack()
        assertEquals(1, shadowOf(web).goBackInvocations)
    }

    @Test
    fun popupClosesFromThePageAndWithTheActivity() {
        val controller = openMain()
        val main = controller.get()
        val container = main.requireViewById<FrameLayout>(R.id.popupContainer)
        val popup = openPopup(main.web, container)
        // The popup's chrome client is the one that created it, so a window.close from the popup
        // removes it from the container.
        shadowOf(popup).webChromeClient.onCloseWindow(popup)
        assertEquals(0, container.childCount)

        openPopup(main.web, container)
        // Destroying the activity also empties the container.
        controller.pause().stop().destroy()
        assertEquals(0, container.childCount)
    }

    /** What WebView does for a page's window.open. */
    private fun openPopup(web: WebView, container: FrameLayout): WebView {
        // The WebView transport in the message receives the new popup WebView, and sending it
        // targets a main-looper handler.
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = web.WebViewTransport() }
        assertTrue(shadowOf(web).webChromeClient.onCreateWindow(web, false, true, message))
        assertEquals(View.VISIBLE, container.visibility)
        // onCreateWindow closes any earlier popup first, so the new one is the container's only
        // child.
        return container.getChildAt(0) as WebView
    }

    @Test
    fun apkDownloadStartsTheUpdateCheckOtherDownloadsGoToAViewer() {
        val main = openMain().get()
        val downloads = shadowOf(main.web).downloadListener
        val checks = versionChecks
        // An APK download link with a generic type triggers the update check instead of opening
        // anything.
        downloads.onDownloadStart("https://m.shop.example/app_download_apk.php?no=3", "", null, "application/octet-stream", 0)
        waitFor { versionChecks > checks }
        assertNull(shadowOf(main).nextStartedActivity)

        // Any other download is handed to a viewer as an ACTION_VIEW intent on its URL.
        downloads.onDownloadStart("https://m.shop.example/files/guide.pdf", "", null, "application/pdf", 0)
        val view = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://m.shop.example/files/guide.pdf", view.dataString)
    }

    @Test
    fun insetsPadTheRootAndPassTheKeyboardToThePage() {
        val main = openMain().get()
        // The root is the header's parent, which takes the system bar heights as padding.
        val root = main.requireViewById<View>(R.id.appHeader).parent as View
        val res = main.resources
        val statusBar = res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"))
        val navBar = res.getDimensionPixelSize(res.getIdentifier("navigation_bar_height", "dimen", "android"))
        assertEquals(statusBar, root.paddingTop)
        assertEquals(navBar, root.paddingBottom)

        // The keyboard inset here includes the navigation bar height, and the page is expected to
        // get only the 300 px above it.
        val keyboard = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, navBar + 300))
            .build()
        ViewCompat.dispatchApplyWindowInsets(root, keyboard)
        // Converted to CSS px by dividing by density and truncating, e.g. 300 px at density 2.0
        // gives 150px.
        val css = (300 / res.displayMetrics.density).toInt()
        assertTrue(shadowOf(main.web).lastEvaluatedJavascript.contains("'--story09-keyboard-inset-bottom','${css}px'"))
    }

    @Test
    fun recreatedActivityHandsItsStateToTheWebViewAndDoesNotLoadHome() {
        val controller = openMain()
        shadowOf(controller.get().web).pushEntryToHistory(home("1234"))
        shadowOf(controller.get().web).pushEntryToHistory("https://m.shop.example/m_deal_view.php?no=1")
        val state = Bundle()
        // Saving state captures the WebView history pushed above.
        controller.saveInstanceState(state)

        // Created from the saved state, the activity must not load home.
        val again = Robolectric.buildActivity(MainActivity::class.java, controller.intent).create(state)
        assertNull(shadowOf(again.get().web).lastLoadedUrl)
        // Restoring gives back the last page and the entry before it.
        again.start().restoreInstanceState(state)
        assertEquals("https://m.shop.example/m_deal_view.php?no=1", again.get().web.url)
        assertTrue(again.get().web.canGoBack())
    }
}
