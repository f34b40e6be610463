/*
 * Checks PairingClient.pair's refusals against a TestServer. failure runs one pair call with the
 * given reply and returns the message of the IllegalArgumentException it must throw; the test
 * fails if none is thrown.
 */
package com.pellabex.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PairingClientTest {
    private fun failure(reply: com.sun.net.httpserver.HttpExchange.() -> Unit): String? = TestServer(reply).use { panel ->
        assertThrows(IllegalArgumentException::class.java) {
            PairingClient.pair(PairingPayload(panel.url, "246810"), "test")
        }.message
    }

    @Test
    fun errorStatusShowsDetailOrStatus() {
        assertEquals("配对码不正确", failure { respond(403, """{"detail":"配对码不正确"}""") })
        assertEquals("500），请检查连接地址和配对码。", failure { respond(500, "Internal error") })
    }

    @Test
    fun redirectIsRefused() {
        assertEquals(
            "服务地址发生跳转，请使用编辑器的最终访问地址重新生成二维码。",
            failure { respond(302, "", "Location" to "https://elsewhere/api/v1/displays/pair") },
        )
    }

    @Test
    fun replyWithoutCookieOrOver64KIsRefused() {
        // An empty message comes both from a 200 without Set-Cookie and from a body over 65,536
        // bytes.
        assertEquals("", failure { respond(200, """{"targetUrl":"/display/a"}""") })
        val long = """{"targetUrl":"/display/a","pad":"${"x".repeat(65_536)}"}"""
        assertEquals("", failure { respond(200, long, "Set-Cookie" to "session=s") })
    }
}
