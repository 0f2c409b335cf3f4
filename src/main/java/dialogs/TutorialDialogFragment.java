/*
 * Shows the tutorial text in an alert dialog with one close button. When the dialog goes away,
 * whether through the button or by cancelling, it finishes the activity that hosts it.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.valsaro.tmojis.R;

/**
 * How to use the app; closing it ends the screen that hosts it.
 */
public class TutorialDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.home_tutorial)
                .setMessage(R.string.tutorial_text)
                .setPositiveButton(R.string.tutorial_close, null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // A configuration change such as rotation also dismisses the dialog while the activity is
        // rebuilt, and finishing then would close the screen. getActivity() is null once the
        // fragment is detached.
        if (getActivity() != null && !getActivity().isChangingConfigurations()) {
            getActivity().finish();
        }
    }
}
