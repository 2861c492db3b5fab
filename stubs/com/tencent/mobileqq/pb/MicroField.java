// Stand-in for the host app's protobuf-micro runtime: the base of every field. A field knows its
// tag number and wire type, whether it was set or parsed, and how to write and read its value with
// protobuf-java's coded streams.
package com.tencent.mobileqq.pb;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

public abstract class MicroField {
    final int tag;
    final int wireType;
    boolean has;

    MicroField(int tag, int wireType) {
        this.tag = tag;
        this.wireType = wireType;
    }

    public boolean has() {
        return has;
    }

    public void setHasFlag(boolean has) {
        this.has = has;
    }

    abstract void write(CodedOutputStream out) throws IOException;

    abstract void read(CodedInputStream in) throws IOException;
}
