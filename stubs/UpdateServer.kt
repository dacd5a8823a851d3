// Stand-in for the two servers the app calls and that can't be reached here: the update server
// (https://app.example) and the shop's mobile site (https://m.shop.example), for its logo. It
// listens on loopback only, answers /app_version.php with the release described in release.json
// under root, serves the other files under root (the APK and the logo the release and the app
// name) and answers 404 for what it lacks. Tests and the start point the two hosts at it.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class UpdateServer(var root: File) {
    /** The paths answered, in order. */
    val requests = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val file = File(root, if (path == "/app_version.php") "release.json" else path)
            exchange.use {
                if (file.isFile) {
                    val body = file.readBytes()
                    if (path.endsWith(".php")) it.responseHeaders.add("Content-Type", "application/json")
                    it.sendResponseHeaders(200, body.size.toLong())
                    it.responseBody.write(body)
                } else {
                    it.sendResponseHeaders(404, -1)
                }
            }
            requests.add(path)
        }
        server.start()
    }
}
