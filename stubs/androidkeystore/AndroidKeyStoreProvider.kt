// Stand-in for the Android keystore (not the platform's): a phone keeps these keys in secure hardware,
// which Robolectric lacks. A JCA provider named "AndroidKeyStore" with a KeyStore of secret keys held
// in this process and an AES KeyGenerator that takes a KeyGenParameterSpec and stores the key under
// its alias. The start and the tests install it, as the platform does on a phone.
package androidkeystore

import android.security.keystore.KeyGenParameterSpec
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
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Keys live only in this map, which every KeyStore and generator in the process shares.
 * engineStore and engineLoad do nothing, so unlike a phone's keystore, no key outlives the
 * process.
 */
class AndroidKeyStoreProvider : Provider(NAME, "1.0", "Stand-in for the Android keystore") {
  init {
    put("KeyStore.$NAME", AndroidKeyStoreSpi::class.java.name)
    put("KeyGenerator.AES", AndroidKeyStoreAesGenerator::class.java.name)
  }

  companion object {
    const val NAME = "AndroidKeyStore"
    internal val keys = ConcurrentHashMap<String, SecretKey>()

    @JvmStatic
    fun install() {
      if (Security.getProvider(NAME) == null) Security.addProvider(AndroidKeyStoreProvider())
    }
  }
}

class AndroidKeyStoreSpi : KeyStoreSpi() {
  private val keys = AndroidKeyStoreProvider.keys

  override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
  override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
  override fun engineGetCertificate(alias: String): Certificate? = null
  override fun engineGetCreationDate(alias: String): Date? = null
  override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
    keys[alias] = key as SecretKey
  }
  override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
    throw UnsupportedOperationException("encoded keys are not imported")
  override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
    throw UnsupportedOperationException("certificates are not kept")
  override fun engineDeleteEntry(alias: String) {
    keys.remove(alias)
  }
  override fun engineAliases() = Collections.enumeration(keys.keys.toList())
  override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
  override fun engineSize() = keys.size
  override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
  override fun engineIsCertificateEntry(alias: String) = false
  override fun engineGetCertificateAlias(cert: Certificate): String? = null
  override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
  override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
}

class AndroidKeyStoreAesGenerator : KeyGeneratorSpi() {
  private var spec: KeyGenParameterSpec? = null
  private var random: SecureRandom? = null

  override fun engineInit(random: SecureRandom?) =
    throw IllegalStateException("A KeyGenParameterSpec is required")

  override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
    spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("KeyGenParameterSpec expected")
    this.random = random
  }

  override fun engineInit(keysize: Int, random: SecureRandom?) =
    throw IllegalStateException("A KeyGenParameterSpec is required")

  override fun engineGenerateKey(): SecretKey {
    val spec = spec ?: throw IllegalStateException("Not initialized")
    val generator = KeyGenerator.getInstance("AES")
    val size = if (spec.keySize > 0) spec.keySize else 256
    random?.let { generator.init(size, it) } ?: generator.init(size)
    // This is an ordinary software AES key whose encoded bytes can be read, unlike Android
    // keystore keys. The spec's purposes, block modes and paddings are not enforced here.
    return generator.generateKey().also { AndroidKeyStoreProvider.keys[spec.keystoreAlias] = it }
  }
}
