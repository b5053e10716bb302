/*
 * Stand-in for the device's Android Keystore, which Robolectric lacks: a small JCA provider
 * registered under the name "AndroidKeyStore" that serves the KeyStore and the AES KeyGenerator
 * SecureSession uses, keeping the generated keys in memory for the life of the JVM. Installed by
 * the tests and by the start (the host's part), never by the app.
 */
package cn.pribedor.study.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"

    /** Registers the provider once per JVM; later calls, from any class loader, do nothing. */
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(StandInProvider())
    }

    private class StandInProvider : Provider(NAME, "1.0", "In-memory stand-in for Android Keystore") {
        val secretKeys = ConcurrentHashMap<String, SecretKey>()

        init {
            putService(object : Service(this, "KeyStore", NAME, StandInKeyStore::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = StandInKeyStore(secretKeys)
            })
            putService(object : Service(this, "KeyGenerator", "AES", StandInKeyGenerator::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = StandInKeyGenerator(secretKeys)
            })
        }
    }

    private class StandInKeyStore(private val keys: MutableMap<String, SecretKey>) : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) { throw UnsupportedOperationException() }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as? SecretKey ?: throw UnsupportedOperationException("secret keys only")
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) { throw UnsupportedOperationException() }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) { throw UnsupportedOperationException() }
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    /**
     * Takes the alias and key size from a KeyGenParameterSpec read reflectively, since the spec
     * may come from Robolectric's sandbox class loader while this class does not.
     */
    private class StandInKeyGenerator(private val keys: MutableMap<String, SecretKey>) : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) { throw IllegalStateException("a KeyGenParameterSpec is required") }
        override fun engineInit(keysize: Int, random: SecureRandom?) { throw IllegalStateException("a KeyGenParameterSpec is required") }
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            bits = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: 256
            random?.let { this.random = it }
        }
        override fun engineGenerateKey(): SecretKey {
            val name = alias ?: throw IllegalStateException("not initialised")
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            keys[name] = key
            return key
        }
    }
}
