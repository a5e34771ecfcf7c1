/*
 * Shows a one-field text prompt as a dialog fragment, with an optional title, preset text and
 * hint, and hands the typed text back through a listener. Callers build it with newInstance, which
 * stores the three strings in the fragment arguments. onCreateDialog reads them back through
 * initArgs, fills the inflated layout and wires the OK button. On OK the edited text is copied
 * into mText before the listener runs, so getText returns the new value from inside
 * onDialogPositiveClick.
 */
package ir.obrimex.radkituniversal.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import ir.obrimex.radkituniversal.R;

public class SimpleTextDialog extends DialogFragment {

    private static final String ARG_HINT = "ARG_HINT";
    private static final String ARG_TEXT = "ARG_TEXT";
    private static final String ARG_TITLE = "ARG_TITLE";
    /**
     * Hold the argument values; mText starts as the preset text and is replaced by the field's
     * content when OK is pressed.
     */
    private String mText;
    private String mHint;
    private String mTitle;

    /**
     * Optional and kept only in this field; when it is null, OK closes the dialog without
     * reporting anything.
     */
    SimpleDialogListener mListener;

    public SimpleTextDialog() {
        // Required empty public constructor
    }

    /**
     * Returns null if the dialog was built with a null text and OK has not yet been pressed,
     * because initArgs copies the null through.
     */
    public String getText() {
        return mText;
    }

    public static SimpleTextDialog newInstance(String text) {
        return newInstance(text, null, null);
    }

    public static SimpleTextDialog newInstance(String text, String title) {
        return newInstance(text, title, null);
    }

    /**
     * Any argument may be null; a null title or hint leaves the layout's own value in place, and a
     * null text leaves the field as inflated.
     */
    public static SimpleTextDialog newInstance(String text, String title, String hint) {
        SimpleTextDialog fragment = new SimpleTextDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_HINT, hint);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs at the start of onCreateDialog, so the fields are refilled from the arguments each time
     * the dialog is built, including after the fragment is recreated.
     */
    private void initArgs() {
        if (getArguments() != null) {
            mText = getArguments().getString(ARG_TEXT);
            mTitle = getArguments().getString(ARG_TITLE);
            mHint = getArguments().getString(ARG_HINT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        initArgs();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_simple_text, null);
        builder.setView(view);

        TextView txtTitle = view.findViewById(R.id.txtTitle);
        if (mTitle != null) {
            txtTitle.setText(mTitle);
        }

        final EditText txtText = view.findViewById(R.id.txtText);
        if (mText != null) {
            txtText.setText(mText);
        }

        // Any title containing this fixed phrase, as a plain substring match, switches the field
        // to number-only input.
        if (mTitle != null && mTitle.contains("رمز ورود"))
            txtText.setInputType(InputType.TYPE_CLASS_NUMBER);

        if (mHint != null) {
            txtText.setHint(mHint);
        }

        // Inside the anonymous listener "this" means the listener, so the fragment is captured
        // here to pass to the callback.
        final SimpleTextDialog instance = this;
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Copied before the callback, so the listener sees the edited text through
                // getText.
                mText = txtText.getText().toString();
                if (mListener != null) {
                    mListener.onDialogPositiveClick(instance);
                }
            }
        }).setNegativeButton(R.string.cancel, null);

        AlertDialog dialog = builder.create();

        // getWindow can return null, so the rounded background is applied only when a window
        // exists.
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.dialog_bg_round, null));

        return dialog;
    }

    public void setDialogListener(SimpleDialogListener listener) {
        mListener = listener;
    }

    /**
     * Implemented by callers to receive the dialog itself on OK; the entered string is then read
     * with getText.
     */
    public interface SimpleDialogListener {
        void onDialogPositiveClick(SimpleTextDialog dialog);
        void onDialogNegativeClick(SimpleTextDialog dialog);
    }
}
