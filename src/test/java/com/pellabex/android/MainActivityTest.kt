package com.pellabex.android

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.zxing.client.android.Intents
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    /**
     * Nothing listens at this address: the tests using it only read what the WebView was asked to
     * load and call its client callbacks by hand.
     */
    private val server = "http://127.0.0.1:8123"
    private val target = "$server/display/a"
    /**
     * These are getters, so each use takes the application and main looper of the test that is
     * running.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("ha_bridge", Context.MODE_PRIVATE)
    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun views(activity: Activity) = views(activity.window.decorView)
    private fun texts(activity: Activity) = views(activity).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
    private fun button(activity: Activity, text: String) = views(activity).filterIsInstance<Button>().first { it.text == text }
    /**
     * single fails when there is no WebView, so call it only where the display is expected.
     */
    private fun web(activity: Activity) = views(activity).filterIsInstance<WebView>().single()
    private fun link(server: String) = "$server/pair?scan=1#type=ha-bridge-pair&version=1&code=246810"

    /**
     * commit writes before it returns, so the activity built next reads these values; setup takes
     * the activity through create, start and resume.
     */
    private fun launch(server: String = "", target: String = ""): ActivityController<MainActivity> {
        prefs.edit().putString("server", server).putString("target", target).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Every request looks like a plain main-frame GET with no gesture or redirect, so only the URL
     * differs between the cases.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun status(code: Int) = WebResourceResponse("text/html", "utf-8", code, "status", emptyMap(), null)

    /**
     * Back opens a list dialog whose entries are picked by position: the tests below use 1 for the
     * pairing screen, 2 for reset and 3 for the notices.
     */
    private fun backToMenuItem(activity: MainActivity, item: Int) {
        activity.onBackPressedDispatcher.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, 0)
    }

    @Test
    fun startShowsFullPairingScreen() {
        val activity = launch().get()
        val texts = texts(activity)
        assertTrue(texts.toString(), "HA Bridge" in texts && "扫描二维码" in texts)
        val images = views(activity).filterIsInstance<ImageView>().map { shadowOf(it.drawable).createdFromResId }
        assertTrue(images.toString(), images.containsAll(listOf(R.drawable.ha_bridge_icon, R.drawable.ic_scan)))
    }

    @Test
    fun startOpensDisplayOnlyForSameOriginTarget() {
        val display = launch(server, target).get()
        assertEquals(target, shadowOf(web(display)).lastLoadedUrl)
        assertTrue("正在打开你的面板" in texts(display))

        val other = launch(server, "http://127.0.0.2:8123/display/a").get()
        assertTrue(views(other).none { it is WebView })
        assertTrue("连接" in texts(other))
    }

    @Test
    fun scanResultPairsAndOpensDisplay() {
        // Every request gets a 200 with a relative targetUrl and a session cookie. The asserts
        // then follow the pairing into the request body, the cookie store, both preferences and
        // the WebView.
        TestServer { respond(200, """{"targetUrl":"/display/d1"}""", "Set-Cookie" to "session=s1; Path=/") }.use { panel ->
            val activity = launch().get()
            button(activity, "扫描二维码").performClick()
            val scan = shadowOf(activity).nextStartedActivityForResult
            assertEquals(ScannerActivity::class.java.name, scan.intent.component?.className)
            shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, link(panel.url)))
            untilPaired(activity)

            assertEquals("""{"code":"246810"}""", panel.bodies.single())
            assertEquals("session=s1", CookieManager.getInstance().getCookie(panel.url))
            assertEquals(panel.url, prefs.getString("server", null))
            // The relative /display/d1 is joined onto the panel URL, which is also what gets saved
            // as the server.
            assertEquals("${panel.url}/display/d1", prefs.getString("target", null))
            assertEquals("${panel.url}/display/d1", shadowOf(web(activity)).lastLoadedUrl)
        }
    }

    @Test
    fun pairingFailuresShowMessageAndEnableControls() {
        val panel = TestServer { respond(403, """{"detail":"配对码不正确"}""") }
        val activity = launch().get()
        // Text that is not a pairing link is refused on the spot, so the message is checked with
        // no wait.
        activity.acceptPairingPayload("hello")
        assertTrue(texts(activity).any { it.startsWith("这不是 HA Bridge 配对二维码") })

        activity.acceptPairingPayload(link(panel.url))
        untilPaired(activity)
        assertTrue("配对码不正确" in texts(activity))

        // With the server stopped, the next pairing cannot connect. Afterwards the scan button is
        // enabled again under its rescan label.
        panel.close()
        activity.acceptPairingPayload(link(panel.url))
        untilPaired(activity)
        assertTrue("无法连接 HA Bridge，请检查网络；服务地址改变时请重新扫码。" in texts(activity))
        assertTrue(button(activity, "重新扫描二维码").isEnabled)
        assertTrue(views(activity).none { it is WebView })
    }

    @Test
    fun typedCodeReconnectsToSavedServer() {
        TestServer { respond(200, """{"targetUrl":"/display/d2"}""", "Set-Cookie" to "session=s2") }.use { panel ->
            val activity = launch(panel.url).get()
            val code = views(activity).filterIsInstance<EditText>().single()
            // Five digits are refused before any request is sent: the server has recorded no body.
            code.setText("12345")
            button(activity, "连接").performClick()
            assertTrue("配对码应为 6 位数字。" in texts(activity))
            assertTrue(panel.bodies.isEmpty())

            code.setText("135790")
            code.onEditorAction(EditorInfo.IME_ACTION_DONE)
            untilPaired(activity)
            assertEquals("""{"code":"135790"}""", panel.bodies.single())
            assertEquals("${panel.url}/display/d2", shadowOf(web(activity)).lastLoadedUrl)
        }
    }

    @Test
    fun displayHoldsOriginAndExpiresOnLoginOr401() {
        val activity = launch(server, target).get()
        val web = web(activity)
        val client = shadowOf(web).webViewClient
        // The loading text is checked only after 300 ms of looper time past the page commit, so
        // any hiding delay up to that passes.
        client.onPageCommitVisible(web, target)
        looper.idleFor(Duration.ofMillis(300))
        assertFalse("正在打开你的面板" in texts(activity))

        // true means the client handles the URL itself and the WebView loads nothing. A foreign
        // origin is blocked with a toast, while another display path on the paired server goes
        // through.
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://example.com/")))
        assertEquals("该链接不属于已配对的 HA Bridge 服务", ShadowToast.getTextOfLatestToast())
        assertFalse(client.shouldOverrideUrlLoading(web, request("$server/display/b")))

        val video = View(activity)
        var hidden = false
        // A full-screen view from the page is attached to the window, and back first calls its
        // hide callback and detaches it.
        web.webChromeClient!!.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        assertTrue(video.isAttachedToWindow)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(hidden && !video.isAttachedToWindow)

        // Loading the server's /login page is blocked, clears the saved target and returns to the
        // pairing screen; a 401 for the display does the same below.
        assertTrue(client.shouldOverrideUrlLoading(web, request("$server/login")))
        assertNull(prefs.getString("target", null))
        assertTrue("连接" in texts(activity))

        val again = launch(server, target).get()
        shadowOf(web(again)).webViewClient.onReceivedHttpError(web(again), request(target), status(401))
        assertNull(prefs.getString("target", null))
        assertTrue(views(again).none { it is WebView } && "连接" in texts(again))
    }

    @Test
    fun failedLoadRetriesAfterThreeSecondsButForbiddenWaitsForResume() {
        val controller = launch(server, target)
        val activity = controller.get()
        val web = web(activity)
        val client = shadowOf(web).webViewClient
        client.onReceivedError(web, request(target), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "refused"
        })
        assertTrue(texts(activity).containsAll(listOf("重新连接", "输入配对码重新连接", "重新扫码配对")))
        // The retry falls 3 s after the error: at 2.9 s the loading text is still absent, and by
        // 3.1 s it is back.
        looper.idleFor(Duration.ofMillis(2_900))
        assertFalse("正在打开你的面板" in texts(activity))
        looper.idleFor(Duration.ofMillis(200))
        assertTrue("正在打开你的面板" in texts(activity))

        // A 403 gets no timed retry even after 30 s; only pausing and resuming the activity
        // reloads.
        client.onReceivedHttpError(web, request(target), status(403))
        looper.idleFor(Duration.ofSeconds(30))
        assertTrue("重新连接" in texts(activity))
        controller.pause().resume()
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue("正在打开你的面板" in texts(activity))
    }

    @Test
    fun backOpensMenuWithNoticesAndClosesPairingScreen() {
        val activity = launch(server, target).get()
        backToMenuItem(activity, 3)
        val notices = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!
        // Entry 3 shows the bundled notices asset word for word; the path is relative to the
        // module directory the tests run in.
        assertEquals(File("src/main/assets/OPEN_SOURCE_NOTICES.txt").readText(), notices.text.toString())

        backToMenuItem(activity, 1)
        assertTrue("连接" in texts(activity))
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resetClearsPairingAfterConfirm() {
        val activity = launch(server, target).get()
        CookieManager.getInstance().setCookie(server, "session=s1; Expires=Fri, 01 Jan 2100 00:00:00 GMT")
        backToMenuItem(activity, 2)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idle()

        // Reset empties the preferences entirely, removes the cookie and leaves the pairing screen
        // with no code field.
        assertTrue(prefs.all.isEmpty())
        assertTrue(CookieManager.getInstance().getCookie(server).isNullOrEmpty())
        assertTrue("扫描二维码" in texts(activity))
        assertTrue(views(activity).none { it is EditText || it is WebView })
    }

    @Test
    fun configurationChangeRebuildsPairingScreenWithItsStatus() {
        val controller = launch()
        val activity = controller.get()
        activity.acceptPairingPayload("hello")
        val status = texts(activity).first { it.startsWith("这不是") }
        // Swapping width and height turns the screen to landscape. The rebuilt pairing screen
        // keeps the status message but shows no images.
        RuntimeEnvironment.setQualifiers("w891dp-h411dp")
        controller.configurationChange()
        assertTrue(status in texts(activity))
        assertTrue(views(activity).none { it is ImageView })
    }
}
