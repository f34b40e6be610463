/*
 * Sends a six-digit pairing code to the server's pairing endpoint and turns the reply into a
 * PairingResult. A non-2xx reply becomes an exception that carries the server's detail text when
 * it has one. On success, the returned target path is checked through
 * PairingPayload.displayTarget, and the server's Set-Cookie headers are kept.
 */
package com.pellabex.android

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object PairingClient {
    fun pair(payload: PairingPayload, userAgent: String): PairingResult {
        val endpoint = URL("${payload.server}/api/v1/displays/pair")
        val connection = endpoint.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            // Redirects are not followed, so a 3xx status reaches the check below and is rejected.
            connection.instanceFollowRedirects = false
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("User-Agent", "$userAgent HA-Bridge-Android/0.1.0")

            connection.outputStream.use { output ->
                output.write(JSONObject().put("code", payload.code).toString().toByteArray())
            }

            val status = connection.responseCode
            if (status in 300..399) {
                throw IllegalArgumentException("服务地址发生跳转，请使用编辑器的最终访问地址重新生成二维码。")
            }
            // A non-2xx reply is read from errorStream, which can be null; a null stream becomes
            // an empty body through orEmpty.
            val body = (if (status in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            })?.bufferedReader(Charsets.UTF_8)?.use { reader ->
                val buffer = CharArray(65_536)
                val output = StringBuilder()
                while (true) {
                    val read = reader.read(buffer)
                    if (read < 0) break
                    // Cap the response body at 64K characters.
                    require(output.length + read <= 65_536) { "" }
                    output.append(buffer, 0, read)
                }
                output.toString()
            }.orEmpty()
            // An empty or non-JSON body yields an empty object, so the optString lookups below
            // return empty strings instead of throwing.
            val json = try {
                JSONObject(body)
            } catch (e: Exception) {
                JSONObject()
            }

            if (status !in 200..299) {
                throw IllegalArgumentException(
                    json.optString("detail").ifBlank { null }
                        ?: "$status），请检查连接地址和配对码。",
                )
            }

            val target = payload.displayTarget(json.optString("targetUrl"))
            // Header names are matched case-insensitively, and every value of each matching header
            // is flattened into one list.
            val cookies = connection.headerFields
                .filterKeys { name -> name.equals("Set-Cookie", ignoreCase = true) }
                .values
                .flatten()
            require(cookies.isNotEmpty()) { "" }
            return PairingResult(payload.server, target, cookies)
        } finally {
            // Runs on every exit, including thrown exceptions.
            connection.disconnect()
        }
    }
}
