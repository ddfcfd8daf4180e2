/*
 * Serializes Java values into a growable ByteBuffer as a compact tagged binary stream, where each
 * value is a head (a type in the low nibble and a field tag) followed by its payload. Every write
 * method first reserves room with ensureCapacity, then writes the head with writeHead, then the
 * payload. Numbers step down to the narrowest type that fits, through writeLong, writeInt,
 * writeShort and writeByte. writeObject picks a method by runtime type, and containers call it
 * back for each element, so nested lists, maps and structs all recurse through one shared buffer
 * until toByteArray copies the result out.
 */
package com.alvotec.tagged.output;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TaggedWriter
{
    /**
     * Heap buffer whose position marks the end of the encoded data; ensureCapacity may replace it
     * with a larger one, so a reference taken from getBuffer goes stale after the next growth.
     */
    private java.nio.ByteBuffer buffer;
    /**
     * Charset that writeString uses to turn text into bytes; GBK unless setEncoding changes it.
     */
    protected String encoding = "GBK";

    public TaggedWriter() {
        this(128);
    }

    public TaggedWriter(int capacity) {
        this.buffer = ByteBuffer.allocate(capacity);
    }

    /**
     * Uses the same list form as the primitive arrays: a type 9 head, the element count as an int
     * with tag 0, then each element through writeObject with tag 0. The 8 reserved bytes cover
     * only the head and the count, because each element reserves its own room.
     */
    private void writeArray(Object[] values, int tag) {
        this.ensureCapacity(8);
        this.writeHead(((byte) 9), tag);
        this.writeInt(values.length, 0);
        Object[] items = values;
        int count = items.length;
        int index;
        for(index = 0; index < count; ++index) {
            this.writeObject(items[index], 0);
        }
    }

    /**
     * Always returns 0 and does not check the name; an unknown charset only shows up in
     * writeString, which then falls back to the platform default.
     */
    public int setEncoding(String encoding) {
        this.encoding = encoding;
        return 0;
    }

    public ByteBuffer getBuffer() {
        return this.buffer;
    }

    // Tags below 15 share one byte with the type; larger tags follow the type in a second byte.
    public void writeHead(byte type, int tag) {
        // No room is reserved here, so callers must run ensureCapacity first or the put overflows
        // the buffer. Example: type 6 with tag 3 is the single byte 0x36, and tag 20 becomes 0xF6
        // followed by 0x14. Tag 15 also takes the two-byte form, because an all-ones high nibble
        // is what announces the extra tag byte.
        if(tag < 15) {
            this.buffer.put(((byte)(tag << 4 | type)));
            return;
        }
        if(tag >= 256) {
            throw new EncodeException("tag is too large: " + tag);
        }

        this.buffer.put(((byte)(240 | type)));
        this.buffer.put(((byte)tag));
    }

    public void writeDouble(double value, int tag) {
        // Reserves 10 bytes: up to 2 head bytes plus the 8-byte double.
        this.ensureCapacity(10);
        this.writeHead(((byte) 5), tag);
        this.buffer.putDouble(value);
    }

    public void writeFloat(float value, int tag) {
        // Reserves up to 2 head bytes plus the 4-byte float.
        this.ensureCapacity(6);
        this.writeHead(((byte) 4), tag);
        this.buffer.putFloat(value);
    }

    /**
     * Grows to twice the sum of the old capacity and the need, and copies only the bytes up to
     * position, so writing continues right after the copied data. Example: capacity 128 with 125
     * bytes used and a need of 10 gives capacity 276, with position 125.
     */
    public void ensureCapacity(int needed) {
        if(this.buffer.remaining() < needed) {
            ByteBuffer grown = ByteBuffer.allocate((this.buffer.capacity() + needed) * 2);
            grown.put(this.buffer.array(), 0, this.buffer.position());
            this.buffer = grown;
        }
    }

    public void writeInt(int value, int tag) {
        this.ensureCapacity(6);
        // Values in short range go to writeShort, and from there possibly to writeByte. So 5 takes
        // a type 0 head plus 1 byte, 300 takes type 1 plus 2 bytes, and 100000 keeps type 2 with 4
        // bytes.
        if(value >= -32768 && value <= 32767) {
            this.writeShort(((short)value), tag);
            return;
        }

        this.writeHead(((byte) 2), tag);
        this.buffer.putInt(value);
    }

    public void writeLong(long value, int tag) {
        this.ensureCapacity(10);
        // The same narrowing one level up: a long within int range is written by writeInt, so only
        // values beyond it cost the type 3 head plus 8 bytes.
        if(value >= -2147483648 && value <= 2147483647) {
            this.writeInt(((int)value), tag);
            return;
        }

        this.writeHead(((byte) 3), tag);
        this.buffer.putLong(value);
    }

    /**
     * Brackets the struct's own fields between a type 10 head and a type 11 end marker with tag 0.
     * The marker reserves fresh room because writeTo may have filled or regrown the buffer.
     */
    public void writeStruct(Encodable struct, int tag) {
        this.ensureCapacity(2);
        this.writeHead(((byte) 10), tag);
        struct.writeTo(this);
        this.ensureCapacity(2);
        this.writeHead(((byte) 11), 0);
    }

    /**
     * The order of the checks matters. Map and List come before Encodable, so a class that is both
     * is written as a container. The primitive-array checks come before isArray, whose branch
     * casts to Object[]. A null value matches none of the checks and throws NullPointerException
     * at value.getClass().
     */
    public void writeObject(Object value, int tag) {
        if((value instanceof Byte)) {
            this.writeByte(((Byte)value).byteValue(), tag);
        }
        else if((value instanceof Boolean)) {
            this.writeBoolean(((Boolean)value).booleanValue(), tag);
        }
        else if((value instanceof Short)) {
            this.writeShort(((Short)value).shortValue(), tag);
        }
        else if((value instanceof Integer)) {
            this.writeInt(((Integer)value).intValue(), tag);
        }
        else if((value instanceof Long)) {
            this.writeLong(((Long)value).longValue(), tag);
        }
        else if((value instanceof Float)) {
            this.writeFloat(((Float)value).floatValue(), tag);
        }
        else if((value instanceof Double)) {
            this.writeDouble(((Double)value).doubleValue(), tag);
        }
        else if((value instanceof String)) {
            this.writeString(((String)value), tag);
        }
        else if((value instanceof Map)) {
            this.writeMap(((Map)value), tag);
        }
        else if((value instanceof List)) {
            this.writeCollection(((List)value), tag);
        }
        else if((value instanceof Encodable)) {
            this.writeStruct(((Encodable)value), tag);
        }
        else if((value instanceof byte[])) {
            this.writeBytes(((byte[])value), tag);
        }
        else if((value instanceof boolean[])) {
            this.writeBooleanArray(((boolean[])value), tag);
        }
        else if((value instanceof short[])) {
            this.writeShortArray(((short[])value), tag);
        }
        else if((value instanceof int[])) {
            this.writeIntArray(((int[])value), tag);
        }
        else if((value instanceof long[])) {
            this.writeLongArray(((long[])value), tag);
        }
        else if((value instanceof float[])) {
            this.writeFloatArray(((float[])value), tag);
        }
        else if((value instanceof double[])) {
            this.writeDoubleArray(((double[])value), tag);
        }
        else if(value.getClass().isArray()) {
            this.writeArray(((Object[])value), tag);
        }
        else if((value instanceof Collection)) {
            this.writeCollection(((Collection)value), tag);
        }
        else {
            throw new EncodeException("write object error: unsupport type. " + value.getClass());
        }
    }

    public void writeString(String value, int tag) {
        byte[] bytes;
        try {
            bytes = value.getBytes(this.encoding);
        }
        catch(UnsupportedEncodingException e) {
            // Falls back to the platform default charset when the configured name is unknown, so
            // the bytes then depend on the device.
            bytes = value.getBytes();
        }

        // Reserves the payload plus 10 bytes, enough for two head bytes and a four-byte length. Up
        // to 255 encoded bytes use type 6 with a one-byte length; longer strings use type 7 with a
        // four-byte length. The length counts bytes, not chars, so in GBK a 200-character Chinese
        // string is 400 bytes and takes the long form.
        this.ensureCapacity(bytes.length + 10);
        if(bytes.length > 255) {
            this.writeHead(((byte) 7), tag);
            this.buffer.putInt(bytes.length);
            this.buffer.put(bytes);
            return;
        }

        this.writeHead(((byte) 6), tag);
        this.buffer.put(((byte)bytes.length));
        this.buffer.put(bytes);
    }

    /**
     * A null collection is written as an empty list (head plus count 0), so a reader cannot tell
     * null from empty. Elements use tag 0 and follow the iteration order.
     */
    public <T> void writeCollection(java.util.Collection<T> collection, int tag) {
        this.ensureCapacity(8);
        this.writeHead(((byte) 9), tag);
        int size = collection == null ? 0 : collection.size();
        this.writeInt(size, 0);
        if(collection == null) {
            return;
        }
        Iterator iterator = collection.iterator();
        while(true) {
            if(!iterator.hasNext()) {
                break;
            }

            this.writeObject(iterator.next(), 0);
        }

        return;
    }

    /**
     * Maps use type 8 and the same null-as-empty rule. Each entry becomes its key with tag 0, then
     * its value with tag 1, in the map's iteration order.
     */
    public <K, V> void writeMap(java.util.Map<K, V> map, int tag) {
        this.ensureCapacity(8);
        this.writeHead(((byte) 8), tag);
        int size = map == null ? 0 : map.size();
        this.writeInt(size, 0);
        if(map == null) {
            return;
        }
        Iterator iterator = map.entrySet().iterator();
        while(true) {
            if(!iterator.hasNext()) {
                break;
            }

            Object entry = iterator.next();
            this.writeObject(((Map.Entry)entry).getKey(), 0);
            this.writeObject(((Map.Entry)entry).getValue(), 1);
        }

        return;
    }

    public void writeShort(short value, int tag) {
        this.ensureCapacity(4);
        // Shorts in byte range narrow to writeByte, so -1 costs two bytes and 1000 costs a type 1
        // head plus 2 bytes.
        if(value >= -128 && value <= 127) {
            this.writeByte(((byte)value), tag);
            return;
        }

        this.writeHead(((byte) 1), tag);
        this.buffer.putShort(value);
    }

    public void writeBoolean(boolean value, int tag) {
        // True becomes the byte 1 under a type 0 head; false takes writeByte's zero case and is
        // the head alone.
        byte asByte = value ? ((byte)1) : 0;
        this.writeByte(asByte, tag);
    }

    /**
     * Writes type 13, then a fixed inner head byte 0x00 (type 0, tag 0), then the length through
     * writeInt, then the raw bytes. The extra 8 bytes cover the worst case in one step: 2 + 1 head
     * bytes plus up to 5 for the count.
     */
    public void writeBytes(byte[] bytes, int tag) {
        this.ensureCapacity(bytes.length + 8);
        this.writeHead(((byte) 13), tag);
        this.writeHead(((byte) 0), 0);
        this.writeInt(bytes.length, 0);
        this.buffer.put(bytes);
    }

    /**
     * Each element goes through writeDouble with tag 0, so every element carries its own one-byte
     * head.
     */
    public void writeDoubleArray(double[] values, int tag) {
        this.ensureCapacity(8);
        this.writeHead(((byte) 9), tag);
        this.writeInt(values.length, 0);
        double[] items = values;
        int count = items.length;
        int index = 0;
        while(index < count) {
            this.writeDouble(items[index], 0);
            ++index;
        }
    }

    public void writeFloatArray(float[] values, int tag) {
        this.ensureCapacity(8);
        this.writeHead(((byte) 9), tag);
        this.writeInt(values.length, 0);
        float[] items = values;
        int count = items.length;
        int index = 0;
        while(index < count) {
            this.writeFloat(items[index], 0);
            ++index;
        }
    }

    /**
     * Each element narrows on its own, so an array that mixes small and large numbers yields
     * elements of different widths.
     */
    public void writeIntArray(int[] values, int tag) {
        this.ensureCapacity(8);
        this.writeHead(((byte) 9), tag);
        this.writeInt(values.length, 0);
        int[] items = values;
        int count = items.length;
        int index = 0;
        while(index < count) {
            this.writeInt(items[index], 0);
            ++index;
        }
    }

    public void writeLongArray(long[] values, int tag) {
        this.ensureCapacity(8);
        this.writeHead(((byte) 9), tag);
        this.writeInt(values.length, 0);
        long[] items = values;
        int count = items.length;
        int index = 0;
        while(index < count) {
            this.writeLong(items[index], 0);
            ++index;
        }
    }

    public void writeShortArray(short[] values, int tag) {
        this.ensureCapacity(8);
        this.writeHead(((byte) 9), tag);
        this.writeInt(values.length, 0);
        short[] items = values;
        int count = items.length;
        int index = 0;
        while(index < count) {
            this.writeShort(items[index], 0);
            ++index;
        }
    }

    public void writeBooleanArray(boolean[] values, int tag) {
        this.ensureCapacity(8);
        this.writeHead(((byte) 9), tag);
        this.writeInt(values.length, 0);
        boolean[] items = values;
        int count = items.length;
        int index = 0;
        while(index < count) {
            this.writeBoolean(items[index], 0);
            ++index;
        }
    }

    public void writeByte(byte value, int tag) {
        // Reserves up to 2 head bytes plus the value byte.
        this.ensureCapacity(3);
        if(value == 0) {
            // a zero byte is encoded by its type alone
            this.writeHead(((byte) 12), tag);
            return;
        }

        this.writeHead(((byte) 0), tag);
        this.buffer.put(value);
    }

    /**
     * Copies bytes 0 up to position, which drops unused capacity and leaves the buffer ready for
     * more writes.
     */
    public byte[] toByteArray() {
        byte[] result = new byte[this.buffer.position()];
        System.arraycopy(this.buffer.array(), 0, result, 0, this.buffer.position());
        return result;
    }
}
