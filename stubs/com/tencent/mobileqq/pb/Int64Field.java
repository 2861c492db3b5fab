// Stand-in for the host app's protobuf-micro runtime: an int64 or uint64 field (the same varint on
// the wire).
package com.tencent.mobileqq.pb;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;

public class Int64Field extends MicroField {
    private long value;

    public Int64Field(int tag) {
        super(tag, WireFormat.WIRETYPE_VARINT);
    }

    public long get() {
        return value;
    }

    public void set(long value) {
        this.value = value;
        has = true;
    }

    @Override
    void write(CodedOutputStream out) throws IOException {
        out.writeInt64(tag, value);
    }

    @Override
    void read(CodedInputStream in) throws IOException {
        set(in.readInt64());
    }
}
