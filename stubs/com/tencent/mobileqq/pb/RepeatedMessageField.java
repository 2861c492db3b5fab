// Stand-in for the host app's protobuf-micro runtime: a repeated field of nested messages.
package com.tencent.mobileqq.pb;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Each parsed occurrence of the tag appends one element; write emits one length-delimited record
 * per element, in insertion order.
 */
public class RepeatedMessageField extends MicroField {
    private final Supplier<? extends MessageMicro> factory;
    private final List<MessageMicro> values = new ArrayList<>();

    // factory makes the empty message each parsed element is read into
    public RepeatedMessageField(int tag, Supplier<? extends MessageMicro> factory) {
        super(tag, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        this.factory = factory;
    }

    public void add(MessageMicro value) {
        values.add(value);
        has = true;
    }

    public MessageMicro get(int index) {
        return values.get(index);
    }

    public int size() {
        return values.size();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    void write(CodedOutputStream out) throws IOException {
        for (MessageMicro value : values) {
            out.writeByteArray(tag, value.toByteArray());
        }
    }

    @Override
    void read(CodedInputStream in) throws IOException {
        add(factory.get().mergeFrom(in.readByteArray()));
    }
}
