package com.pellabex.android

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    @Test
    fun startShowsFullPairingScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val all = views(activity.window.decorView)
        val texts = all.filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(texts.toString(), "HA Bridge" in texts && "扫描二维码" in texts)
        val images = all.filterIsInstance<ImageView>().map { shadowOf(it.drawable).createdFromResId }
        assertTrue(images.toString(), images.containsAll(listOf(R.drawable.ha_bridge_icon, R.drawable.ic_scan)))
    }
}
