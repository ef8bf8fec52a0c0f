// The replacement for the app's API server (app.network.ApiService: POST /api/tpmAPIV2 by `key`, and GET of
// the media and pages that its replies hand out), for runs and tests. Every reply is computed from the
// request and resources/apiserver/data.json; contact messages are kept in the folder named by the system
// property apiserver.contactDir (default target/api-server/contact).
package apiserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.apache.commons.fileupload.FileUpload
import org.apache.commons.fileupload.UploadContext
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class ApiServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val pool: ExecutorService = Executors.newFixedThreadPool(8) { r -> Thread(r, "api-server").apply { isDaemon = true } }
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val data: Data = gson.fromJson(String(resource("data.json")!!, Charsets.UTF_8), Data::class.java)
    private val tokens = ConcurrentHashMap<String, String>()   // deviceId -> serverToken
    private val contactCount = AtomicInteger()

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/api/"

    init {
        server.executor = pool
        server.createContext("/") { ex ->
            try {
                ex.requestBody.use { body ->
                    when {
                        ex.requestMethod == "POST" && ex.requestURI.path == "/api/tpmAPIV2" -> sendJson(ex, api(ex, body))
                        ex.requestMethod == "GET" -> serveFile(ex)
                        else -> send(ex, 404, "text/plain", "Not found".toByteArray())
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                send(ex, 500, "text/plain", e.toString().toByteArray())
            } finally {
                ex.close()
            }
        }
    }

    fun start(): ApiServer = apply { server.start() }

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    // ---- POST /api/tpmAPIV2 ----

    private fun api(ex: HttpExchange, body: InputStream): Map<String, Any?> {
        val host = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port")
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val upload = Upload()   // the file part of a multipart request, when there is one
        val f = if (type.startsWith("multipart/", ignoreCase = true)) multipart(type, body, upload)
        else formFields(String(body.readBytes(), Charsets.UTF_8))
        val key = f["key"]?.trim()?.toIntOrNull()
        if (key == 1) return deviceDetails(f, host)
        if (key !in listOf(0, 2, 3, 4, 5, 6)) return fail("Unknown key ${f["key"]}")
        val deviceId = f["deviceId"]
        if (deviceId == null || tokens[deviceId] == null) return fail("Unknown device, register it with key 1 first")
        if (tokens[deviceId] != f["serverToken"]) return fail("Invalid serverToken")
        val offset = f["currentListSize"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        return when (key) {
            3 -> audioFiles(f, offset, host)
            0, 2 -> lyrics(f, offset)
            5 -> news(f, offset, host)
            6 -> standards(f, offset, host)
            else -> contact(f, upload)
        }
    }

    private fun deviceDetails(f: Map<String, String>, host: String): Map<String, Any?> {
        val deviceId = f["deviceId"]
        if (deviceId.isNullOrBlank()) return fail("deviceId is required")
        val token = UUID.randomUUID().toString()
        tokens[deviceId] = token
        val banner = { type: String -> data.banners[type]?.let { "$host/media/images/$it" } }
        return ok("Device $deviceId registered") + mapOf(
            "serverToken" to token,
            "songsBanner" to banner("songs"), "lyricBanner" to banner("lyric"),
            "gospelBanner" to banner("gospel"), "radioBanner" to banner("radio"),
            "notificationMessage" to data.notificationMessage,
            "termsAndConditionsURL" to "$host/pages/terms.html",
            "privacyAndPolicyURL" to "$host/pages/privacy.html",
            "enableAds" to data.enableAds,
            "languageList" to data.languages.map { mapOf("id" to it.id, "en" to it.en, "original" to it.original) })
    }

    private fun audioFiles(f: Map<String, String>, offset: Int, host: String): Map<String, Any?> {
        val type = f["audioType"] ?: return fail("audioType is required")
        val lang = language(f["languageId"])
        val number = f["audioNumber"]?.toIntOrNull()
        val text = f["audioString"]?.takeIf { it.isNotBlank() }
        val all = data.audio.filter { it.type == type && it.languageId == lang?.id }
            .filter { number == null || it.number == number }
            .filter { text == null || it.title.contains(text, ignoreCase = true) }
            .sortedBy { it.number }
        val page = all.page(offset)
        return ok("${page.size} of ${all.size} ${lang?.en} $type") + mapOf(
            "languageId" to lang?.id, "language" to lang?.en,
            "audioList" to page.map {
                mapOf("id" to it.id, "number" to it.number.toString(), "title" to it.title,
                    "audioUrl" to "$host/media/audio/${it.id}.mp3", "audioImage" to "$host/media/images/${it.image}", "date" to it.date)
            })
    }

    private fun lyrics(f: Map<String, String>, offset: Int): Map<String, Any?> {
        val primary = language(f["primaryLanguageId"])
        val lyricLang = if (f["lyricLanguageId"] == null) primary else language(f["lyricLanguageId"])
        val number = f["lyricNumber"]?.toIntOrNull()
        val text = f["lyricString"]?.takeIf { it.isNotBlank() }
        val inLanguage = data.lyrics.filter { it.languageId == lyricLang?.id }
        val all = inLanguage
            .filter { number == null || it.number == number }
            .filter { text == null || it.title.contains(text, true) || plain(it.lyrics).contains(text, true) }
            .sortedBy { it.number }
        val page = all.page(offset)
        return ok("${page.size} of ${all.size} ${lyricLang?.en} lyrics") + mapOf(
            "primaryLanguageId" to primary?.id, "primaryLanguage" to primary?.en,
            "lyricLanguageId" to lyricLang?.id, "lyricLanguage" to lyricLang?.en,
            "maxLyricNumber" to (inLanguage.maxOfOrNull { it.number } ?: 0),
            "lyricsList" to page.map { mapOf("number" to it.number, "title" to it.title, "lyrics" to it.lyrics) })
    }

    private fun news(f: Map<String, String>, offset: Int, host: String): Map<String, Any?> {
        val lang = language(f["languageId"])
        val text = f["search"]?.takeIf { it.isNotBlank() }
        val all = data.news.filter { it.languageId == lang?.id }
            .filter { text == null || it.title.contains(text, true) || plain(it.text).contains(text, true) }
            .sortedByDescending { LocalDateTime.parse(it.date) }
        val page = all.page(offset)
        return ok("${page.size} of ${all.size} ${lang?.en} news") + mapOf(
            "newsList" to page.map {
                mapOf("title" to it.title, "text" to it.text,
                    "uploadedDate" to LocalDateTime.parse(it.date).format(DATE),
                    "newsImage" to it.images.map { img -> mapOf("imageUrl" to "$host/media/images/$img") })
            })
    }

    private fun standards(f: Map<String, String>, offset: Int, host: String): Map<String, Any?> {
        val lang = language(f["languageId"])
        val all = data.standards.filter { it.languageId == lang?.id }.sortedBy { it.standardId }
        val list = all.drop(offset)
        return ok("${list.size} of ${all.size} ${lang?.en} standards") + mapOf(
            "standardList" to list.map {
                mapOf("standardId" to it.standardId, "standard" to it.standard,
                    "lessonsList" to it.lessons.map { l -> mapOf("title" to l.title, "lessons" to l.lessons, "imageUrl" to "$host/media/images/${l.image}") },
                    "memoryVerse" to it.memoryVerse, "morals" to it.morals)
            })
    }

    private fun contact(f: Map<String, String>, upload: Upload): Map<String, Any?> {
        val required = listOf("fullName", "emailId", "mobileNumber", "message")
        required.firstOrNull { f[it].isNullOrBlank() }?.let { return fail("$it is required") }
        val dir = File(System.getProperty("apiserver.contactDir") ?: "target/api-server/contact").apply { mkdirs() }
        val base = "contact-${System.currentTimeMillis()}-${contactCount.incrementAndGet()}"
        val fileName = upload.fileName?.let { File(it).name.replace(Regex("[^\\w.-]"), "_") }
        if (upload.bytes != null) File(dir, "$base-${fileName ?: "upload"}").writeBytes(upload.bytes!!)
        val kept = (listOf("deviceId") + required).associateWith { f[it] } + mapOf("file" to fileName, "received" to LocalDateTime.now().toString())
        File(dir, "$base.json").writeText(gson.toJson(kept), Charsets.UTF_8)
        val withFile = if (upload.bytes != null) " and your file ${upload.fileName}" else ""
        return ok("Thank you ${f["fullName"]}, we received your message$withFile")
    }

    // ---- request parsing ----

    private class Upload(var fileName: String? = null, var bytes: ByteArray? = null)

    private fun formFields(body: String): Map<String, String> = body.split('&').filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split('=', limit = 2) + "").take(2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    /** Text parts are decoded by their content type: application/json (Retrofit's Gson converter) or raw text. */
    private fun multipart(contentType: String, body: InputStream, upload: Upload): Map<String, String> {
        val ctx = object : UploadContext {
            override fun getCharacterEncoding() = "UTF-8"
            override fun getContentType() = contentType
            @Deprecated("use contentLength()") override fun getContentLength() = -1
            override fun contentLength() = -1L
            override fun getInputStream() = body
        }
        val fields = HashMap<String, String>()
        val items = FileUpload().getItemIterator(ctx)
        while (items.hasNext()) {
            val item = items.next()
            val bytes = item.openStream().use { it.readBytes() }
            if (!item.isFormField) {
                upload.fileName = item.name
                upload.bytes = bytes
                continue
            }
            val text = String(bytes, Charsets.UTF_8)
            val value = if (item.contentType?.startsWith("application/json") != true) text
            else runCatching { JsonParser.parseString(text) }.getOrNull().let {
                when {
                    it == null -> text                // not JSON after all: keep the raw text
                    it.isJsonNull -> null             // an empty part: as if absent
                    it.isJsonPrimitive -> it.asString
                    else -> it.toString()
                }
            }
            if (value != null) fields[item.fieldName] = value
        }
        return fields
    }

    // ---- GET of media and pages ----

    private fun serveFile(ex: HttpExchange) {
        val path = ex.requestURI.path
        val name = when {
            AUDIO.matches(path) -> data.audio.firstOrNull { it.id == AUDIO.find(path)!!.groupValues[1].toInt() }?.let { "media/${it.file}" }
            IMAGE.matches(path) -> "media/" + path.substringAfterLast('/')
            path == "/pages/terms.html" || path == "/pages/privacy.html" -> path.removePrefix("/")
            else -> null
        }
        val bytes = name?.let { resource(it) } ?: return send(ex, 404, "text/plain", "Not found: $path".toByteArray())
        val type = when (name.substringAfterLast('.')) {
            "png" -> "image/png"
            "wav" -> "audio/wav"
            "mp3" -> "audio/mpeg"
            else -> "text/html; charset=UTF-8"
        }
        send(ex, 200, type, bytes)
    }

    // ---- helpers ----

    private fun resource(name: String): ByteArray? = ApiServer::class.java.getResourceAsStream("/apiserver/$name")?.use { it.readBytes() }

    private fun language(id: String?): Language? =
        if (id == null) data.languages.first() else data.languages.firstOrNull { it.id == id.toIntOrNull() }

    private fun <T> List<T>.page(offset: Int) = drop(offset).take(PAGE_SIZE)

    private fun plain(html: String) = html.replace(Regex("<[^>]*>"), " ")

    private fun ok(message: String) = mapOf<String, Any?>("response" to 1, "message" to message)

    /** response 2, with every list field empty so that no non-null list of the app's models reads null. */
    private fun fail(message: String) = mapOf<String, Any?>("response" to 2, "message" to message,
        "languageList" to emptyList<Any>(), "audioList" to emptyList<Any>(), "lyricsList" to emptyList<Any>(),
        "newsList" to emptyList<Any>(), "standardList" to emptyList<Any>())

    private fun sendJson(ex: HttpExchange, reply: Map<String, Any?>) =
        send(ex, 200, "application/json; charset=UTF-8", gson.toJson(reply).toByteArray(Charsets.UTF_8))

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    // ---- data.json ----

    private class Data(val enableAds: Boolean, val notificationMessage: String?, val banners: Map<String, String?>,
                       val languages: List<Language>, val audio: List<Track>, val lyrics: List<LyricItem>,
                       val news: List<NewsItem>, val standards: List<Standard>)
    private class Language(val id: Int, val en: String, val original: String)
    private class Track(val id: Int, val type: String, val languageId: Int, val number: Int, val title: String,
                        val file: String, val image: String, val date: String)
    private class LyricItem(val languageId: Int, val number: Int, val title: String, val lyrics: String)
    private class NewsItem(val languageId: Int, val title: String, val text: String, val date: String, val images: List<String>)
    private class Standard(val languageId: Int, val standardId: Int, val standard: String, val lessons: List<Lesson>,
                           val memoryVerse: String, val morals: String)
    private class Lesson(val title: String, val lessons: String, val image: String)

    companion object {
        const val PAGE_SIZE = 10
        private val DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val AUDIO = Regex("/media/audio/(\\d+)\\.mp3")
        private val IMAGE = Regex("/media/images/[\\w-]+\\.png")

        /** Starts the server on 127.0.0.1, on the port given as args[0] or a free one, prints its base URL and runs until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = ApiServer(args.getOrNull(0)?.toInt() ?: 0).start()
            println(server.baseUrl)
        }
    }
}
