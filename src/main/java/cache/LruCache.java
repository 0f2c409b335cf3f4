package cache;

import java.util.LinkedHashMap;
import java.util.Locale;

import memory.Cache;

public class LruCache implements Cache {
    private final int maxSize;
    private final LinkedHashMap map;

    public LruCache(int maxSize) {
        // Zero and negative sizes are rejected, so maxSize is at least 1.
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        this.maxSize = maxSize;
        // access-ordered map
        this.map = new LinkedHashMap(0, 0.75f, true);
    }

    @Override
    public final synchronized String toString() {
        // Root locale: the default one may write other digits (e.g. Arabic-Indic).
        return String.format(Locale.ROOT, "LruCache[maxSize=%d]", maxSize);
    }
}
