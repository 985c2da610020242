/*
 * Helpers for HTTP headers: encoding and decoding header values with a codec chosen by the
 * mservice.head.codec.type system property, reading the first value of a header, and adding a
 * header only when it has no value yet.
 */
package kd.bos.mservice.rpc.serialization;

import java.util.Collection;
import java.util.Map;

import kd.bos.mservice.common.codec.BaseCodec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;

public class HttpHeadUtils {
	private static final Logger log = LoggerFactory.getLogger(HttpHeadUtils.class);
	public static final String DELAY_DEDESERIALIZE_KEY = "delay_dedeserialize";
	private static final String HEAD_CODE_TYPE_KEY = "mservice.head.codec.type";

    /**
     * Encodes a value for an HTTP header using the configured codec (hex by default).
     */
    public static <T> String encode(T info) {
    	// The property is read on every call, and the hex codec is used when it is not set.
    	BaseCodec.Codec<T> codec = BaseCodec.getCodecer(System.getProperty(HEAD_CODE_TYPE_KEY, "hex"));
        return codec.encode(info);
    }

    /**
     * Decodes a header value using the configured codec (hex by default).
     */
    @SuppressWarnings("unchecked")
    public static <T> T decode(String data) {
        try {
        	BaseCodec.Codec<T> codec = BaseCodec.getCodecer(System.getProperty(HEAD_CODE_TYPE_KEY, "hex"));
        	return (T) codec.decode(data);
        } catch (ClassNotFoundException e) {
        	log.error("HttpHeadUtils反序列化上下文失败", e);
            throw new RuntimeException(e);
        }
    }

    public static String getHeader(HttpHeaders headers, String prop) {
        Collection<String> propCollection = headers.get(prop);
        return getHeaderFromCollection(propCollection);
    }

	public static String getHeaderFromMap(Map<String, Collection<String>> headers, String prop) {
		Collection<String> propCollection = headers.get(prop);
		return getHeaderFromCollection(propCollection);
	}

	/**
	 * Returns the first value when a header has several, and null when the header is absent or has
	 * no values.
	 */
	private static String getHeaderFromCollection(Collection<String> propCollection) {
		String propValue;
		if (propCollection != null && !propCollection.isEmpty()) {
			propValue = propCollection.iterator().next();

		}
		else {
			propValue = null;
		}

		return propValue;
	}

	/**
	 * A value that is already present is kept, so a header set by the caller takes precedence over
	 * this default.
	 */
	public static void setHeaderIfEmpty(HttpHeaders headers, String key, String value) {
		Collection<String> collections = headers.get(key);
		if (collections == null || collections.isEmpty()) {
			headers.add(key, value);
		}
	}
  
}
