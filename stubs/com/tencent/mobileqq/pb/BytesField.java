// Stand-in for the host app's protobuf-micro runtime: a bytes field.
package com.tencent.mobileqq.pb;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;

/**
 * Starts empty; set, also reached through read, flags the field for writing.
 */
public class BytesField extends MicroField {
    private ByteStringMicro value = ByteStringMicro.EMPTY;

    public BytesField(int tag) {
        super(tag, WireFormat.WIRETYPE_LENGTH_DELIMITED);
    }

    public ByteStringMicro get() {
        return value;
    }

    public void set(ByteStringMicro value) {
        this.value = value;
        has = true;
    }

    @Override
    void write(CodedOutputStream out) throws IOException {
        out.writeBytes(tag, value.bytes);
    }

    @Override
    void read(CodedInputStream in) throws IOException {
        set(new ByteStringMicro(in.readBytes()));
    }
}
