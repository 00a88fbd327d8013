/*
 * Robolectric shadows for tests that parse real APKs. One replaces Android's memory-mapped APK
 * data source with positional file reads; the other is a bare shadow of SigningInfo. Robolectric
 * calls __constructor__ in place of the real constructor, then routes size and digest calls here.
 */
package com.obvoro.client.tunnel

import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The host's part of APK signature checks: Android reads an APK's signed sections by memory-mapping
 * them into a DirectByteBuffer, which the JVM doesn't let framework code make. This reads the same
 * bytes with a positional read instead, so getPackageArchiveInfo can verify v2/v3 signatures.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ApkDataSourceShadow {
    private lateinit var fd: FileDescriptor
    private var filePosition = 0L
    private var size = 0L

    @Implementation
    fun __constructor__(fd: FileDescriptor, filePosition: Long, size: Long) {
        this.fd = fd
        this.filePosition = filePosition
        this.size = size
    }

    @Implementation
    fun size(): Long = size

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val buffer = ByteBuffer.allocate(size)
        val channel = FileInputStream(fd).channel
        // Positional reads at filePosition + offset + bytes read so far leave the descriptor's
        // shared position alone. A -1 at end of file stops the loop and leaves the buffer short.
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, filePosition + offset + buffer.position()) < 0) break
        }
        // flip sets the limit to the bytes actually read, so consume sees only those.
        buffer.flip()
        // DataDigester is resolved through the digester's own class loader because it is
        // framework-internal, and consume is made accessible before it is invoked.
        val consume = Class.forName("android.util.apk.DataDigester", false, digester.javaClass.classLoader)
            .getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }
        consume.invoke(digester, buffer)
    }
}

/**
 * Robolectric's own SigningInfo keeps signatures only a test sets; this lets the framework's
 * SigningInfo answer from the signing details parsed out of the APK, as Android does.
 */
@Implements(android.content.pm.SigningInfo::class)
class ParsedSigningInfoShadow
