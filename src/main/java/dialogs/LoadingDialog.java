package dialogs;

import android.app.ProgressDialog;
import android.content.Context;

import com.valsaro.tmojis.R;

/**
 * The spinner shown while the screen waits for work to finish.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.loading));
        setCancelable(false);
    }
}
