/*
 * Refreshes a VPN runtime bundle in the background. It reads an API base URL from shared
 * preferences and session tokens from secure storage, and renews the access token when it is
 * missing or close to expiry. It then POSTs the stale bundle's server, protocol and routing
 * choices to get a fresh bundle. refreshRuntimeBundle drives the whole path and returns the fresh
 * bundle as a JSON string, or logs and returns null as soon as any step fails. Network calls go
 * through postWithRetry and postJson, which allow only HTTPS, block redirects, cap response size
 * and retry server-side failures with growing pauses. Android per-app split rules are removed from
 * the stale bundle before strict parsing and merged back into the fresh one.
 */
package com.obvoro.client

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.obvoro.client.tunnel.config.ObvoroRuntimeBundle
import com.obvoro.client.tunnel.config.RuntimeBundleException
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import unnamed.ApiBaseUrlNormalizer
import unnamed.HttpStatusException
import unnamed.SafeLog
import unnamed.SecureStorage
import unnamed.StagingLock
import unnamed.SessionRecord
import unnamed.SessionRefreshBinder

/**
 * Bound service. Its instance methods do the HTTP work, and the static refreshRuntimeBundle
 * borrows an instance for shared preferences, the package name and the app version.
 */
class ObvoroSessionRefreshService : Service() {

    /**
     * Created once per service instance with the service itself, and returned by onBind for every
     * intent.
     */
    @JvmField
    val binder = SessionRefreshBinder(this)
    @JvmField
    val lock = Object()

    override fun onBind(intent: Intent): IBinder = binder

    /**
     * Called for every request header and for the refresh request bodies. Any failure to read
     * package info, or a blank versionName, yields the literal "unknown" rather than an exception.
     */
    fun getAppVersion(): String = try {
        // The flags-object overload only exists from API 33. Older devices use the int-flags call,
        // which is deprecated there.
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(0),
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0)
        }
        info.versionName?.trim()?.takeIf { it.isNotEmpty() } ?: "unknown"
    } catch (error: Exception) {
        "unknown"
    }

    /**
     * Returns the parsed JSON body, or null on any failure. Only HttpStatusException and
     * IOException from postJson are retried. A null from postJson (redirect, empty or invalid
     * body, non-retryable status) returns at once without another attempt.
     */
    fun postWithRetry(
        urlString: String,
        bearer: String?,
        body: JSONObject,
        tolerateServerErrors: Boolean,
    ): JSONObject? {
        val url = URL(urlString)
        // The scheme is checked before any connection is opened, so an http base URL never sends
        // the bearer token or the body.
        if (!url.protocol.equals("https", ignoreCase = true)) {
            Log.w(
                "ObvoroSessionRefresh",
                SafeLog.scrub("Refusing non-HTTPS background session request: ${sanitizeUrl(urlString)}"),
            )
            return null
        }

        // With tolerateServerErrors true the call makes up to three attempts, sleeping 400 ms
        // after the first and 800 ms after the second. With false there is one attempt and no
        // sleep.
        val maxAttempts = if (tolerateServerErrors) 3 else 1
        for (attempt in 1..maxAttempts) {
            try {
                return postJson(url, bearer, body)
            } catch (error: HttpStatusException) {
                if (attempt == maxAttempts) {
                    Log.w(
                        "ObvoroSessionRefresh",
                        SafeLog.scrub(
                            "HTTP ${error.code} from ${sanitizeUrl(urlString)} " +
                                "exhausted background refresh retries",
                        ),
                    )
                    return null
                }
                Log.w(
                    "ObvoroSessionRefresh",
                    SafeLog.scrub(
                        "HTTP ${error.code} from ${sanitizeUrl(urlString)} " +
                            "during background refresh; retrying attempt ${attempt + 1}/$maxAttempts",
                    ),
                )
                backoffSleep(attempt)
            } catch (error: IOException) {
                if (attempt == maxAttempts) {
                    SafeLog.e(
                        "Network error from ${sanitizeUrl(urlString)} " +
                            "exhausted background refresh retries",
                        error,
                    )
                    return null
                }
                SafeLog.e(
                    "Network error from ${sanitizeUrl(urlString)} " +
                        "during background refresh; retrying attempt ${attempt + 1}/$maxAttempts",
                    error,
                )
                backoffSleep(attempt)
            }
        }
        return null
    }

    /**
     * Sends one JSON POST and maps the outcome. A 2xx response with a JSON object body returns
     * that object. A 2xx response with an empty or non-JSON body, any 3xx, or other client errors
     * log and return null. 5xx and the statuses in RETRYABLE_STATUS_CODES throw
     * HttpStatusException for postWithRetry to retry.
     */
    @Suppress("NestedBlockDepth")
    fun postJson(
        url: URL,
        bearer: String?,
        body: JSONObject,
    ): JSONObject? {
        val urlString = url.toString()
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // Redirects are handled by hand below, so a Location header can never move the bearer
            // token to another host.
            instanceFollowRedirects = false
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            useCaches = false
            doInput = true
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-store")
            setRequestProperty("X-Obvoro-Client-Platform", CLIENT_PLATFORM)
            setRequestProperty("X-Obvoro-Client-Version", getAppVersion())
            // A null or blank bearer sends no Authorization header at all. The refresh call relies
            // on this.
            if (!bearer.isNullOrBlank()) {
                setRequestProperty("Authorization", "Bearer $bearer")
            }
        }

        try {
            // The writer is closed before responseCode is read, which finishes the request body.
            // responseCode then sends the request and waits for the status.
            BufferedWriter(
                OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8),
            ).use { writer ->
                writer.write(body.toString())
            }

            val status = connection.responseCode
            // Every 3xx is refused, not followed. Only the sanitized source and target URLs are
            // logged, and a missing Location is shown as "<empty>".
            if (status in 300..399) {
                val source = sanitizeUrl(urlString)
                val destination = connection.getHeaderField("Location")?.trim().orEmpty()
                val target = if (destination.isEmpty()) {
                    "<empty>"
                } else {
                    sanitizeUrl(destination)
                }
                Log.w("ObvoroSessionRefresh", SafeLog.scrub("Blocked HTTP redirect from $source to $target"))
                return null
            }

            // The error stream can be null. readStreamToString then returns null. Non-2xx bodies
            // are read under the same size cap but not used.
            val responseText = readStreamToString(
                if (status in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                },
            )
            if (status in 200..299) {
                if (responseText.isNullOrBlank()) {
                    Log.w(
                        "ObvoroSessionRefresh",
                        SafeLog.scrub("Empty HTTP response body from ${sanitizeUrl(urlString)}"),
                    )
                    return null
                }
                // A body that is not a JSON object is treated as a final failure, not a retryable
                // one.
                return try {
                    JSONObject(responseText)
                } catch (error: Throwable) {
                    SafeLog.e("Invalid JSON body from ${sanitizeUrl(urlString)}", error)
                    null
                }
            }

            // For example, 503 or 429 throws, while 401 or 404 falls through to the warning and
            // returns null.
            if (status in 500..599 || status in RETRYABLE_STATUS_CODES) {
                throw HttpStatusException(status)
            }

            Log.w(
                "ObvoroSessionRefresh",
                SafeLog.scrub(
                    "HTTP $status from ${sanitizeUrl(urlString)} " +
                        "during background session refresh",
                ),
            )
            return null
        } finally {
            // Runs on every path, including thrown exceptions, so each attempt uses a new
            // connection.
            connection.disconnect()
        }
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val READ_TIMEOUT_MS = 15_000
        /**
         * 1 shl 20 is 1,048,576 bytes, the largest response body readStreamToString accepts.
         */
        private const val MAX_RESPONSE_BYTES = 1 shl 20
        private const val CLIENT_PLATFORM = "android"

        /**
         * Client-side statuses that postJson treats like 5xx, so they are retried.
         */
        @JvmField
        val RETRYABLE_STATUS_CODES: Set<Int> = setOf(408, 425, 429)

        /**
         * Used for app_rules.rule_source: 1 to 64 characters from letters, digits, underscore,
         * dot, colon and hyphen, for example "user_settings:v2".
         */
        @JvmField
        val RULE_SOURCE_PATTERN = Regex("^[A-Za-z0-9_.:-]{1,64}$")

        /**
         * Needs at least two dot-separated segments, each starting with a letter.
         * "com.example.app" matches, while "example" and "com.1app" do not.
         */
        @JvmField
        val PACKAGE_NAME_PATTERN = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$")

        /**
         * Compared lower-cased, together with the running package name, so the client is never put
         * into its own split rules.
         */
        @JvmField
        val OWN_PACKAGES: Set<String> = setOf("com.obvoro.client", "com.obvoro.client.internal")

        /**
         * Group 1 captures the "Bearer " prefix, and the match runs on through the token up to
         * whitespace, a quote or a comma.
         */
        @JvmField
        val BEARER_TOKEN_PATTERN = Regex("(?i)(bearer\\s+)[^\\s\",]+")

        /**
         * Group 1 captures the separator, key and "=", such as "?access_token=". The value runs up
         * to the next &, # or whitespace.
         */
        @JvmField
        val SENSITIVE_QUERY_PATTERN =
            Regex("(?i)([?&](?:access[_-]?token|refresh[_-]?token|session[_-]?id|auth|token|code|subscription[_-]?url)=)[^&#\\s]+")

        /**
         * Matches a listed key, either quoted or as a bare word, followed by ":" or "=". Group 1
         * captures the key and separator, and the match continues over an optionally quoted value
         * up to a delimiter.
         */
        @JvmField
        val SENSITIVE_FIELD_PATTERN =
            Regex("(?i)((?:\"(?:access[_-]?token|refresh[_-]?token|session[_-]?token|auth[_-]?token|api[_-]?key|authorization|password|cookie|private[_-]?key|preshared[_-]?key|subscription[_-]?url|device[_-]?id|session[_-]?id|code[_-]?verifier|activation[_-]?code)\"|\\b(?:access[_-]?token|refresh[_-]?token|session[_-]?token|auth[_-]?token|api[_-]?key|authorization|password|cookie|private[_-]?key|preshared[_-]?key|subscription[_-]?url|device[_-]?id|session[_-]?id|code[_-]?verifier|activation[_-]?code)\\b)\\s*[:=]\\s*)[\"']?[^,\\s;\"'}\\]]+")

        /**
         * Returns a fresh bundle string that keeps the stale bundle's server, protocol, routing
         * mode, allow_lan and kill switch, or null if any step fails. The steps run in this order:
         * resolve the base URL, save and strip app rules, parse the stale bundle, load the
         * session, get a usable access token, request a bundle, validate it, then merge the app
         * rules back in.
         */
        @Suppress("ReturnCount", "LongMethod", "LoopWithTooManyJumpStatements")
        @JvmStatic
        fun refreshRuntimeBundle(service: ObvoroSessionRefreshService, staleBundle: String): String? {
            val preferences =
                service.getSharedPreferences(
                    "obvoro_notification_session_context",
                    Context.MODE_PRIVATE,
                )
            val storedUrl = preferences.getString("api_base_url", null)
            // A normalizer exception is caught and treated like a missing URL, so both end in the
            // same warning and a null return.
            val normalizedUrl =
                storedUrl?.let {
                    runCatching {
                        ApiBaseUrlNormalizer.normalizeApiBaseUrl(it)
                    }.getOrNull()
                }
            if (normalizedUrl.isNullOrBlank()) {
                Log.w("ObvoroSessionRefresh", SafeLog.scrub("Missing notification session API base URL"))
                return null
            }

            // The app rules are taken from the unstripped stale bundle, because stripAppRules
            // removes them before the strict parse.
            val requestedAppRules = preserveAppRules(service, staleBundle)
            val staleBundleNoApp = stripAppRules(staleBundle)
            val staleRuntimeBundle =
                try {
                    ObvoroRuntimeBundle.parse(staleBundleNoApp)
                } catch (error: RuntimeBundleException) {
                    SafeLog.e("Stale runtime bundle parse failed", error)
                    return null
                }

            // The same bridge is passed to refreshSession, so tokens it renews are written through
            // the same storage access.
            val bridge = StagingLock(15, service)
            val secureStorage = bridge.openSecureStorage()
            val record = secureStorage?.let { loadSessionRecord(it) }
            if (record == null) {
                Log.w(
                    "ObvoroSessionRefresh",
                    SafeLog.scrub("No native session material available for background refresh"),
                )
                return null
            }

            val now = Instant.now()
            val refreshExpires = record.refreshExpiresAt
            // A record with no refresh expiry passes this check. Only a known expiry at or before
            // now stops the refresh.
            if (refreshExpires != null && !refreshExpires.isAfter(now)) {
                Log.w(
                    "ObvoroSessionRefresh",
                    SafeLog.scrub("Refresh token already expired for background refresh"),
                )
                return null
            }

            val accessExpires = record.accessExpiresAt
            // The stored access token is reused only if it is non-blank and expires more than 30
            // seconds from now. A token expiring in 20 seconds, or with no known expiry, leads to
            // a refresh.
            val hasFreshAccessToken =
                record.accessToken.trim().isNotEmpty() &&
                    accessExpires != null &&
                    accessExpires.isAfter(now.plusSeconds(30L))
            val accessToken =
                if (hasFreshAccessToken) {
                    record.accessToken
                } else {
                    if (record.refreshToken.isBlank()) {
                        Log.w(
                            "ObvoroSessionRefresh",
                            SafeLog.scrub("No access or refresh token available for background refresh"),
                        )
                        return null
                    }
                    // refreshSession returns the new access token after saving it, or null. On
                    // null the whole bundle refresh is abandoned.
                    refreshSession(service, normalizedUrl, record, bridge) ?: return null
                }

            // Every field comes from the stale bundle, so the server is asked for a bundle with
            // the same choices, which are checked again below.
            val requestBody = JSONObject()
                .put("server_id", staleRuntimeBundle.server.serverId)
                .put("protocol", staleRuntimeBundle.protocol)
                .put("routing_mode", staleRuntimeBundle.routing.mode)
                .put("allow_lan", staleRuntimeBundle.routing.allowLan)
                .put("kill_switch_requested", staleRuntimeBundle.policy.killSwitch)
                .put("client_platform", CLIENT_PLATFORM)
                .put("client_version", service.getAppVersion())

            // AmneziaWG bundles are refused before any network call is made.
            val bundleObject =
                if (staleRuntimeBundle.protocol == "amneziawg") {
                    Log.w(
                        "ObvoroSessionRefresh",
                        SafeLog.scrub(
                            "AWG background refresh rejected: native keypair lifecycle is not launch-ready",
                        ),
                    )
                    return null
                } else {
                    // Passing true allows up to three attempts on 5xx, 408, 425, 429 and network
                    // errors.
                    val payload =
                        service.postWithRetry(
                            normalizedUrl + "/client/vpn/session",
                            accessToken,
                            requestBody,
                            true,
                        ) ?: return null
                    // The response must hold the bundle under a "bundle" key whose value is an
                    // object. Any other shape is rejected.
                    payload.opt("bundle") as? JSONObject ?: run {
                        Log.w(
                            "ObvoroSessionRefresh",
                            SafeLog.scrub("Runtime bundle response missing bundle object"),
                        )
                        return null
                    }
                }

            // This unstripped text is what gets returned, or used as the merge base. The stripped
            // copy is only for validation.
            val freshBundle = bundleObject.toString()
            val freshBundleNoApp = stripAppRules(freshBundle)
            val freshRuntimeBundle =
                try {
                    ObvoroRuntimeBundle.parse(freshBundleNoApp)
                } catch (error: RuntimeBundleException) {
                    SafeLog.e("Fresh runtime bundle parse failed", error)
                    return null
                }

            // Each field the request asked for must come back unchanged. A single difference
            // discards the fresh bundle.
            if (freshRuntimeBundle.protocol != staleRuntimeBundle.protocol) {
                Log.w(
                    "ObvoroSessionRefresh",
                    SafeLog.scrub(
                        "Fresh runtime bundle protocol mismatch: requested=${staleRuntimeBundle.protocol}, " +
                            "fresh=${freshRuntimeBundle.protocol}",
                    ),
                )
                return null
            }
            if (freshRuntimeBundle.server.serverId != staleRuntimeBundle.server.serverId) {
                Log.w(
                    "ObvoroSessionRefresh",
                    SafeLog.scrub(
                        "Fresh runtime bundle server mismatch: requested=${staleRuntimeBundle.server.serverId}, " +
                            "fresh=${freshRuntimeBundle.server.serverId}",
                    ),
                )
                return null
            }
            if (freshRuntimeBundle.routing.mode != staleRuntimeBundle.routing.mode) {
                Log.w(
                    "ObvoroSessionRefresh",
                    SafeLog.scrub(
                        "Fresh runtime bundle routing mismatch: requested=${staleRuntimeBundle.routing.mode}, " +
                            "fresh=${freshRuntimeBundle.routing.mode}",
                    ),
                )
                return null
            }
            if (freshRuntimeBundle.routing.allowLan != staleRuntimeBundle.routing.allowLan) {
                Log.w("ObvoroSessionRefresh", SafeLog.scrub("Fresh runtime bundle allow_lan mismatch"))
                return null
            }
            if (freshRuntimeBundle.policy.killSwitch != staleRuntimeBundle.policy.killSwitch) {
                Log.w("ObvoroSessionRefresh", SafeLog.scrub("Fresh runtime bundle kill_switch mismatch"))
                return null
            }

            // When stale rules were kept, they replace any app_rules in the fresh bundle. This
            // only happens if the fresh bundle has a routing object. Otherwise, or if the merge
            // throws, the fresh bundle is returned without them.
            if (requestedAppRules != null) {
                try {
                    val merged = JSONObject(freshBundle)
                    // unwrapEnvelope returns the nested object held inside merged, not a copy.
                    // Putting app_rules into routing therefore changes merged, and
                    // merged.toString() includes them.
                    val routing = merged
                        .unwrapEnvelope()
                        .optJSONObject("routing")
                    if (routing != null) {
                        routing.put("app_rules", requestedAppRules)
                        return merged.toString()
                    }
                } catch (error: Exception) {
                    SafeLog.e(
                        "Could not merge Android app split rules",
                        error,
                    )
                }
            }

            return freshBundle
        }

        /**
         * Prefers the JSON record under session_record_v1. If that record is missing, lacks
         * required fields or fails to parse, it falls back to the legacy keys. Returns null when
         * neither yields a refresh token, session id and client device id.
         */
        private fun loadSessionRecord(storage: SecureStorage): SessionRecord? {
            val stored = StagingLock.readVaultValue(storage, "session_record_v1")
            if (stored != null) {
                // An explicit sign-out marker must not fall back to the legacy keys.
                if (stored == "{\"signedOut\":true}") return null
                val parsed = runCatching {
                    val json = JSONObject(stored)
                    val accessToken = json.optString("accessToken").trim()
                    val refreshToken = json.optString("refreshToken").trim()
                    val sessionId = json.optString("sessionId").trim()
                    val clientDeviceId = json.optString("clientDeviceId").trim()
                    // The access token and both expiries are optional here. A record holding only
                    // a refresh token, session id and device id is still accepted and forces a
                    // refresh.
                    if (refreshToken.isEmpty() || sessionId.isEmpty() || clientDeviceId.isEmpty()) {
                        null
                    } else {
                        val accessExpiresAt = json.optString("accessExpiresAt").trim()
                            .takeIf { it.isNotEmpty() }
                            ?.let { StagingLock.parseInstant(it) }
                        val refreshExpiresAt = json.optString("refreshExpiresAt").trim()
                            .takeIf { it.isNotEmpty() }
                            ?.let { StagingLock.parseInstant(it) }
                        SessionRecord(
                            accessToken,
                            refreshToken,
                            accessExpiresAt,
                            refreshExpiresAt,
                            sessionId,
                            clientDeviceId,
                            StagingLock.parseScopes(json),
                        )
                    }
                }.getOrNull()
                // A parsed null, from missing fields or a JSON error caught by runCatching, drops
                // through to the legacy keys below.
                if (parsed != null) return parsed
            }

            // Fall back to the legacy per-key storage layout.
            val accessToken = StagingLock.readVaultValue(storage, "nl_access_token").orEmpty()
            val refreshToken = StagingLock.readVaultValue(storage, "nl_refresh_token").orEmpty()
            val sessionId = StagingLock.readVaultValue(storage, "nl_session_id").orEmpty()
            val clientDeviceId = StagingLock.readVaultValue(storage, "nl_client_device_id").orEmpty()
            if (refreshToken.isBlank() || sessionId.isBlank() || clientDeviceId.isBlank()) {
                return null
            }
            // A missing expiry key leaves the field null. The caller then treats access as not
            // fresh and refresh as not known to have expired.
            val accessExpiresAt = StagingLock.readVaultValue(storage, "nl_access_expires_at")
                ?.let { StagingLock.parseInstant(it) }
            val refreshExpiresAt = StagingLock.readVaultValue(storage, "nl_refresh_expires_at")
                ?.let { StagingLock.parseInstant(it) }
            return SessionRecord(
                accessToken,
                refreshToken,
                accessExpiresAt,
                refreshExpiresAt,
                sessionId,
                clientDeviceId,
                null,
            )
        }

        /**
         * Exchanges the refresh token for new tokens, checks every field of the response, saves
         * the new session in both storage layouts and returns the new access token. It returns
         * null after logging on any rejected field or failed write.
         */
        @Suppress("ReturnCount", "LongMethod")
        private fun refreshSession(
            service: ObvoroSessionRefreshService,
            baseUrl: String,
            record: SessionRecord,
            bridge: StagingLock,
        ): String? {
            val requestBody = JSONObject()
            requestBody.put("refresh_token", record.refreshToken)
            val device = JSONObject()
            device.put("app_version", service.getAppVersion())
            device.put("os_version", Build.VERSION.RELEASE ?: "android")
            requestBody.put("device", device)

            // No bearer header and a single attempt. The refresh token is sent in the body, and a
            // server error is not retried.
            val response = service.postWithRetry(baseUrl + "/client/auth/refresh", null, requestBody, false)
                ?: return null
            // Taken after the response arrives, so both expiries are counted from when the tokens
            // were received.
            val issuedAt = Instant.now()
            val session = response.optJSONObject("session") ?: return null

            // expires_in must be an integral number of seconds.
            val expiresIn = (response.opt("expires_in") as? Number)?.let { number ->
                val whole = number.toLong()
                // A number with a fractional part is rejected. 3600 becomes 3600, but 3600.5
                // truncates to 3600, the two doubles differ, and the result is null.
                whole.takeIf { number.toDouble() == whole.toDouble() }
            }
            // Accepted lifetimes are 1 to 86400 seconds, one day at most. A 0, a negative value or
            // 90000 is rejected.
            if (expiresIn == null || expiresIn <= 0L || expiresIn > 86400L) {
                Log.w(
                    "ObvoroSessionRefresh",
                    SafeLog.scrub("Refresh response expires_in is missing or outside the accepted range"),
                )
                return null
            }

            // Each value must be a string with no whitespace or control characters and within its
            // length limit, as enforced by readSafeString.
            val newAccessToken = readSafeString(response, "access_token", 8192)
            val newRefreshToken = readSafeString(response, "refresh_token", 8192)
            val clientDeviceId = readSafeString(session, "client_device_id", 128)
            val sessionId = readSafeString(session, "session_id", 128)
            if (newAccessToken == null || newRefreshToken == null || clientDeviceId == null || sessionId == null) {
                Log.w(
                    "ObvoroSessionRefresh",
                    SafeLog.scrub("Refresh response missing or unsafe required session fields"),
                )
                return null
            }

            // Absent and JSON-null both mean "not given". A value that is present but not a safe
            // string, or not an ISO-8601 instant, rejects the whole response.
            val hasRefreshExpiry = response.has("refresh_expires_at") && !response.isNull("refresh_expires_at")
            val rawRefreshExpiry =
                if (hasRefreshExpiry) readSafeString(response, "refresh_expires_at", 64) else null
            if (rawRefreshExpiry == null && hasRefreshExpiry) {
                Log.w(
                    "ObvoroSessionRefresh",
                    SafeLog.scrub("Refresh response refresh_expires_at is malformed"),
                )
                return null
            }
            val parsedRefreshExpiry =
                if (rawRefreshExpiry != null) {
                    runCatching { Instant.parse(rawRefreshExpiry) }.getOrNull() ?: run {
                        Log.w(
                            "ObvoroSessionRefresh",
                            SafeLog.scrub("Refresh response refresh_expires_at is malformed"),
                        )
                        return null
                    }
                } else {
                    null
                }
            // Fallback order: the server's value, then the record's existing refresh expiry, then
            // 2592000 seconds (30 days) after issuedAt.
            val refreshExpiresAt =
                parsedRefreshExpiry ?: record.refreshExpiresAt ?: issuedAt.plusSeconds(2592000L)
            if (!refreshExpiresAt.isAfter(issuedAt)) {
                Log.w(
                    "ObvoroSessionRefresh",
                    SafeLog.scrub("Refresh response refresh_expires_at is already expired"),
                )
                return null
            }
            // The 3888000-second (45-day) ceiling is checked only when the server sent an expiry.
            // The fallback values are not capped here.
            if (rawRefreshExpiry != null && refreshExpiresAt.isAfter(issuedAt.plusSeconds(3888000L))) {
                Log.w(
                    "ObvoroSessionRefresh",
                    SafeLog.scrub("Refresh response refresh_expires_at exceeds maximum TTL"),
                )
                return null
            }

            val refreshed = SessionRecord(
                newAccessToken,
                newRefreshToken,
                issuedAt.plusSeconds(expiresIn),
                refreshExpiresAt,
                sessionId,
                clientDeviceId,
                record.scopes,
            )

            // Storage is opened again for writing instead of reusing the handle from the read in
            // refreshRuntimeBundle.
            val storage = bridge.openSecureStorage()
            if (storage == null) {
                Log.w(
                    "ObvoroSessionRefresh",
                    SafeLog.scrub("Could not persist refreshed session for background refresh"),
                )
                return null
            }

            val accessExpiresAt = refreshed.accessExpiresAt
            val refreshExpiry = refreshed.refreshExpiresAt
            if (accessExpiresAt != null && refreshExpiry != null) {
                // Scopes come from the old record, or failing that from whatever v1 record is
                // already stored. This keeps a legacy-loaded record from erasing saved scopes.
                val scopes = refreshed.scopes
                    ?: StagingLock.readVaultValue(storage, "session_record_v1")?.let { stored ->
                        runCatching { StagingLock.parseScopes(JSONObject(stored)) }.getOrNull()
                    }
                val recordJson = JSONObject()
                if (scopes != null) {
                    recordJson.put("scopes", JSONArray(scopes))
                }
                recordJson.put("accessToken", refreshed.accessToken)
                recordJson.put("refreshToken", refreshed.refreshToken)
                recordJson.put("accessExpiresAt", accessExpiresAt.toString())
                recordJson.put("refreshExpiresAt", refreshExpiry.toString())
                recordJson.put("sessionId", refreshed.sessionId)
                recordJson.put("clientDeviceId", refreshed.clientDeviceId)
                // The JSON record is written first. If this write fails, the legacy keys are not
                // touched.
                if (!StagingLock.writeVaultValue(storage, "session_record_v1", recordJson.toString())) {
                    Log.w(
                        "ObvoroSessionRefresh",
                        SafeLog.scrub("Could not persist refreshed session for background refresh"),
                    )
                    return null
                }
            }

            // The legacy per-key copies are kept in step with the JSON record. Each write must
            // succeed, and the first failure returns null.
            val legacyValues = listOf(
                "nl_refresh_token" to refreshed.refreshToken,
                "nl_refresh_expires_at" to (refreshExpiry?.toString() ?: ""),
                "nl_session_id" to refreshed.sessionId,
                "nl_client_device_id" to refreshed.clientDeviceId,
                "nl_access_expires_at" to (accessExpiresAt?.toString() ?: ""),
                "nl_access_token" to refreshed.accessToken,
            )
            for ((key, value) in legacyValues) {
                if (!StagingLock.writeVaultValue(storage, key, value)) {
                    Log.w(
                        "ObvoroSessionRefresh",
                        SafeLog.scrub("Could not persist refreshed session for background refresh"),
                    )
                    return null
                }
            }
            return refreshed.accessToken
        }

        /**
         * Rebuilds a cleaned copy of the bundle's routing.app_rules, or returns null when the
         * rules are absent, invalid or have no usable packages. For example, packages
         * ["Com.Foo.App", "com.foo.app", "obvoro"] keep only "Com.Foo.App": the second is a
         * case-insensitive duplicate and the third fails the package pattern.
         */
        private fun preserveAppRules(service: ObvoroSessionRefreshService, bundle: String): JSONObject? =
            try {
                JSONObject(bundle)
                    .unwrapEnvelope()
                    .optJSONObject("routing")
                    ?.optJSONObject("app_rules")
                    ?.let { source ->
                        val mode =
                            source.opt("mode") as? String
                                ?: return@let null
                        // The control-character check runs before trimming, so a mode such as
                        // "\texclude_only" is rejected rather than trimmed.
                        if (mode.containsControlCharacter()) return@let null
                        val normalizedMode = mode.trim().lowercase(Locale.US)
                        if (normalizedMode != "exclude_only" &&
                            normalizedMode != "include_only"
                        ) {
                            return@let null
                        }
                        val sourcePackages =
                            source.optJSONArray("packages")
                                ?: return@let null
                        val localPackages =
                            (OWN_PACKAGES + service.packageName)
                                .map { it.lowercase(Locale.US) }
                                .toSet()
                        val packages = LinkedHashSet<String>()
                        val packageArray = JSONArray()
                        // Entries that are not strings, hold control characters, fail the pattern
                        // or name the client's own packages are skipped, not treated as errors.
                        for (index in 0 until sourcePackages.length()) {
                            val raw =
                                sourcePackages.opt(index) as? String
                                    ?: continue
                            if (raw.containsControlCharacter()) continue
                            val packageName = raw.trim()
                            if (packageName.isEmpty() ||
                                !PACKAGE_NAME_PATTERN.matches(packageName)
                            ) {
                                continue
                            }
                            val lower = packageName.lowercase(Locale.US)
                            if (lower in localPackages) continue
                            // Duplicates are detected in lower case, but the first spelling seen
                            // is the one stored.
                            if (packages.add(lower)) {
                                packageArray.put(packageName)
                            }
                            // The loop stops after 128 distinct packages, and the rest of the
                            // array is ignored.
                            if (packages.size >= 128) break
                        }
                        if (packageArray.length() == 0) {
                            null
                        } else {
                            // An invalid or missing rule_source is replaced with
                            // "client_background_refresh" instead of dropping the rules.
                            val rawSource = (source.opt("rule_source") as? String)?.trim().orEmpty()
                            val ruleSource =
                                rawSource
                                    .takeIf {
                                        it.isNotEmpty() &&
                                            it.length <= 64 &&
                                            !(source.opt("rule_source") as? String)
                                                .orEmpty()
                                                .containsControlCharacter() &&
                                            RULE_SOURCE_PATTERN.matches(it)
                                    }
                                    ?: "client_background_refresh"
                            JSONObject().apply {
                                put("mode", normalizedMode)
                                put("packages", packageArray)
                                put("platform_support_level", "android_vpn_service")
                                put("rule_source", ruleSource)
                            }
                        }
                    }
            } catch (error: Exception) {
                // Bad JSON or an envelope or schema error from unwrapEnvelope ends up here, and
                // the result is null, the same as having no app rules.
                SafeLog.e(
                    "Could not preserve Android app split rules",
                    error,
                )
                null
            }

        @JvmStatic
        fun String.containsControlCharacter(): Boolean {
            // Flags U+0000 to U+001F and U+007F. Tab, newline and carriage return count, so
            // callers reject multi-line or tab-padded values.
            for (index in 0 until length) {
                val char = this[index]
                if (char <= '\u001f' || char == '\u007f') {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun readSchema(source: JSONObject): String? {
            if (!source.has("schema") || source.isNull("schema")) {
                return null
            }
            val raw = source.opt("schema") as? String
                ?: throw IllegalArgumentException("schema must be a string")
            if (raw.containsControlCharacter()) {
                throw IllegalArgumentException("schema must be a safe single-line string")
            }
            val schema = raw.trim()
            if (schema.isEmpty()) {
                throw IllegalArgumentException("schema must not be empty")
            }
            return schema
        }

        @JvmStatic
        fun readStreamToString(stream: InputStream?): String? {
            if (stream == null) {
                return null
            }
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            var total = 0
            stream.use { input ->
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    total += read
                    // The limit is checked after each chunk. A body of 1,048,577 bytes throws even
                    // though most of it was already read.
                    if (total > MAX_RESPONSE_BYTES) {
                        throw IOException("HTTP response body exceeded $MAX_RESPONSE_BYTES bytes")
                    }
                    output.write(buffer, 0, read)
                }
            }
            return output.toString(StandardCharsets.UTF_8.name())
        }

        // Keeps only scheme, host and path so query secrets never reach the logs.
        @JvmStatic
        fun sanitizeUrl(value: String): String =
            runCatching {
                val url = URL(value)
                url.protocol.lowercase(Locale.US) + "://" + url.host + url.path
            }.getOrElse { "<invalid-url>" }

        @JvmStatic
        fun readSafeString(source: JSONObject, key: String, maxLength: Int): String? {
            // Non-string values, including numbers and JSON null, return null.
            val raw = source.opt(key) as? String ?: return null
            if (raw.containsControlCharacter()) return null
            val trimmed = raw.trim()
            // Leading or trailing whitespace makes the value invalid rather than being trimmed
            // away. " abc" and "ab c" both return null.
            if (raw != trimmed) return null
            if (trimmed.any { it.isWhitespace() }) return null
            return trimmed.takeIf { it.isNotEmpty() && it.length <= maxLength }
        }

        @JvmStatic
        fun JSONObject.unwrapEnvelope(): JSONObject {
            val hasPayload = has("payload")
            val hasBundle = has("bundle")
            if (hasPayload && hasBundle) {
                throw IllegalArgumentException("Runtime envelope must not contain both payload and bundle")
            }
            val inner = when {
                hasPayload -> {
                    if (isNull("payload")) {
                        throw IllegalArgumentException("Runtime envelope payload must be an object")
                    }
                    opt("payload") as? JSONObject
                        ?: throw IllegalArgumentException("Runtime envelope payload must be an object")
                }
                hasBundle -> {
                    if (isNull("bundle")) {
                        throw IllegalArgumentException("Runtime envelope bundle must be an object")
                    }
                    opt("bundle") as? JSONObject
                        ?: throw IllegalArgumentException("Runtime envelope bundle must be an object")
                }
                else -> this
            }
            // readSchema can itself throw, for example when schema is a number, before the two
            // schemas are compared.
            val outerSchema = readSchema(this)
            val innerSchema = readSchema(inner)
            if (outerSchema != null && innerSchema != null && outerSchema != innerSchema) {
                throw IllegalArgumentException("Runtime envelope schema conflicts with bundle schema")
            }
            // The inner schema wins, and a differing outer schema is an error. One of them must be
            // present and equal obvoro.runtime.v1.
            val schema = innerSchema ?: outerSchema
                ?: throw IllegalArgumentException("Runtime bundle schema is required")
            if (schema == "obvoro.runtime.v1") {
                return inner
            }
            throw IllegalArgumentException("Unsupported runtime bundle schema: $schema")
        }

        @JvmStatic
        fun backoffSleep(attempt: Int) {
            try {
                // The delay doubles per attempt: attempt 1 waits 400 ms, attempt 2 waits 800 ms
                // and attempt 3 waits 1600 ms. coerceAtLeast keeps attempt 0 or below at 400 ms.
                Thread.sleep(400L * (1L shl (attempt - 1).coerceAtLeast(0)))
            } catch (error: Throwable) {
                // Any exception cuts the wait short and sets the thread's interrupt flag again, so
                // the retry loop carries on at once.
                Thread.currentThread().interrupt()
            }
        }

        // The strict bundle parser does not know app_rules, so they are removed before parsing.
        @JvmStatic
        fun stripAppRules(bundle: String): String =
            try {
                // Removing app_rules from the nested routing object changes root through that
                // shared reference, so re-serializing root produces the stripped text.
                val root = JSONObject(bundle)
                val routing = root.unwrapEnvelope().optJSONObject("routing")
                if (routing == null || !routing.has("app_rules")) {
                    bundle
                } else {
                    routing.remove("app_rules")
                    root.toString()
                }
            } catch (error: Exception) {
                SafeLog.e("Could not strip Android app split rules before strict parse", error)
                // On any parse or envelope error the input is returned unchanged, and the strict
                // parser then reports the problem itself.
                bundle
            }
    }
}
