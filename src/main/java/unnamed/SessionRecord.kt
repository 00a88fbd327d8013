package unnamed

import java.time.Instant

/** The signed-in session as secure storage keeps it. */
data class SessionRecord(
    val accessToken: String,
    val refreshToken: String,
    val accessExpiresAt: Instant?,
    val refreshExpiresAt: Instant?,
    val sessionId: String,
    val clientDeviceId: String,
    val scopes: List<*>?,
)
