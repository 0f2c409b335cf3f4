package memory;

/**
 * Common type of the caches.
 */
public interface Cache {
}
