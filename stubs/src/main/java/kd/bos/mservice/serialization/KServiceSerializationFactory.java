package kd.bos.mservice.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;

/**
 * Stand-in for the framework's serialization module class of the same name: "javaobj" (Java serialization,
 * the default binary serializer) and "json" (Jackson).
 */
public class KServiceSerializationFactory {

    private static final KServiceSerialization JAVAOBJ = new KServiceSerialization() {
        @Override
        public void serialize(Object value, OutputStream out) {
            try {
                ObjectOutputStream objectOut = new ObjectOutputStream(out);
                objectOut.writeObject(value);
                objectOut.flush();
            } catch (Exception e) {
                throw new SerializationException("javaobj serialize error", e);
            }
        }

        @Override
        public Object deserialize(InputStream in, Class<?> clazz) {
            try {
                return new ObjectInputStream(in).readObject();
            } catch (Exception e) {
                throw new SerializationException("javaobj deserialize error", e);
            }
        }

        @Override
        public Object deserializeWithParameterizedType(InputStream in, ParameterizedType type) {
            return deserialize(in, null);
        }
    };

    private static final KServiceSerialization JSON = new KServiceSerialization() {
        private final ObjectMapper mapper = new ObjectMapper()
                .disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
                .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

        @Override
        public void serialize(Object value, OutputStream out) {
            try {
                mapper.writeValue(out, value);
            } catch (Exception e) {
                throw new SerializationException("json serialize error", e);
            }
        }

        @Override
        public Object deserialize(InputStream in, Class<?> clazz) {
            return read(in, mapper.constructType(clazz == null ? Object.class : clazz));
        }

        @Override
        public Object deserializeWithParameterizedType(InputStream in, ParameterizedType type) {
            return read(in, mapper.constructType(type));
        }

        private Object read(InputStream in, JavaType type) {
            try {
                return mapper.readValue(in, type);
            } catch (Exception e) {
                throw new SerializationException("json deserialize error", e);
            }
        }
    };

    public static KServiceSerialization getDefaultBinarySerializer() {
        return JAVAOBJ;
    }

    public static KServiceSerialization getSerializer(String codecType) {
        if ("javaobj".equals(codecType)) {
            return JAVAOBJ;
        }
        if ("json".equals(codecType)) {
            return JSON;
        }
        throw new SerializationException("unsupported codec type: " + codecType);
    }

    public static boolean isBinarySerialization(String codecType) {
        return "javaobj".equals(codecType);
    }
}
