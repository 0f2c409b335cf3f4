/*
 * Asks Parse for its current config. Each answer goes to exactly one callback method: the
 * ParseConfig to onSuccess, or the exception, wrapped in a LoadError, to onError.
 */
package tasks;

import com.parse.ParseConfig;
import com.parse.ParseException;

import callbacks.ConfigCallback;
import errors.LoadError;
import loading.LoadTask;

/**
 * Fetches the Parse config; Parse answers on the main thread.
 */
public class ConfigFetchTask implements LoadTask {

    private final ConfigCallback callback;

    public ConfigFetchTask(ConfigCallback callback) {
        this.callback = callback;
    }

    @Override
    public void execute() {
        // The Parse callback is written with its full name because the app's own ConfigCallback,
        // which has the same simple name, is imported.
        ParseConfig.getInBackground(new com.parse.ConfigCallback() {
            @Override
            public void done(ParseConfig config, ParseException e) {
                if (e == null) {
                    callback.onSuccess(config);
                } else {
                    callback.onError(new LoadError(e));
                }
            }
        });
    }
}
