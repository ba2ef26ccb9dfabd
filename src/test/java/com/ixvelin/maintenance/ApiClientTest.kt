/*
 * Runs ApiClient under Robolectric against a local MockWebServer to fix its auth headers, token
 * refresh, handling of 403 replies and base URL normalisation. Each test queues canned replies
 * with reply and then reads the recorded requests in order with takeRequest. The count and order
 * of queued responses must therefore match the requests the client makes, including the refresh
 * call.
 */
package com.ixvelin.maintenance

import com.ixvelin.maintenance.TestApp.prefs
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    /**
     * Started as each test instance is built, which JUnit does once per test, and shut down in
     * stop.
     */
    private val web = MockWebServer().apply { start() }
    private val url = "http://localhost:${web.port}"

    @After
    fun stop() = web.shutdown()

    private fun reply(code: Int, body: String) = web.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun bearerIsTheAccessTokenElseTheApiKey() {
        // One reply for each of the two requests below.
        repeat(2) { reply(200, "{}") }
        ApiClient(url, "key-1", "dev-1").get("/api/v1/status")
        web.takeRequest().let {
            assertEquals("Bearer key-1", it.getHeader("Authorization"))
            assertEquals("dev-1", it.getHeader("X-Device-Token"))
        }
        // With saved tokens, withJwt sends the access token instead of the API key. An empty
        // device token sends no X-Device-Token header.
        ApiClient.saveJwtTokens(prefs, "jwt-1", "refresh-1", "demo")
        ApiClient.withJwt(url, "key-1", "", prefs).post("/api/v1/checkin", org.json.JSONObject())
        web.takeRequest().let {
            assertEquals("Bearer jwt-1", it.getHeader("Authorization"))
            assertNull(it.getHeader("X-Device-Token"))
        }
    }

    @Test
    fun expiredTokenIsRefreshedOnceAndRetried() {
        // Expected sequence: the first request gets 401, the client posts the stored refresh
        // token, then retries with the new access token and stores the new pair.
        ApiClient.saveJwtTokens(prefs, "old", "refresh-1")
        reply(401, """{"error":"expired"}""")
        reply(200, """{"access_token":"new","refresh_token":"refresh-2"}""")
        reply(200, """{"ok":true}""")
        assertTrue(ApiClient.withJwt(url, "key", "", prefs).get("/api/v1/auth/me").getBoolean("ok"))
        // Skips the first, rejected request.
        web.takeRequest()
        assertEquals("""{"refresh_token":"refresh-1"}""", web.takeRequest().body.readUtf8())
        assertEquals("Bearer new", web.takeRequest().getHeader("Authorization"))
        assertEquals("new", prefs.getString("jwt_access_token", null))
        assertEquals("refresh-2", prefs.getString("jwt_refresh_token", null))

        // When the refresh itself gets 401, the original error body is returned rather than
        // thrown.
        reply(401, """{"error":"expired"}""")
        reply(401, """{"error":"invalid refresh token"}""")
        assertEquals("expired", ApiClient.withJwt(url, "key", "", prefs).get("/api/v1/auth/me").getString("error"))
    }

    @Test
    fun forbiddenBlocksWithWipeOrDeviceToken() {
        // A 403 with wipe true throws DeviceBlockedException. Without wipe, only a client holding
        // a device token throws; a key-only client just gets the error body.
        reply(403, """{"error":"blocked","wipe":true}""")
        try { ApiClient(url, "key").get("/api/v1/auth/me"); fail() } catch (_: DeviceBlockedException) {}
        reply(403, """{"error":"no access"}""")
        assertEquals("no access", ApiClient(url, "key").get("/api/v1/location/findings").getString("error"))
        reply(403, """{"error":"no access"}""")
        try { ApiClient(url, "key", "dev-1").get("/api/v1/auth/me"); fail() } catch (_: DeviceBlockedException) {}
    }

    @Test
    fun plainHttpOnlyForLocalAddresses() {
        // serverUrl is private, so it is read by reflection.
        val field = ApiClient::class.java.getDeclaredField("serverUrl").apply { isAccessible = true }
        fun base(url: String) = field.get(ApiClient(url, "key")) as String
        assertEquals("http://localhost:8090", base("http://localhost:8090/"))
        assertEquals("http://192.168.1.5", base("http://192.168.1.5"))
        // Hosts other than localhost and the 192.168 address are moved to https. A trailing slash
        // is dropped, a bare host gains https, and the path is kept: a path like 10.api does not
        // count as a local address.
        assertEquals("https://server.example", base("http://server.example"))
        assertEquals("https://server.example/10.api", base("http://server.example/10.api"))
        assertEquals("https://server.example", base("server.example"))
    }
}
