package com.garlerix.shared.api.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Holds the one ObjectMapper of the app. Keys the JSON classes do not name are skipped, so the
 * server may send more than the client reads.
 */
public class ObjectMapperUtil {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private ObjectMapperUtil() {
        //static
    }

    public static ObjectMapper getObjectMapper() {
        return OBJECT_MAPPER;
    }
}
