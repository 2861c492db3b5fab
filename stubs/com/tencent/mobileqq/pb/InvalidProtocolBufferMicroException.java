// Stand-in for the host app's protobuf-micro runtime: thrown when a message fails to parse.
package com.tencent.mobileqq.pb;

import java.io.IOException;

public class InvalidProtocolBufferMicroException extends IOException {
    public InvalidProtocolBufferMicroException(String message) {
        super(message);
    }
}
