package app.securesession

import android.content.Context
import examples.Host
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureSessionModuleTest {
  private val host = Host()
  private val session = mapOf("accessToken" to "access-1", "sessionSecret" to "secret-1", "refreshToken" to "refresh-1")

  private fun call(function: String, vararg args: Any?): Host.Call = host.call("RalreZaSecureSession", function, *args)

  private fun reply(function: String, vararg args: Any?): Map<*, *> = call(function, *args).value as Map<*, *>

  private fun prefs() = host.application.getSharedPreferences("ralreza_secure_session_v1", Context.MODE_PRIVATE)

  private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

  private fun sha256(value: String) = hex(MessageDigest.getInstance("SHA-256").digest(value.toByteArray()))

  private fun hmac(value: String, secret: String) =
    hex(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }.doFinal(value.toByteArray()))

  private fun canonical(method: String, endpoint: String, headers: Map<*, *>) =
    listOf(method, endpoint, headers["X-Timestamp"], headers["X-Nonce"], headers["X-Body-Hash"]).joinToString("\n")

  @Test
  fun storedSessionIsEncryptedAndReadBackByAFreshModule() {
    assertEquals(true, reply("isAvailableAsync")["ok"])
    assertEquals(true, reply("storeSessionAsync", session)["hasSession"])

    val state = Host().call("RalreZaSecureSession", "getSessionStateAsync").value as Map<*, *>
    assertEquals(true, state["hasSession"])
    assertEquals("access-1", state["accessToken"])
    assertEquals(true, call("hasCompleteSessionAsync").value)
    assertEquals(true, reply("getDiagnosticsAsync")["hasRefreshToken"])
    val stored = prefs().all.values.joinToString()
    listOf("access-1", "secret-1", "refresh-1").forEach { assertFalse(stored.contains(it)) }

    // A tampered payload fails GCM authentication and is dropped.
    val raw = prefs().getString("auth_session_v2", null)!!
    prefs().edit().putString("auth_session_v2", raw.dropLast(4) + "AAAA").commit()
    assertEquals(false, reply("getSessionStateAsync")["hasSession"])
    assertFalse(prefs().contains("auth_session_v2"))
  }

  @Test
  fun storeKeepsTheExistingRefreshTokenOnlyWhenAsked() {
    reply("storeSessionAsync", session)
    reply("storeSessionAsync", mapOf("accessToken" to "access-2", "sessionSecret" to "secret-2", "keepExistingRefresh" to true))
    val refresh = reply("buildRefreshRequestAsync", mapOf("endpoint" to "/auth/refresh", "clientId" to "app"))
    assertEquals("{\"refresh_token\":\"refresh-1\"}", refresh["bodyString"])

    assertEquals("AUTH_REFRESH_TOKEN_REQUIRED", call("storeSessionAsync", session - "refreshToken").message)
    assertEquals("AUTH_ACCESS_TOKEN_REQUIRED", call("storeSessionAsync", session - "accessToken").message)
    assertEquals("AUTH_SESSION_SECRET_REQUIRED", call("storeSessionAsync", session + ("sessionSecret" to " ")).message)
  }

  @Test
  fun migrationMovesLegacyValuesIntoTheSession() {
    reply("setValueAsync", mapOf("key" to "access_token", "value" to "legacy-access"))
    reply("setValueAsync", mapOf("key" to "session_secret", "value" to "legacy-secret"))
    reply("setValueAsync", mapOf("key" to "refresh_token", "value" to "legacy-refresh"))

    val migrated = reply("migrateSessionAsync", emptyMap<String, Any?>())
    assertEquals(true, migrated["migrated"])
    assertEquals("legacy-access", migrated["accessToken"])
    assertNull(reply("getValueAsync", mapOf("key" to "access_token"))["value"])
    assertFalse(prefs().contains("session_secret") || prefs().contains("refresh_token"))
    assertEquals(false, reply("migrateSessionAsync", emptyMap<String, Any?>())["migrated"])
  }

  @Test
  fun sessionRequestsAreSignedWithTheSecretAndPublicOnesWithoutIt() {
    reply("storeSessionAsync", session)
    val request = mapOf("method" to "post", "endpoint" to "/api/orders?page=2", "bodyString" to "{\"a\":1}", "clientId" to "app")

    val signed = reply("signRequestAsync", request + ("authMode" to "session"))["headers"] as Map<*, *>
    assertEquals(sha256("{\"a\":1}"), signed["X-Body-Hash"])
    assertEquals(hmac(canonical("POST", "/api/orders", signed), "secret-1"), signed["X-Signature"])
    assertEquals("Bearer access-1", signed["Authorization"])

    val public = reply("signRequestAsync", request + ("authMode" to "public"))
    val headers = public["headers"] as Map<*, *>
    assertEquals("public", public["authMode"])
    assertEquals(sha256(canonical("POST", "/api/orders", headers) + "\npublic-v1"), headers["X-Signature"])
    assertFalse(headers.containsKey("Authorization"))

    assertEquals("REQUEST_METHOD_INVALID", call("signRequestAsync", request + ("method" to "TRACE")).message)
    assertEquals("REQUEST_ENDPOINT_INVALID", call("signRequestAsync", request + ("endpoint" to "https://x/api")).message)
    assertEquals("REQUEST_AUTH_MODE_INVALID", call("signRequestAsync", request + ("authMode" to "guest")).message)
    assertEquals("REQUEST_CLIENT_ID_REQUIRED", call("signRequestAsync", request - "clientId").message)
  }

  @Test
  fun autoModeFallsBackToPublicOnlyWithoutASession() {
    val request = mapOf("endpoint" to "/api/items", "clientId" to "app")
    assertEquals("public", reply("signRequestAsync", request)["authMode"])
    assertEquals("AUTH_SESSION_NOT_AVAILABLE", call("signRequestAsync", request + ("authMode" to "session")).message)
    assertEquals("AUTH_SESSION_NOT_AVAILABLE", call("buildRefreshRequestAsync", request).message)
    reply("storeSessionAsync", session)
    assertEquals("session-v2", reply("signRequestAsync", request)["authMode"])
  }

  @Test
  fun refreshRequestIsSignedWithTheRefreshToken() {
    reply("storeSessionAsync", session)
    val refresh = reply("buildRefreshRequestAsync", mapOf("endpoint" to "/auth/refresh", "clientId" to "app"))
    val headers = refresh["headers"] as Map<*, *>
    assertEquals(sha256(refresh["bodyString"] as String), headers["X-Body-Hash"])
    assertEquals(hmac(canonical("POST", "/auth/refresh", headers), "refresh-1"), headers["X-Signature"])
    assertEquals("refresh-v1", headers["X-Auth-Mode"])
  }

  @Test
  fun clearSessionRemovesItAndTheLegacyKeys() {
    reply("storeSessionAsync", session)
    reply("setValueAsync", mapOf("key" to "access_token", "value" to "legacy"))
    assertEquals(2, reply("clearSessionAsync")["removed"])
    assertEquals(false, reply("getSessionStateAsync")["hasSession"])
  }

  @Test
  fun valuesRoundTripEncrypted() {
    reply("setValueAsync", mapOf("key" to "Theme.Mode", "value" to "dark-blue"))
    assertEquals("dark-blue", reply("getValueAsync", mapOf("key" to "theme.mode"))["value"])
    assertFalse(prefs().getString("theme.mode", null)!!.contains("dark-blue"))
    assertEquals(true, reply("deleteValueAsync", mapOf("key" to "theme.mode"))["removed"])
    assertNull(reply("getValueAsync", mapOf("key" to "theme.mode"))["value"])

    reply("setValueAsync", mapOf("key" to "a", "value" to "1"))
    reply("setValueAsync", mapOf("key" to "b", "value" to "2"))
    assertEquals(2, reply("clearAsync")["removed"])
    assertEquals("SECURE_SESSION_INVALID_KEY", call("setValueAsync", mapOf("key" to "bad key", "value" to "x")).message)
    assertEquals("SECURE_SESSION_INVALID_KEY", call("getValueAsync", mapOf("key" to "")).message)
  }

  @Test
  fun randomHexKeepsBytesWithinBounds() {
    assertTrue(Regex("[0-9a-f]{24}").matches(reply("randomHexAsync", mapOf("bytes" to 12))["value"] as String))
    assertEquals(16, (reply("randomHexAsync", mapOf("bytes" to 2))["value"] as String).length)
    assertEquals(128, (reply("randomHexAsync", mapOf("bytes" to 100))["value"] as String).length)
  }
}
