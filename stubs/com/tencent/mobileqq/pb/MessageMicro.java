// Stand-in for the host app's protobuf-micro runtime: the base of every message. A message
// registers its fields in declaration order (field(...) in its field initializers) and writes and
// reads the protobuf wire format through protobuf-java's CodedOutputStream / CodedInputStream.
// Fields that were never set are not written; unknown fields are skipped when parsing.
package com.tencent.mobileqq.pb;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class MessageMicro {
    private final List<MicroField> fields = new ArrayList<>();
    private boolean has;

    protected <F extends MicroField> F field(F field) {
        fields.add(field);
        return field;
    }

    public boolean has() {
        return has;
    }

    public void setHasFlag(boolean has) {
        this.has = has;
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        try {
            for (MicroField field : fields) {
                if (field.has) {
                    field.write(out);
                }
            }
            out.flush();
        } catch (IOException e) {
            // a ByteArrayOutputStream does not fail
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public MessageMicro mergeFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        CodedInputStream in = CodedInputStream.newInstance(data);
        try {
            for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                MicroField field = find(tag);
                if (field != null) {
                    field.read(in);
                } else {
                    in.skipField(tag);
                }
            }
        } catch (IOException e) {
            throw new InvalidProtocolBufferMicroException(e.getMessage());
        }
        has = true;
        return this;
    }

    private MicroField find(int tag) {
        for (MicroField field : fields) {
            if (field.tag == WireFormat.getTagFieldNumber(tag) && field.wireType == WireFormat.getTagWireType(tag)) {
                return field;
            }
        }
        return null;
    }
}
