package kd.bos.mservice.sdk.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the framework's sdk module class of the same name: JSON text with Jackson.
 */
public class SdkJSONUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toString(Object value) throws JsonProcessingException {
        return MAPPER.writeValueAsString(value);
    }
}
