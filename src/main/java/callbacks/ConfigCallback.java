package callbacks;

import errors.LoadError;

/**
 * Result of a load task, delivered on the main thread.
 */
public interface ConfigCallback<T> {
    void onSuccess(T result);

    void onError(LoadError error);
}
