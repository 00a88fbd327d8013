package com.obvoro.client.tunnel;

import kotlin.collections.CollectionsKt;
import kotlin.collections.ArrayDeque;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.List;


/**
 * Diagnostics lines bounded by both a line count and a UTF-8 byte budget, evicting the oldest
 * first. All access synchronizes on this.
 */
public final class DiagnosticsRingBuffer {

    private final int maxLines;

    private final int maxBytes;

    private final ArrayDeque lines;

    private int sizeBytes;

    private int omittedLineCount;

    private int truncatedLineCount;

    /**
     * Uses 200 lines and 65536 bytes for the limits flagged in the defaults mask.
     */
    public DiagnosticsRingBuffer(
        final int maxLines,
        final int maxBytes,
        final int defaultsMask,
        final DefaultConstructorMarker marker
    ) {
        // Bit 1 selects 200 lines and bit 2 selects 65536 bytes. Mask 3 uses both defaults.
        this((defaultsMask & 1) != 0 ? 200 : maxLines, (defaultsMask & 2) != 0 ? 65536 : maxBytes);
    }

    /**
     * Creates a ring buffer with bounded line and byte limits.
     *
     * @param maxLines Maximum number of sanitized lines retained.
     * @param maxBytes Maximum UTF-8 byte budget for retained lines.
     */
    public DiagnosticsRingBuffer(
        final int maxLines,
        final int maxBytes
    ) {
        this.maxLines = maxLines;
        this.maxBytes = maxBytes;
        this.lines = new ArrayDeque();
    }

    public DiagnosticsRingBuffer() {
        // Mask 3 replaces both zero arguments with the defaults.
        this(0, 0, 3, null);
    }

    /**
     * Adds one raw diagnostic line after sanitizing it and evicting older lines if
     * necessary.
     *
     * @param line Raw diagnostic line before sanitization.
     * @return Sanitized line that was retained, or `null` when the sanitized line is empty.
     */
    public String add(final String line) {
        synchronized (this) {
            final SanitizedLogLine boundedLine = HostDiagnosticsKt.sanitizeLogLineForBuffer(line);
            final String value = boundedLine.getLine();

            // A line that sanitizes to empty is dropped and not counted anywhere.
            if (value.length() == 0) {
                return null;
            }

            if (boundedLine.getTruncated()) {
                truncatedLineCount++;
            }

            lines.addLast(value);
            sizeBytes += HostDiagnosticsKt.utf8Size(value);

            // Evicts until both limits hold. For example, with 200 lines stored, the 201st evicts
            // the oldest. A line larger than maxBytes evicts itself as well but is still returned.
            while (lines.size() > maxLines || sizeBytes > maxBytes) {
                final String evicted = (String) lines.removeFirst();
                sizeBytes -= HostDiagnosticsKt.utf8Size(evicted);
                // Counts every evicted line and is never reset.
                omittedLineCount++;
            }
            return value;
        }
    }

    /**
     * Returns a copy of the currently retained sanitized lines in chronological
     * order.
     *
     * @return Copied list of retained diagnostic lines.
     */
    public synchronized List<String> snapshot() {
        return CollectionsKt.toList(lines);
    }

    /**
     * Returns a metadata-preserving snapshot of the current ring-buffer contents.
     *
     * @return Structured log snapshot including counters and byte budget.
     */
    public synchronized DiagnosticsLogSnapshot snapshotWithMetadata() {
        return new DiagnosticsLogSnapshot(
            CollectionsKt.toList(lines),
            omittedLineCount,
            truncatedLineCount,
            maxBytes
        );
    }
}
