/*
 * Stand-in for the app's update server (https://updates.example), which cannot be had here.
 * It serves, on a loopback port, the three calls that MainActivity makes, each answer computed from
 * the request and from the data folder: settings.properties (latest app version code, appUrl,
 * latest web version, useOnline, homeUrl), app.apk and the web/ folder that becomes the web package.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Properties
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

open class UpdateServer(val dir: File = File("stubs/data")) {
    val settings = Properties().apply { File(dir, "settings.properties").reader().use { load(it) } }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/api/v3/app/check") { send(it, check(query(it)).toByteArray()) }
        server.createContext("/api/v3/app/downloadapp") { send(it, File(dir, "app.apk").readBytes()) }
        server.createContext("/api/v3/app/downloadweb") { send(it, webZip()) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun check(q: Map<String, String>): String {
        fun newer(key: String, asked: String?) = if ((asked?.toIntOrNull() ?: 0) < number(key)) "1" else "0"
        return """{"appState":"${newer("appVersion", q["appver"])}","appUrl":"${text("appUrl")}",""" +
            """"webState":"${newer("webVersion", q["webver"])}","webVer":${number("webVersion")},""" +
            """"useOnline":${settings.getProperty("useOnline") == "true"},"homeUrl":"${text("homeUrl")}"}"""
    }

    private fun number(key: String) = settings.getProperty(key, "0").trim().toInt()

    private fun text(key: String) = settings.getProperty(key, "").replace("\\", "\\\\").replace("\"", "\\\"")

    /** The web package: a zip of every file under web/, named by its path inside that folder. */
    open fun webZip(): ByteArray {
        val web = File(dir, "web")
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            web.walk().filter { it.isFile }.forEach {
                zip.putNextEntry(ZipEntry(it.relativeTo(web).invariantSeparatorsPath))
                zip.write(it.readBytes())
                zip.closeEntry()
            }
        }
        return bytes.toByteArray()
    }

    private fun query(ex: HttpExchange) = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun send(ex: HttpExchange, body: ByteArray) {
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
