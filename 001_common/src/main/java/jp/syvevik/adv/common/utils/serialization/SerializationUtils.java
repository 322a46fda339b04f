/*
 * Serializes objects to byte arrays and reads them back through commons-lang. deserialize reads
 * only length bytes starting at offset, so an object inside a larger buffer needs no copy.
 */
package jp.syvevik.adv.common.utils.serialization;

import java.io.ByteArrayInputStream;
import java.io.Serializable;

/**
 * Java serialization to and from byte arrays.
 */
public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static byte[] serialize(Serializable obj) {
        return org.apache.commons.lang.SerializationUtils.serialize(obj);
    }

    public static Object deserialize(byte[] data, int offset, int length) {
        return org.apache.commons.lang.SerializationUtils.deserialize(new ByteArrayInputStream(data, offset, length));
    }
}
