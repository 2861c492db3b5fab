// Stand-in for the host app's protobuf-micro runtime: a field holding one nested message.
package com.tencent.mobileqq.pb;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.util.function.Supplier;

public class MessageField extends MicroField {
    private final Supplier<? extends MessageMicro> factory;
    private MessageMicro value;

    // factory makes the empty message a parsed value is read into
    public MessageField(int tag, Supplier<? extends MessageMicro> factory) {
        super(tag, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        this.factory = factory;
    }

    public MessageMicro get() {
        return value;
    }

    public void set(MessageMicro value) {
        this.value = value;
        has = true;
    }

    @Override
    void write(CodedOutputStream out) throws IOException {
        out.writeByteArray(tag, value.toByteArray());
    }

    @Override
    void read(CodedInputStream in) throws IOException {
        set(factory.get().mergeFrom(in.readByteArray()));
    }
}
