package com.alvotec.tagged.output;

/**
 * A structure that writes its own fields into a TaggedWriter.
 */
public interface Encodable {
    void writeTo(TaggedWriter out);
}
