/*
 * The stand-in server's files (see StandInServer): the paper library served from papers/ beside
 * this class, with placeholder page images (plain JPEGs drawn here) and a short silent MP3 for
 * each paper's listening audio; the resource pack zipped from pack/; and the app release, a
 * package built from release/ (see StandInRelease). Sizes and SHA-256 sums are computed from the
 * bytes served.
 */
package cn.pribedor.study.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class StandInLibrary {
    private class Paper(val source: JSONObject, val files: Map<String, ByteArray>)

    private val papers = listOf("cet6-2024-06-v1", "cet6-2023-12-v1").associateWith { id ->
        val source = JSONObject(StandInServer.resource("papers/$id.json").toString(Charsets.UTF_8))
        val files = LinkedHashMap<String, ByteArray>()
        (1..source.getInt("pages")).forEach { files["page-%03d.jpg".format(it)] = page(it) }
        source.getLong("audio_ms").takeIf { it > 0 }?.let { files["audio.mp3"] = silence(it) }
        Paper(source, files)
    }
    private val packs = mapOf("cet6-extra-1" to zip(listOf("pack.json", "vocabulary.json", "training.json").associateWith { StandInServer.resource("pack/$it") }))
    /** Built at first use: see StandInRelease. */
    val release by lazy { StandInRelease.build() }

    fun catalog(): JSONObject {
        val training = JSONObject()
        listOf("passages", "prompts", "papers").forEach { key -> training.put(key, JSONArray(papers.values.flatMap { it.source.getJSONObject("training").getJSONArray(key).let { list -> List(list.length(), list::getJSONObject) } })) }
        return JSONObject().put("papers", JSONArray(papers.keys.map(::summary))).put("training", training)
    }

    /** Practice counts the questions whose evidence is verified; the rest are still pending. */
    fun summary(id: String): JSONObject {
        val paper = papers.getValue(id)
        val questions = paper.source.getJSONObject("training").getJSONArray("passages").let { list -> List(list.length(), list::getJSONObject) }
            .flatMap { passage -> passage.getJSONArray("questions").let { list -> List(list.length(), list::getJSONObject) } }
        return JSONObject().put("id", id).put("year", paper.source.getString("year")).put("title", paper.source.getString("title"))
            .put("pages", paper.source.getInt("pages")).put("has_audio", "audio.mp3" in paper.files)
            .put("practice_count", questions.count { it.optBoolean("evidence_verified", true) })
            .put("pending_count", questions.count { !it.optBoolean("evidence_verified", true) })
            .put("bytes", paper.files.values.sumOf { it.size.toLong() })
    }

    fun paper(id: String): JSONObject? = papers[id]?.let { paper ->
        JSONObject().put("id", id).put("title", paper.source.getString("title")).put("text", paper.source.getString("text"))
            .put("answers", paper.source.getString("answers")).put("pages", JSONArray(paper.files.keys.filter { it.startsWith("page-") }))
            .put("files", JSONArray(paper.files.map { (name, bytes) ->
                JSONObject().put("name", name).put("kind", if (name == "audio.mp3") "audio" else "page").put("path", "/v1/library/files/$id/$name")
                    .put("bytes", bytes.size).put("sha256", sha256(bytes))
            }))
            .put("training", paper.source.getJSONObject("training"))
    }

    fun file(id: String, name: String): ByteArray? = papers[id]?.files?.get(name)

    fun pack(id: String): ByteArray? = packs[id]

    fun latest(): JSONObject = JSONObject().put("available", true).put("version_code", release.versionCode).put("version_name", release.versionName)
        .put("bytes", release.apk.size).put("sha256", sha256(release.apk)).put("changelog", release.changelog)

    fun apk(code: String): ByteArray? = release.apk.takeIf { code == release.versionCode.toString() }

    companion object {
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /** A plain page: white paper with grey bars where lines of text would stand. */
        private fun page(number: Int): ByteArray {
            val image = BufferedImage(420, 594, BufferedImage.TYPE_INT_RGB)
            val g = image.createGraphics()
            g.color = Color.WHITE; g.fillRect(0, 0, 420, 594)
            g.color = Color(0x33, 0x33, 0x33); g.fillRect(40, 40, 200, 14)
            g.color = Color(0xBB, 0xBB, 0xBB)
            (0 until 24).forEach { g.fillRect(40, 80 + it * 20, if ((it + number) % 5 == 4) 220 else 340, 8) }
            g.dispose()
            return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        }

        /** Silent MPEG-1 Layer III, 48 kHz mono at 64 kbit/s: 192-byte frames of 24 ms with empty side info. */
        private fun silence(milliseconds: Long): ByteArray {
            val frame = ByteArray(192).also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x54; it[3] = 0xC0.toByte() }
            return ByteArrayOutputStream().also { out -> repeat(((milliseconds + 23) / 24).toInt()) { out.write(frame) } }.toByteArray()
        }

        fun zip(entries: Map<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zip -> entries.forEach { (name, data) -> zip.putNextEntry(ZipEntry(name)); zip.write(data); zip.closeEntry() } }
        }.toByteArray()
    }
}
