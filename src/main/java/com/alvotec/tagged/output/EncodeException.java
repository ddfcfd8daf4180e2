package com.alvotec.tagged.output;

/**
 * Thrown by TaggedWriter when a value cannot be written (an unsupported type, a tag too large).
 */
public class EncodeException extends RuntimeException {
    public EncodeException(String message) {
        super(message);
    }
}
