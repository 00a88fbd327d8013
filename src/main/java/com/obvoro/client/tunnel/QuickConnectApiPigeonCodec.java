/*
 * Reads and writes values exactly as StandardMessageCodec does; the getClass calls only make a
 * null buffer or stream fail with NullPointerException first.
 */
package com.obvoro.client.tunnel;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import io.flutter.plugin.common.StandardMessageCodec;

public class QuickConnectApiPigeonCodec extends StandardMessageCodec {
    @Override
    public Object readValueOfType(byte type, ByteBuffer buffer) {
        buffer.getClass();
        return super.readValueOfType(type, buffer);
    }

    @Override
    public void writeValue(ByteArrayOutputStream stream, Object value) {
        stream.getClass();
        super.writeValue(stream, value);
    }
}
