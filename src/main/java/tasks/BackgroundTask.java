/*
 * Runs a subclass's call() on a shared thread pool and posts the outcome back to the main looper.
 * The ConfigCallback therefore gets exactly one of onSuccess or onError, on the main thread.
 * Subclasses only supply call().
 */
package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import callbacks.ConfigCallback;
import errors.LoadError;
import loading.LoadTask;

/**
 * A task whose call() runs on a worker thread; execute() hands its result or error to the
 * callback on the main thread.
 */
abstract class BackgroundTask<T> implements LoadTask, Callable<T> {

    /**
     * A single cached pool serves every task. It reuses idle threads and creates new ones on
     * demand, with no upper limit.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final ConfigCallback callback;

    BackgroundTask(ConfigCallback callback) {
        this.callback = callback;
    }

    @Override
    public void execute() {
        // The handler is bound to the main looper rather than to the caller's thread, so execute()
        // can be called from any thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                LoadError error = null;
                try {
                    result = call();
                } catch (Exception e) {
                    error = new LoadError(e);
                }
                final Object finalResult = result;
                final LoadError finalError = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null result with no error still goes to onSuccess.
                        if (finalError == null) {
                            callback.onSuccess(finalResult);
                        } else {
                            callback.onError(finalError);
                        }
                    }
                });
            }
        });
    }
}
