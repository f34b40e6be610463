/*
 * Serves every path on a free loopback port (port 0), recording each request body before the
 * test's reply runs, so tests can check what the client sent.
 */
package com.pellabex.android

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** An HTTP server on 127.0.0.1 for the tests: answers each request with [reply], keeping the bodies. */
class TestServer(reply: HttpExchange.() -> Unit) : AutoCloseable {
    val bodies = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            bodies += exchange.requestBody.readBytes().decodeToString()
            exchange.reply()
            exchange.close()
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}

fun HttpExchange.respond(status: Int, body: String, vararg headers: Pair<String, String>) {
    headers.forEach { (name, value) -> responseHeaders.add(name, value) }
    val bytes = body.toByteArray()
    // A length of -1 sends no body, as for the empty 302; 0 would mean a chunked body of unknown
    // length.
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.write(bytes)
}
