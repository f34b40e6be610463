/*
 * Launches MainActivity under Robolectric and inspects it only through its view tree. views
 * flattens the window into a list that the rest of the code filters by type and text. untilPaired
 * pumps the main looper while a pairing is in flight. Start.start runs these steps in order:
 * launch, an optional scan result, the wait for pairing, one more second of looper time, then
 * printing and the screenshot.
 */
package com.pellabex.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.google.zxing.client.android.Intents
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The window's views, the root and all beneath it. */
fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

/** Lets the pairing run (its reply is posted to the main looper) until the scan button says it ended. */
fun untilPaired(activity: Activity) {
    // The button's label is the only signal read here. There is no time limit, so the loop ends
    // only when no button shows that text, and it returns at once if none ever did.
    while (views(activity.window.decorView).any { it is Button && it.text == "正在配对…" }) {
        // Robolectric's main looper runs posted tasks only when told to, so each round sleeps 20
        // ms to give the pairing time to post its reply, then idles the looper to run it.
        Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * The app's start under Robolectric, its host here (not one of the tests; the README runs it with
 * -Dtest=Start). It launches MainActivity on a phone-sized screen and, given -Dpairing=TEXT, hands
 * TEXT to MainActivity as the scanner's result, as the scanner would (this machine has no camera),
 * and waits for the pairing to end. It then prints the texts on the screen and the URL that the
 * WebView loaded, and saves the window as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = activity.window.decorView
        val looper = shadowOf(Looper.getMainLooper())
        val pairing = System.getProperty("pairing").orEmpty()
        if (pairing.isNotEmpty()) {
            views(screen).filterIsInstance<Button>().first { it.text == "扫描二维码" }.performClick()
            val scan = shadowOf(activity).nextStartedActivityForResult
            println("Scanner started: ${scan.intent.component?.className}")
            // Replies to the scanner's own intent with RESULT_OK and the text under
            // Intents.Scan.RESULT, as a finished scan would.
            shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, pairing))
            untilPaired(activity)
        }
        // Advances the looper clock by a second so that tasks posted with a delay up to then run
        // before the screen is read.
        looper.idleFor(Duration.ofSeconds(1))
        views(screen).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotEmpty() }
            .forEach { println("Text: ${it.text}") }
        views(screen).filterIsInstance<WebView>().forEach {
            val url = shadowOf(it).lastLoadedUrl
            println("WebView loaded: $url")
            println("Cookie for it: ${CookieManager.getInstance().getCookie(url)}")
        }
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved: target/screen.png")
    }
}
