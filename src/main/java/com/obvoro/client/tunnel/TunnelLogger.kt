/*
 * Sends each redacted line to android.util.Log and, once attachFileSink has succeeded, also
 * appends it to a size-capped file. All three level methods redact the message first, write it to
 * logcat, and then call appendToFile. appendToFile rotates the file and appends under a single
 * lock. Logging failures are swallowed on both paths.
 */
package com.obvoro.client.tunnel

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Redacted tunnel logs written through android.util.Log.
 *
 * An optional file sink ([attachFileSink]) additionally persists logs to app-scoped external files.
 * Once the file exceeds 2 MiB it is rolled over to a `.1` backup.
 */
object TunnelLogger {
    /**
     * Written by attachFileSink and read without the lock by appendToFile, so a new sink becomes
     * visible across threads.
     */
    @Volatile
    private var fileSink: File? = null
    /**
     * Serializes rotation and append so that two threads cannot rename the file and write to it at
     * the same time.
     */
    private val fileLock = Any()
    /**
     * 2 × 1024 × 1024 = 2,097,152 bytes.
     */
    private const val MAX_FILE_BYTES = 2L * 1024 * 1024

    /**
     * Optional: mirror all log lines to a rotating file under the app's external files `logs` directory.
     */
    fun attachFileSink(context: Context, fileName: String = "nl_tunnel.log") {
        try {
            // If no external files directory is available, no sink is attached and logging stays
            // logcat-only.
            val base = context.getExternalFilesDir("logs") ?: return
            if (!base.exists()) base.mkdirs()
            fileSink = File(base, fileName)
            // Routing through i writes the marker to logcat and to the newly attached file.
            i("TunnelLogger", "--- tunnel file log opened ---")
        } catch (_: Throwable) {
            /* best-effort only */
        }
    }

    private fun appendToFile(level: String, tag: String, raw: String) {
        val out = fileSink ?: return
        try {
            synchronized(fileLock) {
                // The size is checked before appending, so the file can exceed the cap by one
                // line. Rotation deletes any old ".1" file, renames the current one, and the next
                // append creates a fresh file.
                if (out.length() > MAX_FILE_BYTES) {
                    val rolled = File(out.parentFile, out.name + ".1")
                    rolled.delete()
                    out.renameTo(rolled)
                }
                val line = buildString {
                    // The timestamp has no year, and the formatter is created on each call.
                    append(SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(Date()))
                    append(' ')
                    append(level)
                    append('/')
                    append(tag)
                    append(": ")
                    append(raw)
                    append('\n')
                }
                out.appendText(line, Charsets.UTF_8)
            }
        } catch (_: Throwable) {
            /* never crash from logging */
        }
    }

    fun d(tag: String, message: String) {
        // Redaction happens once, before either sink, so the file never holds the raw text.
        val redacted = message.redactSensitiveText()
        try {
            Log.d(tag, redacted)
        } catch (_: Throwable) {}
        appendToFile("D", tag, redacted)
    }

    fun i(tag: String, message: String) {
        val redacted = message.redactSensitiveText()
        try {
            Log.i(tag, redacted)
        } catch (_: Throwable) {}
        appendToFile("I", tag, redacted)
    }

    fun w(tag: String, message: String, throwable: Throwable? = null) {
        val base = message.redactSensitiveText()
        // The throwable suffix is added after redaction and comes from
        // TunnelPolicySupportKt.safeThrowableLogSuffix.
        val redacted = if (throwable == null) {
            base
        } else {
            "$base (${TunnelPolicySupportKt.safeThrowableLogSuffix(throwable)})"
        }
        try {
            Log.w(tag, redacted)
        } catch (_: Throwable) {}
        appendToFile("W", tag, redacted)
    }
}
