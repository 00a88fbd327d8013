package com.obvoro.client.tunnel.permissions;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import io.flutter.plugin.common.StandardMessageCodec;

public class WifiIdentityPermissionApiPigeonCodec extends StandardMessageCodec {
    @Override
    public Object readValueOfType(byte type, ByteBuffer buffer) {
        // Type 129 (signed -127) carries a WifiIdentityPermissionResult as its raw value
        if (type == -127) {
            Long l = (Long) readValue(buffer);
            if (l != null) {
                // Raw values with no matching constant decode to null rather than failing.
                return WifiIdentityPermissionResult.Companion.ofRaw((int) l.longValue());
            }
            return null;
        }
        return super.readValueOfType(type, buffer);
    }

    @Override
    public void writeValue(ByteArrayOutputStream stream, Object object) {
        if (object instanceof WifiIdentityPermissionResult) {
            // Tag 129 must match the -127 check on read; the enum follows as its raw value, a Long, as read.
            stream.write(129);
            writeValue(stream, Long.valueOf(((WifiIdentityPermissionResult) object).getRaw()));
        } else {
            super.writeValue(stream, object);
        }
    }
}
