/*
 * Pins PairingPayload's entry points by their exact messages. parse takes a pairing link or JSON,
 * fromFields takes the typed server and code, and sameOrigin and displayTarget guard what may be
 * loaded. refused asserts both the IllegalArgumentException and its text.
 */
package com.pellabex.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PairingPayloadTest {
    private fun refused(message: String, call: () -> Unit) =
        assertEquals(message, assertThrows(IllegalArgumentException::class.java) { call() }.message)

    @Test
    fun parseReadsLinkAndRefusesOtherLinks() {
        // The host keeps its case, and the server is cut to scheme, host and port, dropping path,
        // query and fragment.
        assertEquals(
            PairingPayload("https://Panel.local", "012345"),
            PairingPayload.parse("https://Panel.local/pair?scan=1#type=ha-bridge-pair&version=1&code=012345"),
        )
        val invalid = "配对链接无效，请重新扫描编辑器中的二维码。"
        // The path must be /pair with the scan query. A fragment key without = gets its own
        // shorter message.
        refused("这不是 HA Bridge 配对链接。") { PairingPayload.parse("http://h:1/login?scan=1#type=ha-bridge-pair&version=1&code=012345") }
        refused("这不是 HA Bridge 配对链接。") { PairingPayload.parse("http://h:1/pair#type=ha-bridge-pair&version=1&code=012345") }
        refused("配对链接无效。") { PairingPayload.parse("http://h:1/pair?scan=1#type=ha-bridge-pair&version&code=012345") }
        // Version 2, a five-digit code, an extra key and a repeated code all give the same
        // message.
        refused(invalid) { PairingPayload.parse("http://h:1/pair?scan=1#type=ha-bridge-pair&version=2&code=012345") }
        refused(invalid) { PairingPayload.parse("http://h:1/pair?scan=1#type=ha-bridge-pair&version=1&code=01234") }
        refused(invalid) { PairingPayload.parse("http://h:1/pair?scan=1#type=ha-bridge-pair&version=1&code=012345&x=1") }
        refused(invalid) { PairingPayload.parse("http://h:1/pair?scan=1#type=ha-bridge-pair&version=1&code=012345&code=012345") }
        // A 4,104-character link is refused for its length alone.
        refused("二维码内容过长，请扫描编辑器中的配对二维码。") { PairingPayload.parse("http://h/" + "a".repeat(4096)) }
    }

    @Test
    fun parseReadsJsonAndRefusesOtherContent() {
        // A trailing slash on the JSON server is dropped.
        assertEquals(
            PairingPayload("http://10.0.0.2:18080", "246810"),
            PairingPayload.parse("""{"type":"ha-bridge-pair","version":1,"server":"http://10.0.0.2:18080/","code":"246810"}"""),
        )
        refused("不支持此二维码，请扫描 HA Bridge 编辑器中的配对二维码。") {
            PairingPayload.parse("""{"type":"ha-bridge-pair","version":2,"server":"http://h","code":"246810"}""")
        }
        refused("这不是 HA Bridge 配对二维码。请在编辑器的中控设备中点击「扫码」。") { PairingPayload.parse("WIFI:S:home;;") }
    }

    @Test
    fun fromFieldsTrimsAndRefusesIncompleteServers() {
        assertEquals(PairingPayload("http://h:8080", "123456"), PairingPayload.fromFields(" http://h:8080 ", " 123456 "))
        val incomplete = "请填写完整服务地址，例如 http://192.168.1.20:18080。"
        // Only a bare origin is accepted: another scheme, user info, a query, a fragment, a path
        // or a missing scheme all count as incomplete.
        for (server in listOf("ftp://h", "http://u@h", "http://h/?a=1", "http://h/#a", "http://h/panel", "h:8080")) {
            refused(incomplete) { PairingPayload.fromFields(server, "123456") }
        }
        refused("连接地址格式不正确。") { PairingPayload.fromFields("http://h h", "123456") }
        refused("配对码应为 6 位数字。") { PairingPayload.fromFields("http://h", "12a456") }
    }

    @Test
    fun sameOriginComparesSchemeHostAndDefaultPorts() {
        // Host case is ignored and an explicit default port (80, 443) matches an absent one. User
        // info or an empty URL fails.
        assertTrue(PairingPayload.sameOrigin("http://h", "http://H:80/display/a"))
        assertTrue(PairingPayload.sameOrigin("https://h:443", "https://h/display/a"))
        assertFalse(PairingPayload.sameOrigin("http://h", "https://h/display/a"))
        assertFalse(PairingPayload.sameOrigin("http://h:8080", "http://h:8081/display/a"))
        assertFalse(PairingPayload.sameOrigin("http://h", "http://u@h/display/a"))
        assertFalse(PairingPayload.sameOrigin("http://h", ""))
    }

    @Test
    fun displayTargetTakesOnlyDisplayPaths() {
        assertEquals("http://h:1/display/a_B-9", PairingPayload("http://h:1", "123456").displayTarget("/display/a_B-9"))
        // Empty names, dot segments, protocol-relative and absolute URLs are all refused, while a
        // valid path is joined onto the server.
        for (path in listOf("", "/display/", "/display/../pair", "//evil/display/a", "http://evil/display/a")) {
            refused("服务返回的展示地址无效。") { PairingPayload("http://h:1", "123456").displayTarget(path) }
        }
    }
}
