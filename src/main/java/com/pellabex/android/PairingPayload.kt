/*
 * Validates scanned pairing data and reduces it to a server origin plus a six-digit code. parse
 * accepts either a pairing link or a JSON object, and both routes end in fromFields, which
 * enforces the origin and code rules. displayTarget joins that origin to a server-supplied path,
 * and sameOrigin compares URLs by scheme, host and effective port.
 */
package com.pellabex.android

import java.net.URI
import java.net.URLDecoder
import org.json.JSONObject

data class PairingPayload(val server: String, val code: String) {
    fun displayTarget(path: String): String {
        require(path.matches(Regex("/display/[A-Za-z0-9_-]+"))) { "服务返回的展示地址无效。" }
        return "$server$path"
    }

    companion object {
        fun parse(text: String): PairingPayload {
            require(text.length <= 4096) { "二维码内容过长，请扫描编辑器中的配对二维码。" }
            if (text.startsWith("http://") || text.startsWith("https://")) {
                val uri = URI(text)
                // The link needs path exactly /pair and raw query exactly scan=1; the pairing
                // fields travel in the fragment.
                require(uri.path == "/pair" && uri.rawQuery == "scan=1") { "这不是 HA Bridge 配对链接。" }
                // A missing fragment splits into one empty part, which has no '=' and fails the
                // check below.
                val entries = (uri.rawFragment ?: "").split("&").map { part ->
                    val pair = part.split("=", limit = 2)
                    require(pair.size == 2) { "配对链接无效。" }
                    URLDecoder.decode(pair[0], "UTF-8") to
                        URLDecoder.decode(pair[1], "UTF-8")
                }
                val values = entries.toMap()
                // Checking both the entry count and the key set rejects duplicate keys, since
                // toMap keeps one value per key; for example,
                // type=ha-bridge-pair&version=1&code=123456 passes.
                require(
                    entries.size == 3 &&
                        values.keys == setOf("type", "version", "code") &&
                        values["type"] == "ha-bridge-pair" &&
                        values["version"] == "1" &&
                        Regex("[0-9]{6}").matches(values["code"].orEmpty()),
                ) { "配对链接无效，请重新扫描编辑器中的二维码。" }
                return fromFields("${uri.scheme}://${uri.rawAuthority}", values.getValue("code"))
            }

            val json = try {
                JSONObject(text)
            } catch (e: Exception) {
                throw IllegalArgumentException("这不是 HA Bridge 配对二维码。请在编辑器的中控设备中点击「扫码」。")
            }
            require(
                json.optString("type") == "ha-bridge-pair" &&
                    json.optInt("version") == 1,
            ) { "不支持此二维码，请扫描 HA Bridge 编辑器中的配对二维码。" }
            return fromFields(json.optString("server"), json.optString("code"))
        }

        fun fromFields(server: String, code: String): PairingPayload {
            val uri = try {
                URI(server.trim())
            } catch (e: Exception) {
                throw IllegalArgumentException("连接地址格式不正确。")
            }
            // Only a bare origin passes: no user info, query, fragment or path beyond '/', and a
            // port of -1 means none was given.
            require(
                uri.scheme in listOf("http", "https") &&
                    !uri.host.isNullOrBlank() &&
                    uri.userInfo == null &&
                    uri.query == null &&
                    uri.fragment == null &&
                    (uri.path.isNullOrEmpty() || uri.path == "/") &&
                    (uri.port == -1 || uri.port in 1..65535),
            ) {
                "请填写完整服务地址，例如 http://192.168.1.20:18080。"
            }
            require(code.trim().matches(Regex("[0-9]{6}"))) { "配对码应为 6 位数字。" }
            return PairingPayload("${uri.scheme}://${uri.rawAuthority}", code.trim())
        }

        fun sameOrigin(server: String, target: String): Boolean {
            return try {
                val left = URI(server)
                val right = URI(target)
                left.scheme == right.scheme &&
                    left.host.equals(right.host, ignoreCase = true) &&
                    sameOriginPort(left) == sameOriginPort(right) &&
                    right.userInfo == null
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Uses 443 for https and 80 for any other scheme when the port is absent.
         */
        private fun sameOriginPort(uri: URI): Int {
            return if (uri.port != -1) {
                uri.port
            } else if (uri.scheme == "https") {
                443
            } else {
                80
            }
        }
    }
}
