/*
 * Holds a positive size limit and an access-ordered LinkedHashMap for a Cache, and toString
 * reports only the limit.
 */
package cache;

import java.util.LinkedHashMap;

import memory.Cache;

public class LruCache implements Cache {
    private final int maxSize;
    private final LinkedHashMap map;

    public LruCache(int maxSize) {
        // Zero or negative limits throw, so maxSize is always at least one.
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        this.maxSize = maxSize;
        // access-ordered map
        this.map = new LinkedHashMap(0, 0.75f, true);
    }

    @Override
    public final synchronized String toString() {
        return String.format("LruCache[maxSize=%d]", maxSize);
    }
}
