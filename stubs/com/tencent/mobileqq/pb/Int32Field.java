// Stand-in for the host app's protobuf-micro runtime: an int32 field.
package com.tencent.mobileqq.pb;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;

/**
 * Starts at 0; set, which read also calls, flags it for writing.
 */
public class Int32Field extends MicroField {
    private int value;

    public Int32Field(int tag) {
        super(tag, WireFormat.WIRETYPE_VARINT);
    }

    public int get() {
        return value;
    }

    public void set(int value) {
        this.value = value;
        has = true;
    }

    @Override
    void write(CodedOutputStream out) throws IOException {
        out.writeInt32(tag, value);
    }

    @Override
    void read(CodedInputStream in) throws IOException {
        set(in.readInt32());
    }
}
