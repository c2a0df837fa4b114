// Stand-in for the phone's "AndroidKeyStore" security provider, which the system installs on a
// device. It models a phone with a trusted environment (security level 1) and no StrongBox; keys are
// plain JDK EC keys held in memory. The start runner and the tests install it with
// Security.addProvider.
package keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

/**
 * Every Store, Generator and Factory shares one in-memory alias map, which is lost when the
 * process ends; the device keystore keeps its keys.
 */
class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "Stand-in for the phone's keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
        put("KeyFactory.EC", Factory::class.java.name)
    }

    class Store : KeyStoreSpi() {
        /**
         * Gives a JDK key whose getEncoded exposes the private bytes, while keys from the device
         * keystore never expose their material.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        /**
         * This is null even for generated pairs, for which the device keystore returns a
         * self-signed certificate.
         */
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases() = Collections.enumeration(keys.keys)
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        private fun unsupported(): Nothing = throw UnsupportedOperationException()
    }

    class Generator : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun generateKeyPair(): KeyPair {
            if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException()
            val jdk = KeyPairGenerator.getInstance("EC")
            jdk.initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
            return jdk.generateKeyPair().also { keys[spec.keystoreAlias] = it }
        }
    }

    class Factory : KeyFactorySpi() {
        override fun engineGeneratePublic(keySpec: KeySpec?) = throw UnsupportedOperationException()
        override fun engineGeneratePrivate(keySpec: KeySpec?) = throw UnsupportedOperationException()
        override fun engineTranslateKey(key: Key?) = throw UnsupportedOperationException()

        override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
            val alias = keys.entries.first { it.value.private == key as PrivateKey }.key
            val level = if (softwareOnly) 0 else 1
            // Key size and digests are fixed here, whatever spec made the key.
            return keySpec.cast(KeyInfo(alias, !softwareOnly, 0, 256, null, null, null, 4, arrayOf(), arrayOf(), arrayOf("SHA-256"),
                arrayOf(), false, 0, 0, false, false, false, false, false, false, level, -1))
        }
    }

    companion object {
        private val keys = ConcurrentHashMap<String, KeyPair>()

        /** Makes the phone keep keys in software only. */
        @JvmStatic
        var softwareOnly = false
    }
}
