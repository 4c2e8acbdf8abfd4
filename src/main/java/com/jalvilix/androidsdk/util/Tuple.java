/*
 * Holds two values in public fields that callers may read and replace freely.
 */
package com.jalvilix.androidsdk.util;

/**
 * Simple mutable 2-tuple.
 */
public class Tuple<X, Y> {
    public X x;
    public Y y;

    public Tuple(X x, Y y) {
        this.x = x;
        this.y = y;
    }
}
