/*
 * Passes every value straight to StandardMessageCodec on both read and write, so messages use only
 * the standard types and no custom type tags.
 */
package com.obvoro.client.tunnel.initial;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import io.flutter.plugin.common.StandardMessageCodec;

public class AndroidInitialAttemptApiPigeonCodec extends StandardMessageCodec {
    @Override
    public Object readValueOfType(byte type, ByteBuffer buffer) {
        return super.readValueOfType(type, buffer);
    }

    @Override
    public void writeValue(ByteArrayOutputStream stream, Object object) {
        super.writeValue(stream, object);
    }
}
