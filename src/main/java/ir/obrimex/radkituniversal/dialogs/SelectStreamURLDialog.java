/*
 * Lets the user edit a stream link prefilled from the arguments, with optional username and
 * password fields. On OK, any non-empty credentials are percent-encoded and placed right after the
 * first "://" of the link, and the dialog is handed to the listener, which reads the result from
 * getURL.
 */
package ir.obrimex.radkituniversal.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import ir.obrimex.radkituniversal.R;

import java.util.regex.Matcher;

public class SelectStreamURLDialog extends DialogFragment {
    private static final String ARG_URL = "ARG_URL";
    /**
     * Holds the starting link until OK, then the edited link with any credentials added.
     */
    private String mURL;

    /**
     * Listener for fire events on the dialog
     */
    public interface SimpleDialogListener {
        public void onDialogPositiveClick(SelectStreamURLDialog dialog);

        public void onDialogNegativeClick(SelectStreamURLDialog dialog);
    }

    SimpleDialogListener mListener;

    public String getURL() {
        return mURL;
    }

    /**
     * Create a new instance of the dialog
     * @return The new instance
     */
    public static SelectStreamURLDialog newInstance(String url) {
        SelectStreamURLDialog fragment = new SelectStreamURLDialog();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);

        return fragment;
    }

    private void initArgs() {
        if (getArguments() != null) {
            mURL = getArguments().getString(ARG_URL);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        initArgs();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_stream_link, null);
        builder.setView(view);

        EditText edit_link = view.findViewById(R.id.edit_stream_link);
        if(edit_link != null)
            edit_link.setText(mURL);

        EditText edit_username = view.findViewById(R.id.edit_username);
        EditText edit_password = view.findViewById(R.id.edit_password);

        final SelectStreamURLDialog dialog = this;

        builder.setPositiveButton(R.string.ok, (DialogInterface di, int i) -> {
            mURL = edit_link.getText().toString();
            String username = edit_username.getText().toString();
            String password = edit_password.getText().toString();
            // Insert the credentials after the scheme separator, taken literally
            if(!username.isEmpty() || !password.isEmpty())
                mURL = mURL.replaceFirst("://", Matcher.quoteReplacement("://" + Uri.encode(username) + ":" + Uri.encode(password) + "@"));
            if (mListener != null)
                mListener.onDialogPositiveClick(dialog);
        });
        // Cancel only closes the dialog, so mURL keeps the starting link.
        builder.setNegativeButton(R.string.cancel, null);

        AlertDialog alertDialog = builder.create();

        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.dialog_bg_round, null));

        return alertDialog;
    }

    /**
     * Attach a dialog listener
     *
     * @param listener The dialog listener
     */
    public void setDialogListener(SimpleDialogListener listener) {
        this.mListener = listener;
    }
}
