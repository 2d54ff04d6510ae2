package com.selsaza.psnext.light.shared;

import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.client.rpc.SerializationStreamReader;
import com.google.gwt.user.client.rpc.SerializationStreamWriter;

/**
 * Writes a LightException as its id, message and stack string, so the server need not reach into
 * java.lang.Throwable's private fields (closed to reflection on Java 9 and later). The message can
 * only be given to the constructor, so instantiate reads all three; field order must match
 * serialize.
 */
public final class LightException_CustomFieldSerializer {
    public static void deserialize(SerializationStreamReader streamReader, LightException instance) throws SerializationException {
    }

    public static LightException instantiate(SerializationStreamReader streamReader) throws SerializationException {
        int id = streamReader.readInt();
        String message = streamReader.readString();
        return new LightException(id, message, streamReader.readString());
    }

    public static void serialize(SerializationStreamWriter streamWriter, LightException instance) throws SerializationException {
        streamWriter.writeInt(instance.getId());
        streamWriter.writeString(instance.getMessage());
        streamWriter.writeString(instance.getStackString());
    }
}
