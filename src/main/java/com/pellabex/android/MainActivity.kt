/*
 * Pairs the device with a server, then shows that server's page full screen in a WebView. On
 * start, the saved server and target are read from preferences. If they match origin, the display
 * loads; otherwise the pairing panel appears. Pairing, by QR scan or by a 6-digit code, runs
 * PairingClient.pair on a background thread and hands its cookies back to the main thread, which
 * saves them one at a time before persisting the pairing. Loading, error and pairing panels share
 * one overlay slot above the WebView, so each new panel replaces the last.
 */
package com.pellabex.android

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.util.concurrent.Executors

import javax.net.ssl.SSLException

/**
 * The root FrameLayout keeps the WebView at index 0, so any panel added later covers it until that
 * panel is removed.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var root: FrameLayout
    /**
     * The panel now overlaid on root. panel() removes the old one before adding a new one, so only
     * the latest is tracked here.
     */
    private var screen: View? = null
    private var web: WebView? = null
    private var status: TextView? = null
    private var scanButton: Button? = null
    private var pairingCodeInput: EditText? = null
    private var reconnectButton: Button? = null
    private var pairingProgress: ProgressBar? = null
    /**
     * Holds the "server" and "target" keys. It is lazy because the activity context is not ready
     * while fields initialise.
     */
    private val prefs by lazy { getSharedPreferences("ha_bridge", MODE_PRIVATE) }
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so pairing requests never run at the same time. onDestroy shuts it down.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * The origin saved by the last successful pairing. It is empty when the device is unpaired,
     * and the pairing panel then offers scanning only.
     */
    private var server = ""
    /**
     * The URL the WebView opens. pairingExpired clears it but keeps server, so the pairing panel
     * then offers code entry.
     */
    private var target = ""
    /**
     * Counts automatic retries since the last successful page or manual retry. displayFailed stops
     * scheduling more at 3.
     */
    private var retries = 0
    private var paused = false
    /**
     * True while a pairing request or its cookie chain is in flight. It blocks new scans and code
     * submits, and stops back from finishing.
     */
    private var busy = false
    /**
     * The loading panel shown while target loads. It is set to null once the page commits, fails
     * or times out, and loadTimeout acts only while it is non-null.
     */
    private var displayLoading: View? = null
    /**
     * Set by displayFailed so that late commit or finish callbacks from the failed load cannot
     * remove the error panel. loadDisplay clears it.
     */
    private var loadingFailed = false
    /**
     * Skipped while paused or after target was cleared, so a pending retry cannot reopen a page
     * the user left.
     */
    private val retry = Runnable { if (!paused && target.isNotEmpty()) loadDisplay() }
    /**
     * Posted 20 s after each load starts. It stops the load and shows an error without an
     * automatic retry.
     */
    private val loadTimeout = Runnable {
        if (displayLoading != null) {
            web?.stopLoading()
            displayFailed("连接时间较长，请检查网络或稍后重试。", autoRetry = false)
        }
    }
    /**
     * Registered as a field because activity result launchers must exist before the activity
     * starts. A cancelled scan gives null contents and is ignored.
     */
    private val scanner = registerForActivityResult(ScanContract()) { it.contents?.let(::acceptPairingPayload) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate for the splash screen to attach to this activity.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        // Fades the splash out over 180 ms, or removes it at once when the system animator scale
        // is zero.
        splashScreen.setOnExitAnimationListener { provider ->
            if (!animationsEnabled()) provider.remove()
            else provider.view.animate().alpha(0f).setDuration(180).withEndAction { provider.remove() }.start()
        }
        root = FrameLayout(this).apply { setBackgroundColor(Color.rgb(16, 25, 29)) }
        setContentView(root)
        // A full-screen video closes first. While the display exists, back opens the menu instead
        // of leaving. On the pairing screen the app finishes only when no pairing is running;
        // otherwise the press is consumed and does nothing.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    customVideo != null   -> closeVideo()
                    web != null           -> showDisplayMenu()
                    !busy                 -> finish()
                }
            }
        })
        CookieManager.getInstance().setAcceptCookie(true)
        server = prefs.getString("server", "").orEmpty()
        target = prefs.getString("target", "").orEmpty()
        // The display opens only when a server is saved and the saved target shares its origin.
        // Any other state goes to pairing.
        if (server.isNotEmpty() && PairingPayload.sameOrigin(server, target)) {
            setupWebView(); loadDisplay()
        } else showPairing()
    }

    /**
     * Truncates toward zero; at density 2.75, dp(10) gives 27 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    /**
     * A scale of 0 means the user turned animations off. The setting defaults to 1 when absent.
     */
    private fun animationsEnabled(): Boolean = Settings.Global.getFloat(
        contentResolver,
        Settings.Global.ANIMATOR_DURATION_SCALE,
        1f
    ) > 0f
    /**
     * Fades the view in while sliding it up 10 dp. It does nothing when animations are off, so the
     * view keeps full alpha.
     */
    private fun enter(view: View) {
        if (!animationsEnabled()) return
        view.alpha = 0f
        view.translationY = dp(10).toFloat()
        view.animate().alpha(1f).translationY(0f).setDuration(240).start()
    }
    private fun progressIndicator() = ProgressBar(this).apply {
        indeterminateTintList = ColorStateList.valueOf(Color.parseColor("#7EDBC5"))
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private fun label(text: String, size: Float, color: String = "#EDF5F4") = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(Color.parseColor(color))
        gravity = Gravity.CENTER
    }
    /**
     * Builds ScrollView > centring shell > content column and returns the column for callers to
     * fill. The column width is min(screen width − 56 dp, 400 dp); for example, 1080 px at density
     * 3 gives min(912, 1200) = 912 px.
     */
    private fun panel(): LinearLayout {
        val scroll = ScrollView(this).apply { isFillViewport = true }
        val shell = LinearLayout(this).apply {
            gravity = Gravity.CENTER
            orientation = LinearLayout.VERTICAL
            setPadding(dp(28), dp(24), dp(28), dp(24))
        }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val maxWidth = minOf(resources.displayMetrics.widthPixels - dp(56), dp(400))
        shell.addView(layout, LinearLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT))
        scroll.addView(shell, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Replacing the previous overlay here is why callers never remove panels themselves.
        screen?.let(root::removeView)
        screen = scroll
        root.addView(scroll, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return layout
    }
    /**
     * top and a positive height are in dp. A zero or negative height is passed through unchanged,
     * so WRAP_CONTENT (−2) keeps its meaning.
     */
    private fun addSpaced(panel: LinearLayout, view: View, top: Int = 16, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT) {
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, if (height > 0) dp(height) else height).apply { topMargin = dp(top) }
        panel.addView(view, params)
    }
    /**
     * A primary button gets the light accent fill with dark text. Others get a dark fill with
     * muted text.
     */
    private fun action(label: String, primary: Boolean = false, click: () -> Unit) =
        Button(this).apply {
            text = label; textSize = 16f; isAllCaps = false
            setTextColor(Color.parseColor(if (primary) "#102B26" else "#B7C9CB"))
            background = GradientDrawable().apply {
                cornerRadius = dp(14).toFloat()
                setColor(Color.parseColor(if (primary) "#7EDBC5" else "#202E34"))
            }
            setOnClickListener { click() }
        }

    /**
     * Draws edge to edge with system bars hidden; a swipe shows them only briefly. It is
     * re-applied on focus and after adding views, because the system can restore the bars.
     */
    private fun immersive() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, root).apply {
            hide(WindowInsetsCompat.Type.systemBars())
            systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    /**
     * The default message depends on whether a server is saved. Before drawing, this tears down
     * any pending retry or timeout, the loading panel, a full-screen video and the WebView, so no
     * page callback can later cover the pairing panel.
     */
    private fun showPairing(message: String = if (server.isEmpty())
        "扫描编辑器中的配对二维码\n连接你的 HA Bridge" else "输入 6 位配对码，重新连接\n也可以扫描二维码") {
        handler.removeCallbacks(retry); handler.removeCallbacks(loadTimeout)
        displayLoading = null
        closeVideo()
        web?.let { view -> view.stopLoading(); root.removeView(view); view.destroy() }
        web = null; pairingCodeInput = null; reconnectButton = null
        val panel = panel()
        // Screens under 600 dp tall drop the icon, tagline, scan tile and heading, and use smaller
        // gaps so the controls fit.
        val compact = resources.configuration.screenHeightDp < 600
        val icon = ImageView(this).apply {
            setImageResource(R.drawable.ha_bridge_icon)
            contentDescription = "HA Bridge"
        }
        if (!compact) {
            panel.addView(
                icon,
                LinearLayout.LayoutParams(dp(76), dp(76))
            )
        }
        addSpaced(panel, label("HA Bridge", if (compact) 26f else 34f).apply {
            setTypeface(typeface, Typeface.BOLD)
        }, if (compact) 0 else 20)
        if (!compact) {
            addSpaced(panel, label("让家的控制，触手可及", 14f, "#829C9F"), 8)
        }
        val scan = ImageView(this).apply {
            setImageResource(R.drawable.ic_scan)
            setPadding(dp(30), dp(30), dp(30), dp(30))
            contentDescription = "扫码配对"
            background = GradientDrawable().apply {
                cornerRadius = dp(24).toFloat()
                setColor(Color.parseColor("#16292C"))
                setStroke(dp(1), Color.parseColor("#2B4548"))
            }
        }
        if (!compact) {
            panel.addView(scan, LinearLayout.LayoutParams(dp(150), dp(150)).apply {
                topMargin = dp(36); gravity = Gravity.CENTER_HORIZONTAL
            })
            addSpaced(panel, label(if (server.isEmpty()) "扫码配对" else "重新连接", 24f).apply {
                setTypeface(typeface, Typeface.BOLD)
            }, 26)
        }
        // Kept in a field so pair, pairingFailed and the error handlers can update it in place.
        status = label(message, 14f, "#A3B6BA").apply { setLineSpacing(dp(5).toFloat(), 1f) }
        addSpaced(panel, status!!, 12)
        // A polite live region makes screen readers announce each status change without
        // interrupting.
        status?.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        pairingProgress = progressIndicator().apply { visibility = View.GONE }
        panel.addView(pairingProgress, LinearLayout.LayoutParams(dp(24), dp(24)).apply {
            topMargin = dp(16)
        })
        // A known server allows reconnecting with just the 6-digit code
        if (server.isNotEmpty()) {
            // Numeric password input limited to 6 characters. It is excluded from state saving and
            // autofill, so the code is not restored or suggested.
            pairingCodeInput = EditText(this).apply {
                hint = "6 位配对码"
                contentDescription = "6 位配对码"
                inputType = InputType.TYPE_CLASS_NUMBER or
                    InputType.TYPE_NUMBER_VARIATION_PASSWORD
                filters = arrayOf(InputFilter.LengthFilter(6))
                setSingleLine()
                gravity = Gravity.CENTER
                textSize = 22f
                setTextColor(Color.parseColor("#EDF5F4"))
                setHintTextColor(Color.parseColor("#829C9F"))
                isSaveEnabled = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
                }
                imeOptions = EditorInfo.IME_ACTION_DONE
                // The keyboard's Done action submits like the connect button. Other actions are
                // left to the default handling.
                setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        reconnectWithCode()
                        true
                    } else {
                        false
                    }
                }
            }
            addSpaced(panel, pairingCodeInput!!, 16, 54)
            reconnectButton = action("连接", true, ::reconnectWithCode)
            addSpaced(panel, reconnectButton!!, 16, 54)
        }
        // The scan button is the primary action only when no server is saved; otherwise code entry
        // takes that role.
        scanButton = action("扫描二维码", server.isEmpty(), ::startScan)
        addSpaced(
            panel,
            scanButton!!,
            if (compact) 16 else 28,
            if (compact) 48 else 54
        )
        addSpaced(panel, label("在编辑器「中控设备」中点击「扫码」", 12f, "#708B90"),
            if (compact) 12 else 22)
        enter(panel); immersive()
    }

    /**
     * Combines the saved server with the typed code. PairingPayload.fromFields reports bad input
     * as IllegalArgumentException, whose message goes to the status line. The keyboard is hidden
     * only once the fields are accepted.
     */
    private fun reconnectWithCode() {
        if (busy || server.isEmpty()) return
        try {
            val payload = PairingPayload.fromFields(
                server,
                pairingCodeInput?.text?.toString().orEmpty()
            )
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(pairingCodeInput?.windowToken, 0)
            pair(payload)
        } catch (error: IllegalArgumentException) {
            status?.text = error.message
        }
    }
    /**
     * Restricts the scanner to QR codes, with no beep and rotation allowed, in ScannerActivity.
     * The result arrives through the scanner field.
     */
    private fun startScan() {
        if (busy) return
        scanner.launch(ScanOptions()
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setPrompt("扫描 HA Bridge 编辑器中的配对二维码")
            .setBeepEnabled(false).setOrientationLocked(false)
            .setCaptureActivity(ScannerActivity::class.java))
    }
    /**
     * Any exception from parsing shows its message in the status line. A scan arriving mid-pairing
     * is dropped.
     */
    internal fun acceptPairingPayload(raw: String) {
        if (busy) return
        try { pair(PairingPayload.parse(raw)) }
        catch (e: Exception) { status?.text = e.message }
    }

    /**
     * Locks every pairing control before starting the background request, so the same server
     * cannot be paired twice at once.
     */
    private fun pair(payload: PairingPayload) {
        busy = true
        scanButton?.isEnabled = false
        reconnectButton?.isEnabled = false
        pairingCodeInput?.isEnabled = false
        scanButton?.text = "正在配对…"
        pairingProgress?.visibility = View.VISIBLE
        status?.text = "正在连接…"
        val userAgent = WebSettings.getDefaultUserAgent(this)
        // Runs on the executor. Both outcomes are posted back to the main thread and dropped if
        // the activity is finishing, because views and the cookie manager are used there.
        executor.execute {
            try {
                val result = PairingClient.pair(payload, userAgent)
                handler.post {
                    if (isDestroyed || isFinishing) return@post
                    // Starts the cookie chain at index 0.
                    saveCookie(result, CookieManager.getInstance(), 0)
                }
            } catch (error: Exception) {
                handler.post {
                    if (isDestroyed || isFinishing) return@post
                    pairingFailed(friendlyError(error))
                }
            }
        }
    }

    // Stores the cookies one after another; once all are saved, the pairing is persisted and the display opened
    private fun saveCookie(
        result: PairingResult,
        cookies: CookieManager,
        index: Int
    ) {
        // Each asynchronous callback can arrive after the activity is gone, so the check repeats
        // at every step.
        if (isDestroyed || isFinishing) return
        // Reached after the last cookie; an empty list comes here at once. Cookies are flushed
        // before server and target are saved, so a saved pairing never exists without its cookies
        // on disk.
        if (index == result.cookies.size) {
            cookies.flush()
            server = result.server; target = result.target
            prefs.edit().putString("server", server).putString("target", target).apply()
            // One of only two places that clear busy. retries restarts at 0 for the new display.
            busy = false; retries = 0; setupWebView(); loadDisplay()
            return
        }
        // Each cookie's save callback starts the next. With 3 cookies, indices 0→1→2 run, then
        // index 3 equals the size and finishes. The first failed save stops the chain with an
        // error.
        cookies.setCookie(result.server, result.cookies[index]) { saved ->
            if (saved) saveCookie(result, cookies, index + 1)
            else pairingFailed("设备未能保存配对凭证，请检查服务的 HTTPS 和 Cookie 设置。")
        }
    }

    /**
     * Maps network and TLS exceptions to user messages. Anything else shows its own message, or a
     * generic one when it has none.
     */
    private fun friendlyError(error: Exception): String = when (error) {
        is SocketTimeoutException -> "连接超时，请检查网络后重试。"
        is UnknownHostException, is ConnectException ->
            "无法连接 HA Bridge，请检查网络；服务地址改变时请重新扫码。"
        is SSLException -> "HTTPS 证书验证失败，请使用证书有效的服务地址。"
        else -> error.message ?: "连接失败，请重试。"
    }

    /**
     * Undoes pair's control lock and relabels the scan button for another attempt.
     */
    private fun pairingFailed(message: String) {
        busy = false; scanButton?.isEnabled = true
        status?.text = message
        reconnectButton?.isEnabled = true
        pairingCodeInput?.isEnabled = true
        scanButton?.text = "重新扫描二维码"
        pairingProgress?.visibility = View.GONE
    }

    /**
     * The full-screen view the page supplied through onShowCustomView, plus the callback that must
     * be told when it goes.
     */
    private var customVideo: View? = null
    private var videoCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * Removes the overlay panel and any old WebView before creating a new one. onRenderProcessGone
     * and showPairing rely on this to start from a fresh view.
     */
    private fun setupWebView() {
        screen?.let(root::removeView); screen = null
        web?.let { root.removeView(it); it.destroy() }
        val view = WebView(this)
        view.setBackgroundColor(Color.rgb(16, 25, 29))
        view.settings.apply {
            // Scripts and DOM storage are on for the page. File and content URLs are off. Media
            // may autoplay. The user-agent suffix marks requests from this app.
            javaScriptEnabled = true; domStorageEnabled = true
            useWideViewPort = true; loadWithOverviewMode = true
            builtInZoomControls = false; displayZoomControls = false
            allowFileAccess = false; allowContentAccess = false
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            userAgentString = "$userAgentString HA-Bridge-Android/0.1.1"
        }
        view.webViewClient = object : WebViewClient() {
            // Hides the loading panel as soon as the first frame is visible, without waiting for
            // onPageFinished.
            override fun onPageCommitVisible(v: WebView, url: String) =
                finishDisplayLoading(url)
            // Only top-level navigation is checked; subframes load freely. Links off the paired
            // origin are blocked with a toast. A redirect to /pair or /login means the session is
            // gone, so pairing is shown instead.
            override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
                if (!request.isForMainFrame) return false
                val url = request.url.toString()
                if (!PairingPayload.sameOrigin(server, url)) {
                    Toast.makeText(this@MainActivity, "该链接不属于已配对的 HA Bridge 服务", Toast.LENGTH_SHORT).show()
                    return true
                }
                if (request.url.path == "/pair" || request.url.path == "/login") {
                    pairingExpired()
                    return true
                }
                return false
            }
            // Ignored after a failure or on a foreign URL. A successful finish resets retries and
            // flushes cookies the page may have refreshed.
            override fun onPageFinished(v: WebView, url: String) {
                if (loadingFailed || !PairingPayload.sameOrigin(server, url)) return
                val path = URI(url).path
                if (path == "/pair" || path == "/login") pairingExpired()
                else { retries = 0; CookieManager.getInstance().flush(); finishDisplayLoading(url) }
            }
            // Subresource errors are ignored, so a broken image does not replace the page with an
            // error panel.
            override fun onReceivedError(v: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) displayFailed("页面连接失败，请检查 HA Bridge 是否在线。")
            }
            // 401 expires the pairing. 403 shows an error without automatic retries, since
            // retrying will not change access. Any other status gets the normal backoff.
            override fun onReceivedHttpError(v: WebView, request: WebResourceRequest, response: WebResourceResponse) {
                if (!request.isForMainFrame) return
                when (response.statusCode) {
                    401 -> pairingExpired()
                    403 -> displayFailed("访问暂时受限，请检查 HA Bridge 授权或访问设置后重试。", autoRetry = false)
                    else -> displayFailed("页面暂时不可用（HTTP ${response.statusCode}）。")
                }
            }
            // Certificate errors are always cancelled and never retried automatically.
            override fun onReceivedSslError(v: WebView, sslHandler: SslErrorHandler, error: SslError) {
                sslHandler.cancel(); displayFailed("HTTPS 证书验证失败，请检查服务证书。", false)
            }
            // Returning true keeps the app alive. Because web becomes null, the next loadDisplay
            // builds a new WebView.
            override fun onRenderProcessGone(v: WebView, detail: RenderProcessGoneDetail): Boolean {
                root.removeView(v); v.destroy(); web = null
                displayFailed("页面渲染已停止，点击重试重新打开。", autoRetry = false)
                return true
            }
        }
        view.webChromeClient = object : WebChromeClient() {
            // Only one custom view at a time; a second request is refused by telling its callback
            // to hide at once.
            override fun onShowCustomView(custom: View, callback: CustomViewCallback) {
                if (customVideo != null) { callback.onCustomViewHidden(); return }
                customVideo = custom; videoCallback = callback
                root.addView(custom, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); immersive()
            }
            override fun onHideCustomView() { closeVideo() }
        }
        // Index 0 keeps the WebView below every panel added before or after.
        root.addView(view, 0, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); web = view; immersive()
    }

    /**
     * Tells the page its full-screen view is gone, so playback leaves full screen. It does nothing
     * when no video is showing.
     */
    private fun closeVideo() {
        customVideo?.let(root::removeView); customVideo = null
        videoCallback?.onCustomViewHidden(); videoCallback = null
    }

    /**
     * Recreates the WebView if needed, covers it with an opaque loading panel, restarts the 20 s
     * timeout and loads target. finishDisplayLoading or displayFailed removes the panel.
     */
    private fun loadDisplay() {
        if (web == null) setupWebView()
        screen?.let(root::removeView); screen = null; handler.removeCallbacks(retry)
        loadingFailed = false; web?.visibility = View.VISIBLE
        // The panel is opaque, so the half-drawn page stays hidden until it commits.
        val panel = panel(); screen?.setBackgroundColor(Color.rgb(16, 25, 29))
        displayLoading = screen
        panel.addView(ImageView(this).apply {
            setImageResource(R.drawable.ic_launcher_foreground)
            contentDescription = "HA Bridge"
        }, LinearLayout.LayoutParams(dp(132), dp(132)))
        addSpaced(panel, label("HA Bridge", 28f).apply { setTypeface(typeface, Typeface.BOLD) }, 0)
        addSpaced(panel, label("正在打开你的面板", 15f, "#A3B6BA"), 14)
        panel.addView(progressIndicator(), LinearLayout.LayoutParams(dp(26), dp(26)).apply {
            topMargin = dp(28)
        })
        enter(panel)
        handler.removeCallbacks(loadTimeout)
        handler.postDelayed(loadTimeout, 20_000)
        web?.loadUrl(target)
    }

    /**
     * Runs from both onPageCommitVisible and onPageFinished. The first call clears displayLoading,
     * so the second returns at the null check. The path check is repeated because a commit can
     * arrive for the pairing or login page.
     */
    private fun finishDisplayLoading(url: String) {
        if (loadingFailed || !PairingPayload.sameOrigin(server, url)) return
        val path = URI(url).path
        if (path == "/pair" || path == "/login") { pairingExpired(); return }
        val loading = displayLoading ?: return
        displayLoading = null; handler.removeCallbacks(loadTimeout)
        // The slot is cleared only if it still holds the loading panel, so an error panel drawn
        // meanwhile is not forgotten.
        if (screen === loading) screen = null
        if (!animationsEnabled()) {
            root.removeView(loading)
            return
        }
        loading.animate().alpha(0f).setDuration(180).withEndAction {
            root.removeView(loading)
        }.start()
    }

    /**
     * The WebView is made invisible rather than removed, so the retry button can reload it without
     * recreating it.
     */
    private fun displayFailed(message: String, autoRetry: Boolean = true) {
        if (isDestroyed || isFinishing) return
        loadingFailed = true; handler.removeCallbacks(retry); handler.removeCallbacks(loadTimeout)
        displayLoading = null; web?.visibility = View.INVISIBLE
        val panel = panel()
        addSpaced(panel, label("暂时无法连接", 26f), 0)
        addSpaced(panel, label(message, 15f, "#A3B6BA"), 16)
        addSpaced(panel, action("重新连接", true) { retries = 0; loadDisplay() }, 28, 54)
        if (server.isNotEmpty()) {
            addSpaced(panel, action("输入配对码重新连接") { showPairing() }, 12, 48)
        }
        addSpaced(panel, action("重新扫码配对") { confirmReset() }, 12, 48)
        // Exponential backoff: 3 s, 6 s, 12 s
        if (autoRetry && retries < 3 && !paused) {
            // retries 1, 2 and 3 give 3 000 × 2^0, 2^1 and 2^2 ms, that is 3 s, 6 s and 12 s.
            // After the third attempt only manual buttons remain.
            retries++; handler.postDelayed(retry, 3_000L * (1 shl (retries - 1)))
        }
    }

    /**
     * Only target is cleared. The saved server keeps code entry available on the pairing panel.
     */
    private fun pairingExpired() {
        prefs.edit().remove("target").apply(); target = ""
        showPairing("配对已失效，请输入 6 位配对码重新连接\n也可以扫描二维码")
    }

    /**
     * Each option's index matches its position in the array handled below.
     */
    private fun showDisplayMenu() {
        AlertDialog.Builder(this).setTitle("HA Bridge")
            .setItems(
                arrayOf<CharSequence>("刷新页面", "输入配对码重新连接", "重新扫码配对", "开源说明", "退出应用")
            ) { _, option ->
                when (option) {
                    0 -> { retries = 0; loadDisplay() }
                    1 -> showPairing()
                    2 -> confirmReset()
                    // Reads the bundled notices file on the main thread each time the option is
                    // chosen.
                    3 -> AlertDialog.Builder(this).setTitle("开源说明")
                        .setMessage(
                            assets.open("OPEN_SOURCE_NOTICES.txt").bufferedReader().use {
                                it.readText()
                            }
                        )
                        .setPositiveButton("关闭", null).show()
                    4 -> finish()
                }
            }
            .setNegativeButton("继续使用", null).show()
    }

    /**
     * After the user confirms, this clears preferences, cookies and web storage. The pairing panel
     * is drawn only after cookie removal completes, and server is already empty, so it offers
     * scanning only.
     */
    private fun confirmReset() {
        AlertDialog.Builder(this).setTitle("重新配对？")
            .setMessage("将清除此 App 保存的连接和登录状态，返回扫码页面。编辑器中的配对码保持不变。")
            .setNegativeButton("取消", null)
            .setPositiveButton("重新配对") { _, _ ->
                handler.removeCallbacks(retry); web?.stopLoading(); prefs.edit().clear().apply()
                server = ""; target = ""
                CookieManager.getInstance().removeAllCookies {
                    CookieManager.getInstance().flush(); WebStorage.getInstance().deleteAllData()
                    if (!isDestroyed) showPairing()
                }
            }.show()
    }

    /**
     * Redraws the pairing panel for the new size only when it is showing and idle, keeping the
     * current status text. A running pairing is left alone, since redrawing would lose its
     * progress views.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (web == null && !busy && target.isEmpty()) {
            showPairing(status?.text?.toString() ?: "扫描编辑器中的配对二维码")
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) immersive()
    }

    /**
     * Stops pending retries and flushes cookies, so a process killed in the background keeps its
     * session.
     */
    override fun onPause() {
        paused = true; handler.removeCallbacks(retry); web?.onPause()
        CookieManager.getInstance().flush(); super.onPause()
    }

    /**
     * If the last load failed and attempts remain, a retry runs 1 s after returning. This does not
     * increase retries.
     */
    override fun onResume() {
        super.onResume(); paused = false; web?.onResume()
        if (loadingFailed && target.isNotEmpty() && retries < 3) {
            handler.postDelayed(retry, 1_000L)
        }
    }

    /**
     * Cancels every posted runnable and interrupts the pairing thread. Posts already queued still
     * check isDestroyed before touching views.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null); executor.shutdownNow(); closeVideo()
        web?.let { it.stopLoading(); root.removeView(it); it.destroy() }; web = null; super.onDestroy()
    }
}
