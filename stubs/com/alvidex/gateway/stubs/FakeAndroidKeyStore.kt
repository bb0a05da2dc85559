package com.alvidex.gateway.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * STAND-IN for the phone's keystore, not part of the app: the "AndroidKeyStore" JCA provider is a
 * device service that Robolectric lacks. This in-memory provider gives a KeyStore of secret keys and
 * an AES KeyGenerator that honours KeyGenParameterSpec (alias and key size); Cipher stays the
 * platform's (AES/GCM/NoPadding). The start and the tests call [install] before the app stores a
 * secret (data/SecureStore).
 */
object FakeAndroidKeyStore {
    val keys = ConcurrentHashMap<String, SecretKey>()

    fun install() {
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(ProviderImpl())
    }

    private class ProviderImpl : Provider("AndroidKeyStore", "1.0", "test fake of AndroidKeyStore") {
        init {
            putService(object : Service(this, "KeyStore", "AndroidKeyStore", KeyStoreImpl::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = KeyStoreImpl()
            })
            putService(object : Service(this, "KeyGenerator", "AES", AesKeyGen::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = AesKeyGen()
            })
        }
    }

    class KeyStoreImpl : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Gives the time of the call, not the time the key was made, unlike a real KeyStore, which
         * returns the entry's creation date.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
    }

    class AesKeyGen : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random: SecureRandom = SecureRandom()
        override fun engineInit(random: SecureRandom?) { random?.let { this.random = it } }
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec expected")
            alias = spec.keystoreAlias
            if (spec.keySize > 0) bits = spec.keySize
            random?.let { this.random = it }
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize; random?.let { this.random = it } }
        override fun engineGenerateKey(): SecretKey {
            // The key's bytes can be read through getEncoded, unlike keys of the Android keystore,
            // which never leave it.
            val k = SecretKeySpec(ByteArray(bits / 8).also { random.nextBytes(it) }, "AES")
            alias?.let { keys[it] = k }
            return k
        }
    }
}
