/*
 * Hosts the shopper's web storefront in one WebView, and sends the user to SellerCodeActivity and
 * finishes whenever no seller code is stored. onCreate wires up the header, the WebView, the
 * JavaScript bridge and inset handling. After that, window insets, page loads and bridge callbacks
 * all lead into scheduleSafeAreaRefresh or applySafeAreaToWebView, which push CSS custom
 * properties into the page. The fields systemBarInsets, appHeaderVisible and lastKeyboardBottomPx
 * carry the last measured state between those paths. Lifecycle callbacks forward pause and resume
 * to the WebView, flush cookies, and switch speaker routing and media audio focus on or off.
 */
package kr.co.velveza.user

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.net.URL
import kr.co.velveza.user.databinding.ActivityMainBinding
import kr.co.velveza.user.store.SellerCodeStore
import kr.co.velveza.user.update.AppUpdateChecker
import kr.co.velveza.user.web.SafeAreaInsets
import kr.co.velveza.user.web.StoryJsBridge
import kr.co.velveza.user.web.StoryWebChromeClient
import kr.co.velveza.user.web.StoryWebViewClient
import kr.co.velveza.user.web.WebAppBridge

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var sellerCodeStore: SellerCodeStore
    /**
     * Set in setupWebView; onDestroy checks isInitialized because onCreate may finish before setup
     * runs.
     */
    private lateinit var webChromeClient: StoryWebChromeClient
    /**
     * Null until setupWebView runs and again after onDestroy, so every WebView call goes through a
     * safe call.
     */
    private var mainWebView: WebView? = null
    /**
     * When true, the native header covers the status bar area, so cssSafeAreaInsets reports a top
     * inset of 0 to the page.
     */
    private var appHeaderVisible: Boolean = true
    private var mediaAudioFocusRequest: AudioFocusRequest? = null
    /**
     * Keyboard height in physical pixels above the navigation bar, never negative; recomputed by
     * applySystemBarPadding and by each scheduled refresh.
     */
    private var lastKeyboardBottomPx = 0
    /**
     * Padding applied to the root view, in physical pixels, in the top, bottom, left, right order
     * this class uses to construct SafeAreaInsets.
     */
    private var systemBarInsets = SafeAreaInsets(0, 0, 0, 0)
    /**
     * Main-thread handler that holds only the delayed refresh callbacks, so clearing all of its
     * messages cancels pending refreshes and nothing else.
     */
    private val safeAreaHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before the seller-code check, so the bar colours apply even when the activity
        // finishes at once.
        setupSystemBars()

        sellerCodeStore = SellerCodeStore(this)
        val sellerCode = sellerCodeStore.sellerCode

        // With no stored code nothing below runs: binding stays uninitialized and mainWebView
        // stays null, which later methods guard against.
        if (sellerCode.isNullOrBlank()) {
            startActivity(Intent(this, SellerCodeActivity::class.java))
            finish()
            return
        }

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        updateSellerBadge(sellerCode)
        loadRemoteLogoIfNeeded()
        setupWebView(sellerCode)
        setupHeader()
        setupWindowInsets()
        // Media goes to the speaker from the start; onResume requests this again and onDestroy
        // reverses it.
        setLiveMediaSpeakerOn(true)

        // On recreation the page is not loaded here; onRestoreInstanceState restores it through
        // WebView.restoreState instead.
        if (savedInstanceState == null) {
            loadDealHome(sellerCode)
        }
    }

    private fun setupSystemBars() {
        // Edge-to-edge drawing: content goes behind the bars, and applySystemBarPadding adds the
        // space back as root padding.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = getColor(R.color.header_red)
        window.navigationBarColor = getColor(R.color.surface_dark)

        WindowInsetsControllerCompat(window, window.decorView).apply {
            // 상태바·내비게이션 바 아이콘은 어두운 배경용(밝은 아이콘)으로 고정
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
    }

    private fun setupWindowInsets() {
        // Returning CONSUMED stops child views from applying the same insets again after the root
        // has padded itself.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            applySystemBarPadding(insets)
            WindowInsetsCompat.CONSUMED
        }
        // Posted so insets are read once the root is attached, in case the listener has not fired
        // yet.
        binding.root.post {
            applySystemBarPadding(ViewCompat.getRootWindowInsets(binding.root))
        }
    }

    /**
     * Pads the root by the larger of the reported insets and the platform dimension resources,
     * records that padding, and derives the keyboard height. Example: an IME bottom of 900px with
     * a 126px navigation bar leaves lastKeyboardBottomPx at 774, and an IME bottom below 126
     * clamps to 0.
     */
    private fun applySystemBarPadding(insets: WindowInsetsCompat?) {
        // 하단은 navigationBars만 사용한다.
        val systemBars = insets
            ?.getInsets(
                WindowInsetsCompat.Type.statusBars()
                    or WindowInsetsCompat.Type.displayCutout()
            )
        val navBars = insets?.getInsets(WindowInsetsCompat.Type.navigationBars())
        val rawTop = systemBars?.top ?: 0
        val rawBottom = navBars?.bottom ?: 0
        val defaultTop = statusBarHeightPx()
        val defaultBottom = navigationBarHeightPx()
        // Taking the maximum keeps the padding in place even when the insets arrive as zero or
        // null.
        val top = maxOf(rawTop, defaultTop)
        val bottom = maxOf(rawBottom, defaultBottom)
        // Side insets merge the cutout/status values with the navigation values, so a landscape
        // navigation bar on either side is covered.
        val left = maxOf(systemBars?.left ?: 0, navBars?.left ?: 0)
        val right = maxOf(systemBars?.right ?: 0, navBars?.right ?: 0)
        binding.root.setPadding(left, top, right, bottom)
        systemBarInsets = SafeAreaInsets(top, bottom, left, right)
        val keyboardInsets = insets?.getInsets(WindowInsetsCompat.Type.ime())
        // Subtracting the bottom padding already applied keeps the page from counting the
        // navigation bar twice.
        lastKeyboardBottomPx = maxOf(
            0,
            (keyboardInsets?.bottom ?: 0) - bottom
        )
        applySafeAreaToWebView(lastKeyboardBottomPx)
    }

    /**
     * Reads the framework status_bar_height dimension by name. A missing identifier or a zero size
     * falls through to 24dp, for example 72px at density 3.
     */
    private fun statusBarHeightPx(): Int {
        var fromSystem = 0
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (id > 0) {
            fromSystem = resources.getDimensionPixelSize(id)
        }
        if (fromSystem > 0) {
            return fromSystem
        }
        // 실패 시 24dp로 대체
        return (24f * resources.displayMetrics.density).toInt()
    }

    /**
     * Same lookup for navigation_bar_height, with a fallback of 48dp, for example 144px at density
     * 3.
     */
    private fun navigationBarHeightPx(): Int {
        var fromSystem = 0
        val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (id > 0) {
            fromSystem = resources.getDimensionPixelSize(id)
        }
        if (fromSystem > 0) {
            return fromSystem
        }
        return (48f * resources.displayMetrics.density).toInt()
    }

    /**
     * Values handed to the page, in CSS pixels. Bottom is always 0 because the root padding
     * already clears the navigation bar. Example: with the header hidden, a top of 84px at density
     * 2.625 gives 32.
     */
    private fun cssSafeAreaInsets(): SafeAreaInsets =
        SafeAreaInsets(
            top = if (appHeaderVisible) 0 else pxToCssInt(systemBarInsets.top),
            bottom = 0,
            left = pxToCssInt(systemBarInsets.left),
            right = pxToCssInt(systemBarInsets.right),
        )

    /**
     * Divides by density and truncates toward zero: 774px at density 2.625 is 294.86, which is
     * reported as 294.
     */
    private fun pxToCssInt(px: Int): Int {
        val density = resources.displayMetrics.density
        // A non-positive density yields 0 instead of being used as a divisor.
        if (density <= 0f) {
            return 0
        }
        return (px / density).toInt()
    }

    /** 홈 하단 인셋은 Android에서 항상 0 — WebView 효과는 키보드로만 적용 */
    private fun applySafeAreaToWebView(keyboardBottomPx: Int = 0) {
        val script = buildSafeAreaInjectionScript(
            insets = cssSafeAreaInsets(),
            keyboardBottomPx = keyboardBottomPx,
        )
        // Does nothing before setupWebView or after onDestroy, because mainWebView is null then.
        mainWebView?.evaluateJavascript(script, null)
    }

    /** 0/120/400ms 뒤 인셋을 다시 계산해 WebView에 재주입 */
    private fun scheduleSafeAreaRefresh() {
        // Clearing first means that repeated triggers restart the three-step sequence instead of
        // stacking duplicate callbacks.
        safeAreaHandler.removeCallbacksAndMessages(null)
        listOf(0L, 120L, 400L).forEach { delay ->
            safeAreaHandler.postDelayed({
                val rootInsets = ViewCompat.getRootWindowInsets(binding.root)
                // Recomputes the keyboard height from fresh root insets with the same
                // max-of-resource rule as applySystemBarPadding, but leaves the root padding and
                // systemBarInsets untouched.
                val navBottom = maxOf(
                    rootInsets?.getInsets(WindowInsetsCompat.Type.navigationBars())?.bottom ?: 0,
                    navigationBarHeightPx(),
                )
                val imeBottom = rootInsets?.getInsets(WindowInsetsCompat.Type.ime())?.bottom ?: 0
                lastKeyboardBottomPx = maxOf(0, imeBottom - navBottom)
                applySafeAreaToWebView(lastKeyboardBottomPx)
            }, delay)
        }
    }

    private fun buildSafeAreaInjectionScript(
        insets: SafeAreaInsets,
        keyboardBottomPx: Int = 0,
    ): String {
        // Only the keyboard value is converted here; the insets argument already arrives in CSS
        // pixels from cssSafeAreaInsets.
        val keyboardBottom = pxToCssInt(keyboardBottomPx)
        // The script sets custom properties on the root element, adds a marker class, and creates
        // or reuses a single style element by id, so repeated injections replace its rules instead
        // of appending more. It then calls the two page hooks only if the page has defined them.
        return """
            (function(){
                var d=document.documentElement;
                d.style.setProperty('--story09-safe-area-inset-top','${insets.top}px');
                d.style.setProperty('--story09-safe-area-inset-bottom','${insets.bottom}px');
                d.style.setProperty('--story09-safe-area-inset-left','${insets.left}px');
                d.style.setProperty('--story09-safe-area-inset-right','${insets.right}px');
                d.style.setProperty('--story09-keyboard-inset-bottom','${keyboardBottom}px');
                d.classList.add('story09-native-insets');
                var styleId='story09-native-safe-area-style';
                var style=document.getElementById(styleId);
                if(!style){
                    style=document.createElement('style');
                    style.id=styleId;
                    document.head.appendChild(style);
                }
                style.textContent=[
                    '#idx_sell_floating{bottom:62px!important;}',
                    '#seller-live-on-air-fab{bottom:14px!important;}',
                    '#topBtn{bottom:70px!important;}',
                    '#footer a.prev{bottom:1em!important;}'
                ].join('');
                if(typeof window.__story09ApplyNativeSafeArea==='function'){
                    window.__story09ApplyNativeSafeArea();
                }
                if(typeof window.__story09SyncKeyboardAwareModals==='function'){
                    window.__story09SyncKeyboardAwareModals();
                }
            })();
        """.trimIndent()
    }

    private fun setupHeader() {
        // The logo reloads the deal list for the stored code; a blank stored code does nothing.
        binding.imgLogo.setOnClickListener {
            val code = sellerCodeStore.sellerCode.orEmpty()
            if (code.isNotBlank()) {
                loadDealHome(code)
            }
        }
        binding.btnMenu.setOnClickListener {
            WebAppBridge.openSideMenu(mainWebView)
        }
    }

    private fun updateSellerBadge(sellerCode: String) {
        binding.badgeSellerCode.text = sellerCode
    }

    /**
     * Fetches the logo on a background thread and hands the bitmap to the UI thread. runCatching
     * swallows any network or stream failure, and the layout's own image stays.
     */
    private fun loadRemoteLogoIfNeeded() {
        val logoUrl = "https://m.shop.example/mobile/images/logo_mobile.png"
        Thread {
            runCatching {
                val bitmap = URL(logoUrl).openStream().use { stream ->
                    BitmapFactory.decodeStream(stream)
                }
                // decodeStream returns null for data it cannot decode, and the image is then left
                // as it is.
                bitmap?.let { safeBitmap ->
                    runOnUiThread {
                        binding.imgLogo.setImageBitmap(safeBitmap)
                    }
                }
            }
        }.start()
    }

    private fun setupWebView(sellerCode: String) {
        val web = binding.webView
        mainWebView = web

        StoryWebViewClient.configureWebView(web)
        // Bridge methods are called off the main thread, so the header and audio callbacks switch
        // to runOnUiThread. getSafeAreaInsets reads the fields directly and returns the result to
        // the page.
        web.addJavascriptInterface(
            StoryJsBridge(
                onHeaderVisibleChanged = { hidden ->
                    runOnUiThread {
                        setAppHeaderVisible(!hidden)
                    }
                },
                getSafeAreaInsets = { cssSafeAreaInsets() },
                onNativeAudioModeChanged = { speakerOn ->
                    runOnUiThread {
                        setLiveMediaSpeakerOn(speakerOn)
                    }
                },
            ),
            "Story09UserApp",
        )
        webChromeClient = StoryWebChromeClient(binding.popupContainer)
        web.webChromeClient = webChromeClient

        // Runs after each finished page: it stops the refresh spinner, restores the header,
        // re-injects the insets and adopts any seller code found in the URL.
        web.webViewClient = StoryWebViewClient(this) { url ->
            binding.swipeRefresh.isRefreshing = false
            setAppHeaderVisible(true)
            scheduleSafeAreaRefresh()
            syncSellerCodeFromUrl(url)
            // A login page reached without a code parameter is replaced by the deal list. The
            // stored code is preferred, with the code captured in onCreate as the fallback.
            if (url.contains("m_member_login.php") && !url.contains("code=")) {
                val saved = sellerCodeStore.sellerCode.orEmpty()
                loadDealHome(saved.ifBlank { sellerCode })
            }
        }

        binding.swipeRefresh.setColorSchemeResources(R.color.brand_red)
        binding.swipeRefresh.setOnRefreshListener {
            web.reload()
        }
        // The refresh listener and colours stay configured, so enabling the widget is enough to
        // make a pull reload the page.
        binding.swipeRefresh.isEnabled = false

        web.setDownloadListener { url, _, contentDisposition, mimeType, _ ->
            // APK 다운로드는 업데이트 플로우로 위임한다.
            if (mimeType?.contains("android.package-archive") == true ||
                url.contains("app_download_apk.php") ||
                contentDisposition?.contains(".apk", ignoreCase = true) == true
            ) {
                AppUpdateChecker.maybeStart(this)
                return@setDownloadListener
            }
            try {
                // Other downloads go to whichever app handles the URL. If no app handles it, the
                // exception is ignored and nothing happens.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Returns quietly when the URL holds no code. Otherwise it writes to the store only when the
     * code changed, and it refreshes the badge every time.
     */
    private fun syncSellerCodeFromUrl(url: String) {
        val code = WebAppBridge.extractSellerCode(url) ?: return
        if (sellerCodeStore.sellerCode != code) {
            sellerCodeStore.sellerCode = code
        }
        updateSellerBadge(code)
    }

    /**
     * Blank codes are ignored, so an empty stored value never builds a deal URL.
     */
    private fun loadDealHome(sellerCode: String) {
        if (sellerCode.isBlank()) {
            return
        }
        val url = SellerCodeStore.buildDealListUrl("https://m.shop.example", sellerCode)
        mainWebView?.loadUrl(url)
    }

    private fun setAppHeaderVisible(visible: Boolean) {
        // Bridge and page callbacks can arrive after an early finish in onCreate, when binding was
        // never inflated.
        if (!::binding.isInitialized) {
            return
        }
        appHeaderVisible = visible
        binding.appHeader.visibility = if (visible) View.VISIBLE else View.GONE
        // 헤더 표시 여부에 따라 상단 인셋(CSS top)이 바뀌므로 다시 주입한다.
        scheduleSafeAreaRefresh()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // WebView history goes into the same bundle that onRestoreInstanceState later reads back.
        mainWebView?.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        mainWebView?.restoreState(savedInstanceState)
    }

    /**
     * Switching on sets normal mode and speakerphone, requests media focus, then calls setForceUse
     * through reflection. Switching off releases focus first and undoes the same steps. Each
     * failure is swallowed, so a method that cannot be found only skips that step.
     */
    private fun setLiveMediaSpeakerOn(enabled: Boolean) {
        val am = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        try {
            if (enabled) {
                am.mode = AudioManager.MODE_NORMAL
                am.isSpeakerphoneOn = true
                requestMediaAudioFocus(am)
                try {
                    val audioSystemClass = Class.forName("android.media.AudioSystem")
                    val setForceUse = audioSystemClass.getMethod(
                        "setForceUse",
                        Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType,
                    )
                    setForceUse.invoke(null, 1, 1) // FOR_MEDIA, FORCE_SPEAKER
                    setForceUse.invoke(null, 0, 1) // FOR_COMMUNICATION, FORCE_SPEAKER
                } catch (_: Exception) {
                }
            } else {
                abandonMediaAudioFocus(am)
                am.isSpeakerphoneOn = false
                am.mode = AudioManager.MODE_NORMAL
                try {
                    val audioSystemClass = Class.forName("android.media.AudioSystem")
                    val setForceUse = audioSystemClass.getMethod(
                        "setForceUse",
                        Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType,
                    )
                    setForceUse.invoke(null, 1, 0) // FOR_MEDIA, FORCE_NONE
                    setForceUse.invoke(null, 0, 0) // FOR_COMMUNICATION, FORCE_NONE
                } catch (_: Exception) {
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun requestMediaAudioFocus(am: AudioManager) {
        try {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build()
            // On API 26 and later the request object is kept, so abandonMediaAudioFocus can
            // release that same request; older releases use the stream-based call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attrs)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener { }
                    .build()
                mediaAudioFocusRequest = req
                am.requestAudioFocus(req)
            } else {
                @Suppress("DEPRECATION")
                am.requestAudioFocus(
                    null,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN,
                )
            }
        } catch (_: Exception) {
        }
    }

    private fun abandonMediaAudioFocus(am: AudioManager) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Clearing the field afterwards turns a second release into a no-op.
                mediaAudioFocusRequest?.let { am.abandonAudioFocusRequest(it) }
                mediaAudioFocusRequest = null
            } else {
                // The null listener here matches the null listener passed to the old request call.
                @Suppress("DEPRECATION")
                am.abandonAudioFocus(null)
            }
        } catch (_: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()
        mainWebView?.onResume()
        flushCookies()
        setLiveMediaSpeakerOn(true)

        val sellerCode = sellerCodeStore.sellerCode
        // If the stored code was cleared while the activity was paused, the activity leaves for
        // code entry again.
        if (sellerCode.isNullOrBlank()) {
            startActivity(Intent(this, SellerCodeActivity::class.java))
            finish()
            return
        }
        // A badge that differs from the store means the code changed elsewhere, so the deal list
        // reloads with the new code.
        if (::binding.isInitialized && binding.badgeSellerCode.text?.toString() != sellerCode) {
            updateSellerBadge(sellerCode)
            loadDealHome(sellerCode)
        }
        if (::binding.isInitialized) {
            // Insets are measured again after resume, because the bars or keyboard may have
            // changed while the activity was paused.
            binding.root.post {
                applySystemBarPadding(ViewCompat.getRootWindowInsets(binding.root))
            }
            scheduleSafeAreaRefresh()
            // 800ms 뒤 업데이트를 확인한다.
            binding.root.postDelayed({ AppUpdateChecker.maybeStart(this) }, 800)
        }
    }

    override fun onPause() {
        mainWebView?.onPause()
        flushCookies()
        super.onPause()
    }

    override fun onDestroy() {
        // Pending refreshes are cancelled first, so none of them runs against the WebView being
        // torn down.
        safeAreaHandler.removeCallbacksAndMessages(null)
        if (::webChromeClient.isInitialized) {
            webChromeClient.closePopup()
        }
        mainWebView?.apply {
            stopLoading()
            destroy()
        }
        mainWebView = null
        // Releases media focus and clears the forced speaker routing set up in onCreate and
        // onResume.
        setLiveMediaSpeakerOn(false)
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key goes first to an open popup, then to the WebView history, and only then
            // to default handling, which closes the activity.
            if (webChromeClient.handleBack()) {
                return true
            }
            val web = mainWebView ?: return super.onKeyDown(keyCode, event)
            if (web.canGoBack()) {
                web.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun flushCookies() {
        // Writes in-memory cookies to persistent storage, so the web session survives if the
        // process is killed while paused.
        CookieManager.getInstance().flush()
    }
}
