package com.brirevio.library.utils;

/**
 * One slot of a CircularBuffer: up to a slot's worth of PCM bytes, or the poison marker that
 * ends a stream.
 */
public class Bytes {

    public final byte[] data;
    /**
     * This is the count of valid bytes in data, which may be fewer than data.length.
     */
    public int size;
    private final boolean poison;

    public Bytes(int capacity) {
        this(new byte[capacity], false);
    }

    private Bytes(byte[] data, boolean poison) {
        this.data = data;
        this.poison = poison;
    }

    static Bytes poison() {
        // A zero-length array, so the marker never carries data.
        return new Bytes(new byte[0], true);
    }

    public boolean isPoison() {
        return poison;
    }
}
