// Stand-in for the DNS list service and the player API server, which can't be had here: a local HTTP server
// (loopback, free port) answering both from the data it is given. "{self}" in its server list is its own address.
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import okhttp3.OkHttpClient

class StandInServer(json: String) : AutoCloseable {
    private val data = JsonParser.parseString(json).asJsonObject
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val port = server.address.port
    val url = "http://127.0.0.1:$port/"

    // An HTTP client that sends the DNS list service's requests here
    val client: OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
        val request = chain.request()
        val target = if (request.url.host != "dns-list.example") request.url
        else request.url.newBuilder().scheme("http").host("127.0.0.1").port(port).build()
        chain.proceed(request.newBuilder().url(target).build())
    }.build()

    init {
        server.createContext("/") { exchange ->
            val query = (exchange.requestURI.rawQuery ?: "").split('&')
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val (code, body) = when (exchange.requestURI.path) {
                "/" -> if (data.has("dns")) 200 to data["dns"].toString().replace("{self}", url) else 404 to ""
                "/player_api.php" -> playerApi(query)
                else -> 404 to ""
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun playerApi(query: Map<String, String>): Pair<Int, String> {
        val account = data["accounts"].asJsonArray.map { it.asJsonObject }.firstOrNull {
            it["username"].asString == query["username"] && it["password"].asString == query["password"]
        }
        val action = query["action"]
        return when {
            action == null -> {
                val userInfo = account?.deepCopy()?.apply { remove("password") } ?: JsonObject().apply { addProperty("auth", 0) }
                200 to JsonObject().apply { add("user_info", userInfo) }.toString()
            }
            account == null -> 401 to ""
            data.has(action) -> 200 to data[action].toString()
            else -> 404 to ""
        }
    }

    override fun close() = server.stop(0)
}
