package fragments;

import com.valsaro.tmojis.R;

/**
 * The notice shown instead of a web page while offline.
 */
public class InfoFragment extends BaseDialogFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_info;
    }
}
