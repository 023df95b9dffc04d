// Stand-in for the maker's data-channel protobuf message (com.bytedance.datachannelpb): a JSON
// object carried as protobuf's google.protobuf.Struct, written from the callers.
package com.bytedance.datachannelpb;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Struct;
import com.google.protobuf.util.JsonFormat;

import java.nio.ByteBuffer;

public class MessageData {
    private final Struct mStruct;

    private MessageData(Struct struct) {
        mStruct = struct;
    }

    /** JSON object text to protobuf bytes; null when the text is not a JSON object. */
    public static byte[] fromJson(String json) {
        try {
            Struct.Builder builder = Struct.newBuilder();
            JsonFormat.parser().merge(json, builder);
            return builder.build().toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** Parses the remaining bytes of the buffer; throws when they are not a message. */
    public static MessageData obtain(ByteBuffer buffer) throws InvalidProtocolBufferException {
        return new MessageData(Struct.parseFrom(buffer.duplicate()));
    }

    /** The message back as compact JSON text; null when there is nothing to print. */
    public static String toJson(MessageData data) {
        try {
            return data == null ? null : JsonFormat.printer().omittingInsignificantWhitespace().print(data.mStruct);
        } catch (InvalidProtocolBufferException e) {
            return null;
        }
    }
}
