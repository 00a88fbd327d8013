/*
 * Drives the updater end to end through a test host: staging a download against a local update
 * server, verifying it, installing it and recording the installer's status broadcasts. Each
 * request goes through host.updater, and the state updates arrive as "updater.onUpdateState"
 * messages that the host collects. Async work advances only when host.settle is called, so every
 * wait below polls settle until a terminal phase or a reply shows up. The app is marked debuggable
 * from the start, because the local server URL is refused otherwise.
 */
package com.obvoro.client.tunnel

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import com.obvoro.client.updater.ApkInstallStatusReceiver
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.PackageInstallHelper
import unnamed.UpdateController
import updateserver.UpdateServer

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val host = DartHost().also { it.app.applicationInfo.flags = it.app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE }
    // The update the build links from the app's own manifest, with versionCode 2.
    private val apk = File("target/android/obvoro-update.apk")
    /**
     * Hex SHA-256 of the served APK, lower-case and two digits per byte, as the stage and install
     * requests expect.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
    private val server = UpdateServer(apk.toPath())
    /**
     * The staging directory under the app cache, where partial and finished downloads are looked
     * for.
     */
    private val updates = File(host.app.cacheDir, "updates")

    @After
    fun tearDown() {
        server.close()
        host.close()
    }

    /**
     * Sends a stageUpdate request for version 2.0.0 with versionCode 2; each argument can be
     * overridden to test one check at a time.
     */
    private fun stage(url: String = server.urlFor("obvoro.apk"), digest: String = sha, cert: String? = null) =
        host.updater("stageUpdate", mapOf("downloadUrl" to url, "sha256" to digest, "version" to "2.0.0", "versionCode" to 2L, "signingCertSha256" to cert))

    /**
     * Every updater state received so far, oldest first.
     */
    private fun states() = host.received.filter { it.first == "updater.onUpdateState" }.map { it.second as Map<*, *> }

    /**
     * Settles up to 100 rounds and returns the first terminal state it sees: failed, ready to
     * install or waiting for permission.
     */
    private fun awaitOutcome(): Map<*, *> {
        repeat(100) {
            host.settle()
            states().lastOrNull()?.takeIf { it["phase"] in setOf("failed", "ready_to_install", "permission_required") }?.let { return it }
        }
        error("no outcome")
    }

    // Download resumes a partial file with Range, the digest matches, and the archive, package,
    // versionCode and signer checks pass, so the update is ready to install.
    @Test
    fun stagedUpdateDownloadsWithResumeAndVerifies() {
        updates.mkdirs()
        // A part file holding the first 1000 bytes makes the download continue from byte 1000.
        File(updates, "obvoro-2.0.0.apk.part").writeBytes(apk.readBytes().copyOf(1000))
        stage()
        val outcome = awaitOutcome()
        // The server saw an open-ended range starting at the bytes already on disk.
        assertEquals("bytes=1000-", server.lastRange)
        // The first state already counts the resumed bytes.
        assertEquals(1000L, states().first()["downloadedBytes"])
        assertTrue(states().any { it["phase"] == "verifying" && it["progressPercent"] == 100 })
        assertEquals("ready_to_install", outcome["phase"])
        assertEquals(File(updates, "obvoro-2.0.0.apk").absolutePath, outcome["apkPath"])
        // The snapshot query returns the same map as the last pushed state.
        assertEquals(outcome, host.updater("getSnapshot"))
    }

    // A signer other than the one the update manifest names is refused.
    @Test
    fun signerOtherThanTheManifestsIsRefused() {
        // Sixty-four zeros is a well-formed digest that cannot match the APK's signer.
        stage(cert = "0".repeat(64))
        assertEquals("manifest_signing_certificate_mismatch", awaitOutcome()["errorCode"])
    }

    @Test
    fun requestChecksAndInFlightRequests() {
        // Each bad argument is refused at once with an error string, before any download starts.
        assertEquals("error:invalid_download_url", stage(url = "ftp://127.0.0.1/obvoro.apk"))
        assertEquals("error:invalid_sha256", stage(digest = "abc123"))
        assertEquals("error:invalid_signing_cert_sha256", stage(cert = "abc"))
        // With the debuggable flag cleared, the same local server URL that passed before is
        // refused; the flag is restored straight after.
        host.app.applicationInfo.flags = host.app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        assertEquals("error:invalid_download_url", stage())
        host.app.applicationInfo.flags = host.app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // While one stage is in flight, the same request joins it and a different one is refused.
        stage()
        // While a stage is in flight, a request with another digest targets a different update and
        // is refused.
        assertEquals("error:update_target_in_flight", stage(digest = "0".repeat(64)))
        // An identical request joins the running one and gets a map back instead of an error.
        assertTrue(stage() is Map<*, *>)
        awaitOutcome()
    }

    @Test
    fun installEnvironmentDigestAndSettings() {
        // Installing before any APK is staged fails at once.
        assertEquals("error:staged_apk_missing", host.updater("installStagedUpdate", mapOf("sha256" to sha, "version" to "2.0.0")))
        updates.mkdirs()
        apk.copyTo(File(updates, "obvoro-2.0.0.apk"))
        // The staged file is copied in by hand, so install runs without a download.
        host.updater("installStagedUpdate", mapOf("sha256" to sha, "version" to "2.0.0", "versionCode" to 2L))
        // Without install permission the request waits for the user; with it a session is committed.
        assertEquals("permission_required", awaitOutcome()["phase"])
        shadowOf(host.app.packageManager).setCanRequestPackageInstalls(true)
        host.updater("installStagedUpdate", mapOf("sha256" to sha, "version" to "2.0.0", "versionCode" to 2L))
        // Settles until the phase turns to installing, for at most 50 rounds.
        repeat(50) { if (states().last()["phase"] != "installing") host.settle() }
        assertEquals("installing", states().last()["phase"])
        // One installer session exists, so the commit reached the package installer.
        assertEquals(1, host.app.packageManager.packageInstaller.allSessions.size)
        val environment = host.updater("getUpdateEnvironment") as Map<*, *>
        assertEquals(File(updates, "obvoro-2.0.0.apk").absolutePath, environment["stagedApkPath"])
        // The running test app reports versionCode 1, one below the staged update's 2.
        assertEquals(1L, environment["installedVersionCode"])
        // The first call starts hashing in the background; settling lets it finish before the
        // reply is read.
        host.updater("computeFileSha256", mapOf("path" to File(updates, "obvoro-2.0.0.apk").absolutePath))
        host.settle()
        assertEquals(sha, host.updater("computeFileSha256", mapOf("path" to File(updates, "obvoro-2.0.0.apk").absolutePath)).let { awaitReply(it) })
        assertEquals(true, host.updater("openUnknownSourcesSettings"))
    }

    /**
     * Returns the reply when it is not the "(no reply)" placeholder; otherwise settles and rereads
     * the host's last reply, for up to 50 rounds.
     */
    private fun awaitReply(first: Any?): Any? {
        var reply = first
        repeat(50) {
            if (reply != "(no reply)") return reply
            host.settle()
            reply = host.lastUpdaterReply
        }
        return reply
    }

    // The installer's status broadcast is recorded on the updater's state.
    @Test
    fun installStatusOutcomes() {
        // Delivers an installer status intent straight to the receiver and returns the
        // controller's state afterwards.
        fun status(code: Int, message: String? = null): Map<*, *> {
            ApkInstallStatusReceiver().onReceive(host.app, Intent("com.obvoro.client.action.APK_INSTALL_STATUS")
                .putExtra(PackageInstaller.EXTRA_STATUS, code).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message))
            return UpdateController.instance.state
        }
        assertEquals("succeeded", status(PackageInstaller.STATUS_SUCCESS)["phase"])
        assertEquals("install_aborted", status(PackageInstaller.STATUS_FAILURE_ABORTED)["errorCode"])
        // After an aborted install the phase goes back to ready to install, so the staged APK can
        // be offered again.
        assertEquals("ready_to_install", UpdateController.instance.state["phase"])
        // An unmapped failure code is reported as package_installer_status_ followed by the
        // numeric status, 1 here, and its message is kept.
        assertEquals("package_installer_status_1", status(PackageInstaller.STATUS_FAILURE, "no space")["errorCode"])
        assertEquals("no space", UpdateController.instance.state["errorMessage"])
        // Delivered to the app's activity, the status is recorded too.
        PackageInstallHelper.handleInstallStatus(host.activity.get(), Intent("com.obvoro.client.action.APK_INSTALL_STATUS")
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertEquals("succeeded", UpdateController.instance.state["phase"])
    }
}
