package loading;

/**
 * A task that works off the main thread and answers its callback on it.
 */
public interface LoadTask {
    void execute();
}
