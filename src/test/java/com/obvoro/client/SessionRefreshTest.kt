/*
 * Robolectric tests of session refresh. One drives a real bind from a background thread to the
 * refresh service and checks that the refresh stops at base-URL normalization with a null result.
 * The other checks the secure-storage vault helpers on StagingLock.
 */
package com.obvoro.client

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.obvoro.client.tunnel.AppSessionRefreshRequester
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import unnamed.ApiBaseUrlNormalizer
import unnamed.StagingLock

@RunWith(RobolectricTestRunner::class)
class SessionRefreshTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built and created once per test instance; its binder serves both the bind shadow and the
     * direct calls.
     */
    private val service = Robolectric.buildService(ObvoroSessionRefreshService::class.java).create().get()

    // The tunnel asks through the real binder. The first commit's blanked normalizer rejects every
    // base URL, so the refresh ends there with null, before any network call.
    @Test
    fun requestFreshBundleEndsAtTheBlankedBaseUrlNormalizer() {
        // Makes the shadow application answer a bind for this service's intent with the service's
        // own binder, so the requester reaches real service code without a separate process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent().setClassName(app.packageName, ObvoroSessionRefreshService::class.java.name),
            ComponentName(app, ObvoroSessionRefreshService::class.java),
            service.onBind(Intent()),
        )
        // commit writes synchronously, so the base URL is stored before the refresh reads it.
        app.getSharedPreferences("obvoro_notification_session_context", Context.MODE_PRIVATE).edit()
            .putString("api_base_url", "https://api.example.test/v1").commit()
        // Starts as a non-null marker, so assertNull proves that the thread really stored null.
        var result: String? = "unset"
        val caller = Thread { result = AppSessionRefreshRequester(app, app.packageName).requestFreshBundle("{\"schema\":\"obvoro.runtime.v1\"}") }
        caller.start()
        // Keeps idling the main looper so that work posted there during the call runs, until the
        // caller thread ends; join(20) caps each wait at 20 ms.
        while (caller.isAlive) {
            ShadowLooper.idleMainLooper()
            caller.join(20)
        }
        assertNull(result)
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("Missing notification session API base URL") })
        // Pins the exact exception message the normalizer gives for this base URL.
        assertEquals("apiBaseUrl path must not include encoded slashes",
            runCatching { ApiBaseUrlNormalizer.normalizeApiBaseUrl("https://api.example.test/v1") }.exceptionOrNull()?.message)
        // An oversized stale bundle is refused before anything is read.
        assertNull(service.binder.requestFreshBundle("x".repeat(0x80001)))
        ShadowLooper.idleMainLooper()
    }

    // The session material the refresh reads and writes back lives in the secure-storage vault.
    @Test
    fun vaultKeepsTrimmedSessionMaterial() {
        // Opens secure storage through a StagingLock of kind 15 built with the service; !! fails
        // the test if storage cannot be opened.
        val storage = StagingLock(15, service).openSecureStorage()!!
        assertTrue(StagingLock.writeVaultValue(storage, "session_record_v1", " {\"signedOut\":true} "))
        assertEquals("{\"signedOut\":true}", StagingLock.readVaultValue(storage, "session_record_v1"))
        assertNull(StagingLock.readVaultValue(storage, "nl_access_token"))
        // Scope strings are trimmed, blank entries are dropped and order is kept.
        assertEquals(listOf("vpn", "profile"), StagingLock.parseScopes(org.json.JSONObject("{\"scopes\":[\" vpn \",\"\",\"profile\"]}")))
        // Text that does not parse as an instant gives null rather than an exception.
        assertNull(StagingLock.parseInstant("yesterday"))
    }
}
