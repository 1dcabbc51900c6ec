/*
 * Exposes an Expo native module that keeps an auth session and arbitrary string values in
 * app-private SharedPreferences, each encrypted with AES-GCM under one Android Keystore key, and
 * builds signed request headers from the stored session. Every JavaScript-facing function except
 * isAvailableAsync and randomHexAsync runs inside synchronized(lock), so reads, writes and the
 * reload check in saveSession do not interleave. A session is written via sessionToJson,
 * encryptSession and prefs, and read back via prefs, decryptAuthPayload and parseSession. Generic
 * values use encryptValue and decryptSecurePayload, which differ from the session pair only by the
 * session AAD.
 */
package app.securesession

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class SecureSessionModule : Module() {
  /**
   * Single monitor shared by the locked functions; the module keeps no other mutable instance
   * state, so everything persistent lives in SharedPreferences and the keystore.
   */
  private val lock = Any()

  override fun definition() = ModuleDefinition {
    Name("RalreZaSecureSession")

    // Reports storageSchema 2, the same version that sessionToJson writes and parseSession
    // demands.
    AsyncFunction("isAvailableAsync") {
      mapOf(
        "ok" to true,
        "storageSchema" to 2,
        "keystoreAlias" to keystoreAlias
      )
    }

    // Keeps an existing decryptable session if it has an access token and secret; otherwise builds
    // one from input, falling back field by field to the legacy keys. "migrated" is true only when
    // a new session was written here.
    AsyncFunction("migrateSessionAsync") { input: Map<String, Any?> ->
      synchronized(lock) {
        // removeCorrupt deletes an undecryptable blob and returns null, so migration falls through
        // to the input and legacy sources instead of failing.
        val existing = loadSession(removeCorrupt = true)
        if (existing?.hasCompleteSession() == true) {
          clearLegacySession()
          buildSessionState(existing, false)
        } else {
          // Input wins over stored values: an input accessToken of "  " with a stored legacy "abc"
          // yields "abc". readStoredValue deletes a legacy entry that fails to decrypt.
          val accessToken = firstNonBlank(input["accessToken"], readStoredValue("access_token"))
          val sessionSecret = firstNonBlank(input["sessionSecret"], readStoredValue("session_secret"))
          val refreshToken = firstNonBlank(input["refreshToken"], readStoredValue("refresh_token"))

          // Unlike storeSessionAsync, a refresh token is optional here; a missing access token or
          // secret discards the legacy keys and reports no session.
          if (accessToken.isBlank() || sessionSecret.isBlank()) {
            clearLegacySession()
            buildSessionState(null, false)
          } else {
            val session = AuthSession(
              accessToken = accessToken,
              sessionSecret = sessionSecret,
              refreshToken = refreshToken,
              storedAt = System.currentTimeMillis()
            )
            // Saving precedes clearLegacySession, so if saveSession throws, the legacy values stay
            // for a later attempt.
            saveSession(session)
            clearLegacySession()
            buildSessionState(session, true)
          }
        }
      }
    }

    AsyncFunction("storeSessionAsync") { input: Map<String, Any?> ->
      synchronized(lock) {
        val accessToken = requireNonBlank(input["accessToken"], "AUTH_ACCESS_TOKEN_REQUIRED")
        val sessionSecret = requireNonBlank(input["sessionSecret"], "AUTH_SESSION_SECRET_REQUIRED")
        val incomingRefresh = trimmedString(input["refreshToken"])
        // Only a boolean true enables preservation; the string "true" does not.
        val preserveRefresh = input["keepExistingRefresh"] == true
        val existingRefresh = if (preserveRefresh) loadSession(removeCorrupt = true)?.refreshToken.orEmpty() else ""
        // With keepExistingRefresh true, an empty incoming refresh token reuses the stored one;
        // otherwise the call fails below.
        val refreshToken = incomingRefresh.ifBlank { existingRefresh }

        if (refreshToken.isBlank()) {
          throw IllegalArgumentException("AUTH_REFRESH_TOKEN_REQUIRED")
        }

        val session = AuthSession(
          accessToken = accessToken,
          sessionSecret = sessionSecret,
          refreshToken = refreshToken,
          storedAt = System.currentTimeMillis()
        )
        saveSession(session)
        clearLegacySession()
        // State comes from a fresh read of the persisted blob, which saveSession has already
        // checked against the input.
        buildSessionState(requireSession(), false)
      }
    }

    AsyncFunction("getSessionStateAsync") {
      synchronized(lock) {
        buildSessionState(loadSession(removeCorrupt = true), false)
      }
    }

    AsyncFunction("hasCompleteSessionAsync") {
      synchronized(lock) {
        loadSession(removeCorrupt = true)?.hasCompleteSession() == true
      }
    }

    AsyncFunction("signRequestAsync") { input: Map<String, Any?> ->
      synchronized(lock) {
        val method = normalizeMethod(input["method"])
        val endpoint = validateEndpoint(input["endpoint"])
        val bodyString = input["bodyString"]?.toString().orEmpty()
        val clientId = requireNonBlank(input["clientId"], "REQUEST_CLIENT_ID_REQUIRED")
        val authMode = trimmedString(input["authMode"]).lowercase()
        val session = loadSession(removeCorrupt = true)
        // "auto" or "" signs with the session only if it is complete, "session" demands one and
        // "public" never uses it.
        val hasSession = when (authMode) {
          "auto", "" -> session?.hasCompleteSession() == true
          "session" -> true
          "public" -> false
          else -> throw IllegalArgumentException("REQUEST_AUTH_MODE_INVALID")
        }

        // Can only trigger in "session" mode, since "auto" already required a complete session.
        if (hasSession && session?.hasCompleteSession() != true) {
          throw IllegalStateException("AUTH_SESSION_NOT_AVAILABLE")
        }

        val timestamp = System.currentTimeMillis().toString()
        // 24 random bytes give a 48-character hex nonce.
        val nonce = randomHex(24)
        // The body is hashed untrimmed; a missing body hashes the empty string.
        val bodyHash = sha256Hex(bodyString)
        // Newline-joined, e.g. "POST\n/items\n<timestamp>\n<nonce>\n<bodyHash>"; validateEndpoint
        // has stripped the query, so it is not covered by the signature.
        val canonical = listOf(method, endpoint, timestamp, nonce, bodyHash).joinToString("\n")
        val signature = if (hasSession) {
          // session is non-null here because hasSession true passed the check above.
          hmacSha256Hex(canonical, session!!.sessionSecret)
        } else {
          // Without a session the signature is a plain SHA-256 of the canonical string plus the
          // "public-v1" line, with no secret involved.
          sha256Hex("$canonical\npublic-v1")
        }

        val headers = mutableMapOf(
          "Content-Type" to "application/json",
          "X-Client-ID" to clientId,
          "X-Timestamp" to timestamp,
          "X-Nonce" to nonce,
          "X-Body-Hash" to bodyHash,
          "X-Signature" to signature,
          "X-Auth-Mode" to if (hasSession) "session-v2" else "public"
        )

        if (hasSession) {
          headers["Authorization"] = "Bearer ${session!!.accessToken}"
        }

        mapOf(
          "ok" to true,
          "authMode" to if (hasSession) "session-v2" else "public",
          "headers" to headers
        )
      }
    }

    AsyncFunction("buildRefreshRequestAsync") { input: Map<String, Any?> ->
      synchronized(lock) {
        // Strict load: a corrupt blob raises AUTH_SESSION_DECRYPT_FAILED here instead of being
        // deleted.
        val session = requireSession()
        if (!session.hasRefreshToken()) {
          throw IllegalStateException("AUTH_REFRESH_TOKEN_NOT_AVAILABLE")
        }

        val method = normalizeMethod(input["method"] ?: "POST")
        val endpoint = validateEndpoint(input["endpoint"])
        val clientId = requireNonBlank(input["clientId"], "REQUEST_CLIENT_ID_REQUIRED")
        // JSONObject.quote escapes the token, so a"b becomes {"refresh_token":"a\"b"}; the caller
        // must send this exact string because X-Body-Hash covers it byte for byte.
        val bodyString = "{\"refresh_token\":" + JSONObject.quote(session.refreshToken) + "}"
        val timestamp = System.currentTimeMillis().toString()
        val nonce = randomHex(24)
        val bodyHash = sha256Hex(bodyString)
        val canonical = listOf(method, endpoint, timestamp, nonce, bodyHash).joinToString("\n")
        // The HMAC key is the refresh token, not the session secret.
        val signature = hmacSha256Hex(canonical, session.refreshToken)

        mapOf(
          "ok" to true,
          "bodyString" to bodyString,
          "headers" to mutableMapOf(
            "Content-Type" to "application/json",
            "X-Client-ID" to clientId,
            "X-Timestamp" to timestamp,
            "X-Nonce" to nonce,
            "X-Body-Hash" to bodyHash,
            "X-Signature" to signature,
            "X-Auth-Mode" to "refresh-v1"
          )
        )
      }
    }

    AsyncFunction("clearSessionAsync") {
      synchronized(lock) {
        val prefs = getPrefs()
        // Counts which of the four keys are present before removal, so "removed" ranges from 0 to
        // 4; values stored under other keys survive.
        val removed = listOf(
          KEY_SESSION,
          LEGACY_ACCESS_TOKEN,
          LEGACY_SESSION_SECRET,
          LEGACY_REFRESH_TOKEN
        ).count { prefs.contains(it) }

        prefs.edit()
          .remove(KEY_SESSION)
          .remove(LEGACY_ACCESS_TOKEN)
          .remove(LEGACY_SESSION_SECRET)
          .remove(LEGACY_REFRESH_TOKEN)
          .commit()
        mapOf("ok" to true, "removed" to removed)
      }
    }

    AsyncFunction("getDiagnosticsAsync") {
      synchronized(lock) {
        val session = loadSession(removeCorrupt = true)
        // Reports presence flags and storedAt (0 when absent) but no token values.
        mapOf(
          "ok" to true,
          "storageSchema" to 2,
          "keystoreAlias" to keystoreAlias,
          "hasSession" to (session?.hasCompleteSession() == true),
          "hasRefreshToken" to (session?.hasRefreshToken() == true),
          "storedAt" to (session?.storedAt ?: 0L)
        )
      }
    }

    AsyncFunction("setValueAsync") { input: Map<String, Any?> ->
      synchronized(lock) {
        val key = normalizeKey(input["key"])
        // A null value is stored as encrypted "", which getValueAsync later reports as null.
        val value = input["value"]?.toString().orEmpty()
        val encrypted = encryptValue(value)
        getPrefs().edit().putString(key, encrypted).commit()
        mapOf("ok" to true)
      }
    }

    AsyncFunction("getValueAsync") { input: Map<String, Any?> ->
      synchronized(lock) {
        val key = normalizeKey(input["key"])
        val value = readStoredValue(key)
        // Blank, missing and undecryptable entries all come back as null; the last are also
        // deleted by readStoredValue.
        mapOf("ok" to true, "value" to value.ifBlank { null })
      }
    }

    AsyncFunction("deleteValueAsync") { input: Map<String, Any?> ->
      synchronized(lock) {
        val key = normalizeKey(input["key"])
        // Presence is sampled before removal so "removed" reflects the prior state.
        val existed = getPrefs().contains(key)
        getPrefs().edit().remove(key).commit()
        mapOf("ok" to true, "removed" to existed)
      }
    }

    AsyncFunction("clearAsync") {
      synchronized(lock) {
        // Counts every entry in the file, including the session and legacy keys, all of which the
        // clear below removes.
        val removed = getPrefs().all.size
        getPrefs().edit().clear().commit()
        mapOf("ok" to true, "removed" to removed)
      }
    }

    AsyncFunction("randomHexAsync") { input: Map<String, Any?> ->
      val bytes = ((input["bytes"] as? Number)?.toInt() ?: 16).coerceIn(8, 64)
      mapOf("ok" to true, "value" to randomHex(bytes))
    }
  }

  /**
   * Blank or absent returns null; any decrypt or parse failure either deletes the blob or is
   * rethrown wrapped, depending on removeCorrupt.
   */
  private fun loadSession(removeCorrupt: Boolean): AuthSession? {
    val raw = getPrefs().getString(KEY_SESSION, null).orEmpty()
    if (raw.isBlank()) {
      return null
    }

    return try {
      parseSession(decryptAuthPayload(raw))
    } catch (error: Throwable) {
      if (removeCorrupt) {
        getPrefs().edit().remove(KEY_SESSION).commit()
        null
      } else {
        throw IllegalStateException("AUTH_SESSION_DECRYPT_FAILED", error)
      }
    }
  }

  private fun requireSession(): AuthSession {
    return loadSession(removeCorrupt = false)
      ?: throw IllegalStateException("AUTH_SESSION_NOT_AVAILABLE")
  }

  /**
   * Encrypts and commits synchronously, then decrypts the stored blob and compares fields. Callers
   * pass already trimmed values, which must match parseSession's trimming for the comparison to
   * succeed.
   */
  private fun saveSession(session: AuthSession) {
    val encrypted = encryptSession(sessionToJson(session))
    val committed = getPrefs().edit().putString(KEY_SESSION, encrypted).commit()
    if (!committed) {
      throw IllegalStateException("AUTH_SESSION_STORAGE_COMMIT_FAILED")
    }

    val reloaded = requireSession()
    if (
      reloaded.accessToken != session.accessToken ||
      reloaded.sessionSecret != session.sessionSecret ||
      reloaded.refreshToken != session.refreshToken
    ) {
      // Removes the mismatching blob before failing so later loads see no session rather than a
      // divergent one.
      getPrefs().edit().remove(KEY_SESSION).commit()
      throw IllegalStateException("AUTH_SESSION_STORAGE_VERIFICATION_FAILED")
    }
  }

  private fun clearLegacySession() {
    getPrefs().edit()
      .remove(LEGACY_ACCESS_TOKEN)
      .remove(LEGACY_SESSION_SECRET)
      .remove(LEGACY_REFRESH_TOKEN)
      .commit()
  }

  /**
   * Exposes the access token but never the session secret or refresh token.
   */
  private fun buildSessionState(session: AuthSession?, migrated: Boolean): Map<String, Any?> {
    return mapOf(
      "ok" to true,
      "migrated" to migrated,
      "hasSession" to (session?.hasCompleteSession() == true),
      "hasRefreshToken" to (session?.hasRefreshToken() == true),
      "accessToken" to session?.accessToken,
      "storedAt" to (session?.storedAt ?: 0L),
      "storageSchema" to 2
    )
  }

  /**
   * Returns "" for absent or blank entries, and deletes and returns "" for entries that fail to
   * decrypt.
   */
  private fun readStoredValue(key: String): String {
    val raw = getPrefs().getString(key, null).orEmpty()
    if (raw.isBlank()) {
      return ""
    }

    return try {
      decryptSecurePayload(raw)
    } catch (error: Throwable) {
      getPrefs().edit().remove(key).commit()
      ""
    }
  }

  /**
   * Lowercases before matching, so "User.Name" becomes "user.name"; an empty key fails because the
   * pattern needs at least one character.
   */
  private fun normalizeKey(value: Any?): String {
    val key = trimmedString(value).lowercase()
    if (!keyPattern.matches(key)) {
      throw IllegalArgumentException("SECURE_SESSION_INVALID_KEY")
    }
    return key
  }

  private fun requireNonBlank(value: Any?, code: String): String {
    val stringValue = trimmedString(value)
    if (stringValue.isBlank()) {
      throw IllegalArgumentException(code)
    }
    return stringValue
  }

  private fun trimmedString(value: Any?): String {
    return value?.toString()?.trim().orEmpty()
  }

  /**
   * Accepts only a path starting with "/" plus an optional restricted query and returns the path
   * alone: "/items?page=2" gives "/items", while a full URL is rejected.
   */
  private fun validateEndpoint(value: Any?): String {
    val endpoint = trimmedString(value)
    if (!endpointPattern.matches(endpoint)) {
      throw IllegalArgumentException("REQUEST_ENDPOINT_INVALID")
    }
    return endpoint.substringBefore('?')
  }

  /**
   * Trims and uppercases, so " get " becomes "GET"; blank input defaults to POST.
   */
  private fun normalizeMethod(value: Any?): String {
    val method = trimmedString(value).uppercase().ifBlank { "POST" }
    if (method !in setOf("GET", "POST", "PUT", "PATCH", "DELETE")) {
      throw IllegalArgumentException("REQUEST_METHOD_INVALID")
    }
    return method
  }

  /**
   * Trims each candidate in order and returns the first non-blank one, or "" when all are blank.
   */
  private fun firstNonBlank(vararg values: Any?): String {
    return values.asList()
      .map(::trimmedString)
      .firstOrNull { it.isNotBlank() }
      .orEmpty()
  }

  /**
   * Version 2 must stay in step with the check in parseSession.
   */
  private fun sessionToJson(session: AuthSession): String {
    return JSONObject()
      .put("version", 2)
      .put("accessToken", session.accessToken)
      .put("sessionSecret", session.sessionSecret)
      .put("refreshToken", session.refreshToken)
      .put("storedAt", session.storedAt)
      .toString()
  }

  /**
   * A wrong or missing version throws, which loadSession treats as corruption; missing fields
   * default to "" or 0 and are judged later by hasCompleteSession.
   */
  private fun parseSession(raw: String): AuthSession {
    val json = JSONObject(raw)
    if (json.optInt("version", 0) != 2) {
      throw IllegalArgumentException("AUTH_SESSION_SCHEMA_UNSUPPORTED")
    }

    val accessToken = json.optString("accessToken", "").trim()
    val sessionSecret = json.optString("sessionSecret", "").trim()
    val refreshToken = json.optString("refreshToken", "").trim()
    val storedAt = json.optLong("storedAt", 0L)

    return AuthSession(
      accessToken = accessToken,
      sessionSecret = sessionSecret,
      refreshToken = refreshToken,
      storedAt = storedAt
    )
  }

  /**
   * Output is "v1:<base64 IV>:<base64 ciphertext with tag>"; the IV comes from the cipher because
   * the key requires randomized encryption.
   */
  private fun encryptValue(value: String): String {
    val cipher = createEncryptCipher()
    val ciphertext = cipher.doFinal(value.toByteArray(StandardCharsets.UTF_8))
    return "$ivPrefix:${Base64.encodeToString(cipher.iv, Base64.NO_WRAP)}:${Base64.encodeToString(ciphertext, Base64.NO_WRAP)}"
  }

  private fun decryptSecurePayload(value: String): String {
    // Base64 never contains ':', so a well-formed payload splits into exactly three parts.
    val parts = value.split(':', limit = 3)
    if (parts.size != 3 || parts[0] != ivPrefix) {
      throw IllegalArgumentException("SECURE_SESSION_INVALID_PAYLOAD")
    }

    val iv = Base64.decode(parts[1], Base64.NO_WRAP)
    val ciphertext = Base64.decode(parts[2], Base64.NO_WRAP)
    val cipher = Cipher.getInstance(transformation)
    // No AAD here, so a session blob fails authentication on this path.
    cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(tagLengthBits, iv))
    return String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8)
  }

  /**
   * Binds the fixed session AAD, so session blobs and generic values cannot be decrypted through
   * each other's path.
   */
  private fun encryptSession(value: String): String {
    val cipher = createEncryptCipher()
    cipher.updateAAD(sessionAad.toByteArray(StandardCharsets.UTF_8))
    val ciphertext = cipher.doFinal(value.toByteArray(StandardCharsets.UTF_8))
    return "$ivPrefix:${Base64.encodeToString(cipher.iv, Base64.NO_WRAP)}:${Base64.encodeToString(ciphertext, Base64.NO_WRAP)}"
  }

  private fun decryptAuthPayload(value: String): String {
    val parts = value.split(':', limit = 3)
    if (parts.size != 3 || parts[0] != ivPrefix) {
      throw IllegalArgumentException("AUTH_SESSION_PAYLOAD_INVALID")
    }

    val iv = Base64.decode(parts[1], Base64.NO_WRAP)
    val ciphertext = Base64.decode(parts[2], Base64.NO_WRAP)
    val cipher = Cipher.getInstance(transformation)
    cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(tagLengthBits, iv))
    // AAD must be supplied after init and before doFinal, identically to encryptSession, or GCM
    // authentication fails.
    cipher.updateAAD(sessionAad.toByteArray(StandardCharsets.UTF_8))
    return String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8)
  }

  /**
   * Init without parameters lets the keystore pick a fresh IV. After the key is replaced, older
   * blobs fail to decrypt and are removed on their next read.
   */
  private fun createEncryptCipher(): Cipher {
    val cipher = Cipher.getInstance(transformation)
    try {
      cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
      return cipher
    } catch (error: KeyPermanentlyInvalidatedException) {
      // The stored key was permanently invalidated: drop it and encrypt with a freshly generated one.
      val keyStore = KeyStore.getInstance(androidKeyStore)
      keyStore.load(null)
      // A failed delete is ignored; createAesKey generates under the same alias regardless.
      runCatching { keyStore.deleteEntry(keystoreAlias) }
      val replacement = Cipher.getInstance(transformation)
      replacement.init(Cipher.ENCRYPT_MODE, createAesKey())
      return replacement
    }
  }

  /**
   * load(null) is required before an AndroidKeyStore lookup; a missing entry generates a new key,
   * which on the decrypt path means authentication then fails.
   */
  private fun getOrCreateKey(): SecretKey {
    val keyStore = KeyStore.getInstance(androidKeyStore)
    keyStore.load(null)
    val existing = keyStore.getKey(keystoreAlias, null)
    if (existing is SecretKey) {
      return existing
    }
    return createAesKey()
  }

  /**
   * 256-bit AES-GCM without padding or user authentication; randomized encryption forbids
   * caller-chosen IVs on encrypt.
   */
  private fun createAesKey(): SecretKey {
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, androidKeyStore)
    val spec = KeyGenParameterSpec.Builder(
      keystoreAlias,
      KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256)
      .setRandomizedEncryptionRequired(true)
      .setUserAuthenticationRequired(false)
      .build()
    generator.init(spec)
    return generator.generateKey()
  }

  private fun randomHex(bytes: Int): String {
    val buffer = ByteArray(bytes.coerceIn(8, 64))
    random.nextBytes(buffer)
    // Masking avoids sign extension: byte -128 becomes 128 and formats as "80" rather than
    // "ffffff80".
    return buffer.joinToString("") { "%02x".format(it.toInt() and 0xff) }
  }

  private fun sha256Hex(value: String): String {
    // Produces a 64-character lowercase hex digest of the UTF-8 bytes.
    val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(StandardCharsets.UTF_8))
    return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
  }

  private fun hmacSha256Hex(value: String, secret: String): String {
    val mac = Mac.getInstance("HmacSHA256")
    // Callers pass only non-blank secrets, which matters because SecretKeySpec rejects an empty
    // key.
    mac.init(SecretKeySpec(secret.toByteArray(StandardCharsets.UTF_8), "HmacSHA256"))
    val digest = mac.doFinal(value.toByteArray(StandardCharsets.UTF_8))
    return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
  }

  private fun getPrefs(): SharedPreferences {
    // Opened on each call under MODE_PRIVATE; all keys share this one file.
    return getContext().getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
  }

  private fun getContext(): Context {
    // Uses the React context's application context first, then the current activity's.
    return appContext.reactContext?.applicationContext
      ?: appContext.activityProvider?.currentActivity?.applicationContext
      ?: throw IllegalStateException("SECURE_SESSION_CONTEXT_UNAVAILABLE")
  }

  /**
   * Plain value holder; completeness is checked by the helpers below, not by construction.
   */
  private data class AuthSession(
    val accessToken: String,
    val sessionSecret: String,
    val refreshToken: String,
    val storedAt: Long
  ) {
    fun hasCompleteSession(): Boolean {
      return accessToken.isNotBlank() && sessionSecret.isNotBlank()
    }

    fun hasRefreshToken(): Boolean {
      return refreshToken.isNotBlank()
    }
  }

  companion object {
    private val keyPattern = Regex("^[a-z0-9._-]+$")
    /**
     * Path characters plus an optional query limited to unreserved, percent, &, =, + and comma.
     */
    private val endpointPattern = Regex("^/[A-Za-z0-9._~%/-]*(\\?[A-Za-z0-9._~%&=+,-]*)?$")

    /**
     * These names persist on the device; changing the file name, alias or AAD leaves existing data
     * unreadable, and such blobs are deleted on read.
     */
    private const val preferencesName = "ralreza_secure_session_v1"
    private const val keystoreAlias = "ralreza_secure_session_aes_v1"
    private const val androidKeyStore = "AndroidKeyStore"
    private const val transformation = "AES/GCM/NoPadding"
    private const val tagLengthBits = 128
    private const val ivPrefix = "v1"
    private const val sessionAad = "sampleco.auth.session.v2"
    private const val KEY_SESSION = "auth_session_v2"
    private const val LEGACY_ACCESS_TOKEN = "access_token"
    private const val LEGACY_SESSION_SECRET = "session_secret"
    private const val LEGACY_REFRESH_TOKEN = "refresh_token"
    private val random = SecureRandom()
  }
}
