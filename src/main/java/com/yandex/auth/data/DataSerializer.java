package com.yandex.auth.data;

/**
 * Converts extra data to and from strings
 */
public abstract class DataSerializer
{

    /**
     * Serialize map into string
     *
     * @param data data to serialize
     * @return serialized data
     */
    public abstract String serialize(final ExtraDataBase data) throws SerializationException;

    /**
     * @param serialized data to deserialize
     * @return hydrated object
     */
    public abstract ExtraDataBase deserialize(final String serialized) throws SerializationException;

    /**
     * @return human-readable serializer code
     */
    public abstract String getCode();

    /**
     * Serialization exception
     */
    public static class SerializationException extends Exception
    {
        /**
         * Carries only a message. The cause, such as a JSON error, is passed in as its string
         * form.
         */
        public SerializationException(String detailMessage)
        {
            super(detailMessage);
        }
    }

    /**
     * Wrong serializer code
     */
    public static final class FormatException extends SerializationException
    {
        /**
         * Thrown when a serializer code breaks the '@' prefix or the four-character length rule
         * that MapExtraData checks.
         */
        public FormatException(String detailMessage)
        {
            super(detailMessage);
        }
    }

}
