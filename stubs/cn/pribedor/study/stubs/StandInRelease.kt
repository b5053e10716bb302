/*
 * The stand-in server's app release (see StandInLibrary), standing in for the developer's release
 * build: at first use it makes a release key (the JDK's keytool), packages release/ beside this
 * class with Debian's aapt under the release's version code and name, and signs the package with
 * APK Signature Scheme v2. The host gives the running app the same key as its signer
 * (TestHost.setUp), as a device would show for an app installed from that release line. signer()
 * stands in for the platform's v2 check, which Robolectric can't run (its verifier maps the file
 * through a JDK-private buffer class).
 */
package cn.pribedor.study.stubs

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.json.JSONObject

class StandInRelease(val versionCode: Int, val versionName: String, val changelog: String, val certificate: X509Certificate, val apk: ByteArray) {
    companion object {
        fun build(): StandInRelease {
            val release = JSONObject(StandInServer.resource("release/release.json").toString(Charsets.UTF_8))
            val work = Files.createTempDirectory("stand-in-release").toFile()
            try {
                val manifest = File(work, "AndroidManifest.xml").apply { writeBytes(StandInServer.resource("release/AndroidManifest.xml")) }
                run(work, "aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "release.apk",
                    "--version-code", release.getInt("version_code").toString(), "--version-name", release.getString("version_name"))
                run(work, File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", "release.p12", "-storetype", "PKCS12",
                    "-storepass", "stand-in", "-alias", "release", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=Stand-in release")
                val store = KeyStore.getInstance("PKCS12").apply { File(work, "release.p12").inputStream().use { load(it, "stand-in".toCharArray()) } }
                val certificate = store.getCertificate("release") as X509Certificate
                val apk = sign(File(work, "release.apk").readBytes(), store.getKey("release", "stand-in".toCharArray()) as PrivateKey, certificate)
                return StandInRelease(release.getInt("version_code"), release.getString("version_name"), release.getString("changelog"), certificate, apk)
            } finally {
                work.deleteRecursively()
            }
        }

        private fun run(directory: File, vararg command: String) {
            val process = ProcessBuilder(*command).directory(directory).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "${command.first()} failed: $output" }
        }

        /** The v2 signer of an APK whose signature and content digest hold, or null. */
        fun signer(apk: ByteArray): X509Certificate? = runCatching {
            val buffer = ByteBuffer.wrap(apk).order(ByteOrder.LITTLE_ENDIAN)
            val end = end(apk)
            val directory = buffer.getInt(end + 16)
            require(String(apk, directory - 16, 16, Charsets.US_ASCII) == "APK Sig Block 42")
            val start = directory - 8 - buffer.getLong(directory - 24).toInt()
            buffer.position(start + 8)
            while (buffer.getInt(buffer.position() + 8) != 0x7109871a) buffer.position(buffer.position() + 8 + buffer.getLong(buffer.position()).toInt())
            buffer.position(buffer.position() + 12)
            val signer = buffer.prefixed().prefixed()
            val signed = signer.prefixed()
            val data = ByteArray(signed.remaining()).also { signed.duplicate().get(it) }
            val digest = signed.prefixed().prefixed().apply { require(int == 0x0103) }.prefixed()
            val certificate = CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(signed.prefixed().prefixed().let { ByteArray(it.remaining()).also(it::get) })) as X509Certificate
            val signature = signer.prefixed().prefixed().apply { require(int == 0x0103) }.prefixed()
            require(Signature.getInstance("SHA256withRSA").run { initVerify(certificate.publicKey); update(data); verify(ByteArray(signature.remaining()).also(signature::get)) })
            val tail = apk.copyOfRange(end, apk.size).also { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).putInt(16, start) }
            require(digest(listOf(apk.copyOfRange(0, start), apk.copyOfRange(directory, end), tail)).contentEquals(ByteArray(digest.remaining()).also(digest::get)))
            certificate
        }.getOrNull()

        /** Inserts a v2 signing block (one signer, RSASSA-PKCS1-v1_5 with SHA-256) before the central directory. */
        private fun sign(zip: ByteArray, key: PrivateKey, certificate: X509Certificate): ByteArray {
            val end = end(zip)
            val directory = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN).getInt(end + 16)
            val sections = listOf(zip.copyOfRange(0, directory), zip.copyOfRange(directory, end), zip.copyOfRange(end, zip.size))
            val signed = sequence(sequence(pair(0x0103, digest(sections))), sequence(certificate.encoded), ByteArray(0))
            val signature = Signature.getInstance("SHA256withRSA").run { initSign(key); update(signed); sign() }
            val value = sequence(sequence(sequence(signed, sequence(pair(0x0103, signature)), certificate.publicKey.encoded)))
            val pairs = long(4L + value.size) + int(0x7109871a) + value
            val block = long(pairs.size + 24L) + pairs + long(pairs.size + 24L) + "APK Sig Block 42".toByteArray()
            val tail = sections[2].copyOf().also { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).putInt(16, directory + block.size) }
            return sections[0] + block + sections[1] + tail
        }

        /** SHA-256 over 1 MiB chunks of each section, as the v2 scheme defines its content digest. */
        private fun digest(sections: List<ByteArray>): ByteArray {
            val chunks = sections.flatMap { section -> (section.indices step (1 shl 20)).map { section.copyOfRange(it, minOf(section.size, it + (1 shl 20))) } }
            val top = MessageDigest.getInstance("SHA-256").apply { update(0x5a); update(int(chunks.size)) }
            chunks.forEach { chunk -> top.update(MessageDigest.getInstance("SHA-256").run { update(0xa5.toByte()); update(int(chunk.size)); digest(chunk) }) }
            return top.digest()
        }

        private fun end(zip: ByteArray) = (zip.size - 22 downTo 0).first { ByteBuffer.wrap(zip, it, 4).order(ByteOrder.LITTLE_ENDIAN).int == 0x06054b50 }
        private fun ByteBuffer.prefixed(): ByteBuffer = slice().order(ByteOrder.LITTLE_ENDIAN).also { val size = int; it.position(4).limit(4 + size); position(position() + size) }
        private fun int(value: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array()
        private fun long(value: Long) = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array()
        private fun pair(id: Int, bytes: ByteArray) = int(id) + int(bytes.size) + bytes
        private fun sequence(vararg items: ByteArray) = ByteArrayOutputStream().apply { items.forEach { write(int(it.size)); write(it) } }.toByteArray()
    }
}
