package app.gateway;

import java.util.ArrayList;

import kotlin.Pair;

/**
 * Request headers in arrival order, as (name, value) pairs; names keep their case.
 */
public final class Headers {

    public final ArrayList entries;

    public Headers(int capacity) {
        this.entries = new ArrayList(capacity);
    }

    /**
     * The first value of the header, the name compared case-insensitively, or null.
     */
    public final String getValue(String name) {
        for (Object entry : this.entries) {
            Pair pair = (Pair) entry;
            if (name.equalsIgnoreCase((String) pair.getFirst())) {
                return (String) pair.getSecond();
            }
        }
        return null;
    }
}
