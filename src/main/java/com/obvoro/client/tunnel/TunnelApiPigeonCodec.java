/*
 * Extends Flutter's StandardMessageCodec with six tunnel types so they can cross the platform
 * channel. Each value is written as a tag byte from 129 to 134 followed by its payload: an enum's
 * ordinal as a Long, or the object's toList() list, which readValueOfType turns back with that
 * type's fromList. Other tags and values go to the standard codec.
 */
package com.obvoro.client.tunnel;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

import io.flutter.plugin.common.StandardMessageCodec;

public class TunnelApiPigeonCodec extends StandardMessageCodec {
    @Override // unnamed.StandardMessageCodec
    public Object readValueOfType(byte type, ByteBuffer buffer) {
        // Tags arrive as signed bytes, so the 129 to 134 written below read back as -127 to -122
        // (129 - 256 = -127).
        if (type == -127) {
            Long l = (Long) readValue(buffer);
            if (l != null) {
                // The ordinal indexes TunnelPhase.values(), so both sides must keep the same
                // constant order; a null payload decodes to null.
                return TunnelPhase.values()[(int) l.longValue()];
            }
            return null;
        }
        if (type == -126) {
            Object value = readValue(buffer);
            // A payload that is null or not a list decodes to null instead of a half-built object.
            List list = value instanceof List ? (List) value : null;
            if (list != null) {
                return TunnelPermissionState.Companion.fromList(list);
            }
            return null;
        }
        if (type == -125) {
            Object value2 = readValue(buffer);
            List list2 = value2 instanceof List ? (List) value2 : null;
            if (list2 != null) {
                return TunnelSnapshot.Companion.fromList(list2);
            }
            return null;
        }
        if (type == -124) {
            Object value3 = readValue(buffer);
            List list3 = value3 instanceof List ? (List) value3 : null;
            if (list3 != null) {
                return TunnelInstallStatus.Companion.fromList(list3);
            }
            return null;
        }
        if (type == -123) {
            Object value4 = readValue(buffer);
            List list4 = value4 instanceof List ? (List) value4 : null;
            if (list4 != null) {
                return AppleNetworkExtensionRepairResult.Companion.fromList(list4);
            }
            return null;
        }
        // Any tag outside -127 to -122 is left to the standard codec.
        if (type != -122) {
            return super.readValueOfType(type, buffer);
        }
        Object value5 = readValue(buffer);
        List list5 = value5 instanceof List ? (List) value5 : null;
        if (list5 != null) {
            return LaunchableAppInfo.Companion.fromList(list5);
        }
        return null;
    }

    @Override // unnamed.StandardMessageCodec
    public void writeValue(ByteArrayOutputStream stream, Object value) {
        if (value instanceof TunnelPhase) {
            stream.write(129);
            // Writes the ordinal, which readValueOfType turns back into a constant under tag -127.
            writeValue(stream, Long.valueOf(((TunnelPhase) value).ordinal()));
            return;
        }
        if (value instanceof TunnelPermissionState) {
            stream.write(130);
            writeValue(stream, ((TunnelPermissionState) value).toList());
            return;
        }
        if (value instanceof TunnelSnapshot) {
            stream.write(131);
            writeValue(stream, ((TunnelSnapshot) value).toList());
        } else if (value instanceof TunnelInstallStatus) {
            stream.write(132);
            writeValue(stream, ((TunnelInstallStatus) value).toList());
        } else if (value instanceof AppleNetworkExtensionRepairResult) {
            stream.write(133);
            writeValue(stream, ((AppleNetworkExtensionRepairResult) value).toList());
        } else if (value instanceof LaunchableAppInfo) {
            stream.write(134);
            writeValue(stream, ((LaunchableAppInfo) value).toList());
        } else {
            super.writeValue(stream, value);
        }
    }
}
