package com.elverel.hostedutils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JsonHelper is a static class that converts objects from and to JSON.
 */
public final class JsonHelper
{
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final Logger LOGGER = LoggerFactory.getLogger(JsonHelper.class);

    /**
     * Reads a list of objects from a JSON array.
     * @param classType The class of the objects.
     * @param json The JSON array.
     * @param <T> The type of the objects.
     * @return The list of objects.
     * @throws HostedUtilsException if the JSON can not be read.
     */
    public static <T> List<T> objectsFromJsonString(final Class<T> classType, final String json)
    {
        try
        {
            return OBJECT_MAPPER.readValue(json,
                    OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class, classType));
        }
        catch (JsonProcessingException e)
        {
            throw jsonException("read the objects from JSON", e);
        }
    }

    /**
     * Reads an object from a JSON string.
     * @param classType The class of the object.
     * @param json The JSON object.
     * @param <T> The type of the object.
     * @return The object.
     * @throws HostedUtilsException if the JSON can not be read.
     */
    public static <T> T objectFromJsonString(final Class<T> classType, final String json)
    {
        try
        {
            return OBJECT_MAPPER.readValue(json, classType);
        }
        catch (JsonProcessingException e)
        {
            throw jsonException("read the object from JSON", e);
        }
    }

    /**
     * Writes an object as JSON.
     * @param value The object.
     * @return The UTF-8 bytes of the JSON.
     * @throws HostedUtilsException if the object can not be written.
     */
    public static byte[] objectToJsonBlob(final Object value)
    {
        try
        {
            return OBJECT_MAPPER.writeValueAsBytes(value);
        }
        catch (JsonProcessingException e)
        {
            throw jsonException("write the object as JSON", e);
        }
    }

    /**
     * Logs and wraps a JSON failure.
     * @param action What failed.
     * @param e The exception thrown.
     * @return The exception to throw.
     */
    private static HostedUtilsException jsonException(final String action, final Exception e)
    {
        String errorMessage =
                String.format("Failed to %s due to the following error: %s",
                        action,
                        ExceptionUtils.getRootCauseMessage(e));
        LOGGER.error(errorMessage);
        return new HostedUtilsException(errorMessage, e);
    }

    /**
     * Default private constructor
     */
    private JsonHelper()
    {

    }
}
