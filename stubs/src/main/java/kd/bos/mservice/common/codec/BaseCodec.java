/*
 * This stub knows a single codec, "hex": the default binary serializer's bytes written as hex; any
 * other name throws IllegalArgumentException.
 */
package kd.bos.mservice.common.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import kd.bos.mservice.serialization.KServiceSerialization;
import kd.bos.mservice.serialization.KServiceSerializationFactory;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Stand-in for the framework's common module class of the same name: codecs that turn a value into a
 * header-safe string; "hex" is Java serialization written as hex.
 */
public class BaseCodec {

    public interface Codec<T> {
        String encode(T value);

        T decode(String data) throws ClassNotFoundException;
    }

    private static final Codec<Object> HEX = new Codec<Object>() {
        private final KServiceSerialization javaobj = KServiceSerializationFactory.getDefaultBinarySerializer();

        @Override
        public String encode(Object value) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javaobj.serialize(value, out);
            return Hex.encodeHexString(out.toByteArray());
        }

        @Override
        public Object decode(String data) {
            try {
                return javaobj.deserialize(new ByteArrayInputStream(Hex.decodeHex(data)), null);
            } catch (DecoderException e) {
                throw new IllegalArgumentException("not a hex string: " + data, e);
            }
        }
    };

    @SuppressWarnings("unchecked")
    public static <T> Codec<T> getCodecer(String name) {
        if (!"hex".equals(name)) {
            throw new IllegalArgumentException("unknown codec: " + name);
        }
        return (Codec<T>) HEX;
    }
}
