package kd.bos.mservice.serialization;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;

/**
 * Stand-in for the framework's serialization module interface of the same name; failures throw
 * SerializationException.
 */
public interface KServiceSerialization {
    void serialize(Object value, OutputStream out);

    Object deserialize(InputStream in, Class<?> clazz);

    Object deserializeWithParameterizedType(InputStream in, ParameterizedType type);
}
