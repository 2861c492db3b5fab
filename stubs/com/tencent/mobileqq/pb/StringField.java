// Stand-in for the host app's protobuf-micro runtime: a UTF-8 string field.
package com.tencent.mobileqq.pb;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;

/**
 * Starts empty; set, which read also calls, flags it for writing.
 */
public class StringField extends MicroField {
    private String value = "";

    public StringField(int tag) {
        super(tag, WireFormat.WIRETYPE_LENGTH_DELIMITED);
    }

    public String get() {
        return value;
    }

    public void set(String value) {
        this.value = value;
        has = true;
    }

    @Override
    void write(CodedOutputStream out) throws IOException {
        out.writeString(tag, value);
    }

    @Override
    void read(CodedInputStream in) throws IOException {
        set(in.readString());
    }
}
