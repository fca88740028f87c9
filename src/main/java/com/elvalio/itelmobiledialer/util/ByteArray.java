package com.elvalio.itelmobiledialer.util;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * A fixed-size byte buffer: the data is arr[offset] to arr[offset + length - 1]. Appends past the
 * buffer's size throw.
 */
public class ByteArray implements Serializable
{
    private static final long serialVersionUID = 1L;

    public byte[] arr;
    public int offset;
    public int length;

    /** A buffer the size of the largest packet, 1400 bytes. */
    public ByteArray()
    {
        this(1400);
    }

    public ByteArray(int size)
    {
        arr = new byte[size];
    }

    /** Holds the UTF-8 bytes of s. */
    public ByteArray(String s)
    {
        arr = s.getBytes(StandardCharsets.UTF_8);
        length = arr.length;
    }

    public void reset()
    {
        offset = 0;
        length = 0;
    }

    /** Appends the low byte of b. */
    public ByteArray appendByte(int b)
    {
        arr[offset + length++] = (byte) b;
        return this;
    }

    public ByteArray append(ByteArray other)
    {
        System.arraycopy(other.arr, other.offset, arr, offset + length, other.length);
        length += other.length;
        return this;
    }

    /** Replaces the content with a copy of other's, from the start of this buffer. */
    public void copy(ByteArray other)
    {
        reset();
        append(other);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++)
            sb.append(String.format("%02x", arr[offset + i] & 0xff));
        return sb.toString();
    }
}
