/*
 * Builds the uninstall confirmation dialog for one package passed in through the fragment
 * arguments. The uninstall button is tagged with that package and forwards its click to the
 * hosting activity. Both buttons then dismiss the dialog.
 */
package unnamed;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallenix.security.R;

/**
 * Asks to uninstall a game; the uninstall button carries the package as tag and goes to the
 * activity's onClick.
 */
public class ConfirmDialogFragment extends DialogFragment {
    private static final String ARG_PACKAGE = "package";

    public static ConfirmDialogFragment newInstance(String packageName) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PACKAGE, packageName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires creation through newInstance, which stores the package under ARG_PACKAGE.
        String pkg = getArguments().getString(ARG_PACKAGE);
        View root = inflater.inflate(R.layout.dialog_game_uninstall, container, false);
        ((TextView) ViewUtils.findView(root, R.id.tv_confirm_message)).setText(
                getString(R.string.game_uninstall_confirm, AppUtils.getAppLabel(getActivity(), pkg)));
        View uninstall = ViewUtils.findView(root, R.id.tv_uninstall);
        // The tag is how the activity's onClick learns which package to uninstall, since it
        // receives only the view.
        uninstall.setTag(pkg);
        uninstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((View.OnClickListener) getActivity()).onClick(v);
                dismiss();
            }
        });
        ViewUtils.findView(root, R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return root;
    }
}
