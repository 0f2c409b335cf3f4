/*
 * Wraps another Cache together with a Comparator, keeping both references exactly as given.
 */
package cache;

import java.util.Comparator;

import memory.Cache;

public class SortedCache implements Cache {
    private final Cache delegate;
    private final Comparator comparator;

    public SortedCache(Cache delegate, Comparator comparator) {
        this.delegate = delegate;
        this.comparator = comparator;
    }
}
