package com.jalvilix.androidsdk.util;

import java.io.Serializable;

/**
 * Simple 2-tuple class
 */
public class Duple<T, U> implements Serializable {

    /**
     * Not named serialVersionUID, so serialization ignores this and computes a default version.
     */
    private static final long SERIAL_VERSION = 5854177627122762007L;

    public final T f1;
    public final U f2;

    /**
     * Constructor for a Duple.
     *
     * @param first  the first object in the Duple
     * @param second the second object in the pair
     */
    public Duple(T first, U second) {
        this.f1 = first;
        this.f2 = second;
    }

    /**
     * conventional equals override
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so a subclass never equals a plain Duple.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Duple duple = (Duple) o;

        if (f1 != null ? !f1.equals(duple.f1) : duple.f1 != null) {
            return false;
        }
        if (f2 != null ? !f2.equals(duple.f2) : duple.f2 != null) {
            return false;
        }

        return true;
    }

    /**
     * conventional hashcode override
     */
    @Override
    public int hashCode() {
        int result;
        result = (f1 != null ? f1.hashCode() : 0);
        // Equal values give equal hashes; a null field adds 0, so (a, null) hashes as 29 times a's
        // hash.
        result = 29 * result + (f2 != null ? f2.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return f1 + ", " + f2;
    }

}
