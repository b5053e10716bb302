/*
 * The stand-in server's app release (see StandInLibrary), standing in for the developer's release
 * build: at first use it makes a release key (the JDK's keytool), packages release/ beside this
 * class with Debian's aapt under the release's version code and name, and signs the package with
 * APK Signature Scheme v2. The host gives the running app the same key as its signer
 * (TestHost.setUp), as a device would show for an app installed from that release line.
 */
package cn.pribedor.study.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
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

        /** Inserts a v2 signing block (one signer, RSASSA-PKCS1-v1_5 with SHA-256) before the central directory. */
        private fun sign(zip: ByteArray, key: PrivateKey, certificate: X509Certificate): ByteArray {
            val end = (zip.size - 22 downTo 0).first { ByteBuffer.wrap(zip, it, 4).order(ByteOrder.LITTLE_ENDIAN).int == 0x06054b50 }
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

        private fun int(value: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array()
        private fun long(value: Long) = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array()
        private fun pair(id: Int, bytes: ByteArray) = int(id) + int(bytes.size) + bytes
        private fun sequence(vararg items: ByteArray) = ByteArrayOutputStream().apply { items.forEach { write(int(it.size)); write(it) } }.toByteArray()
    }
}
