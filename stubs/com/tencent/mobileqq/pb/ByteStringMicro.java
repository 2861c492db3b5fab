// Stand-in for the host app's protobuf-micro runtime: an immutable byte string (protobuf-java's
// ByteString underneath).
package com.tencent.mobileqq.pb;

import com.google.protobuf.ByteString;

public class ByteStringMicro {
    public static final ByteStringMicro EMPTY = new ByteStringMicro(ByteString.EMPTY);

    final ByteString bytes;

    ByteStringMicro(ByteString bytes) {
        this.bytes = bytes;
    }

    public static ByteStringMicro copyFrom(byte[] data) {
        return new ByteStringMicro(ByteString.copyFrom(data));
    }

    public String toStringUtf8() {
        return bytes.toStringUtf8();
    }
}
