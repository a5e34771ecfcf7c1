/*
 * A text prompt whose layout adds a checkbox: ticking the box shows a warning text and unticking
 * it hides the warning again. Arguments travel as in the plain prompt: newInstance packs text,
 * title and hint into the Bundle, and onCreateDialog reads them through initArgs and fills the
 * views. On OK the entered text is stored in mText, and the listener receives both the fragment
 * and the checkbox state read at that moment, so the caller can act on the text and the choice
 * together.
 */
package ir.obrimex.radkituniversal.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import ir.obrimex.radkituniversal.R;

public class SimpleTextDialogCheckBoxed extends DialogFragment {

    private static final String ARG_HINT = "ARG_HINT";
    private static final String ARG_TEXT = "ARG_TEXT";
    private static final String ARG_TITLE = "ARG_TITLE";
    private String mText;
    private String mHint;
    private String mTitle;

    /**
     * Optional; when it is null, OK only closes the dialog.
     */
    SimpleDialogListener mListener;

    public SimpleTextDialogCheckBoxed() {
        // Required empty public constructor
    }

    /**
     * Holds the preset text until OK is pressed, then the text typed into the field.
     */
    public String getText() {
        return mText;
    }

    public static SimpleTextDialogCheckBoxed newInstance(String text) {
        return newInstance(text, null, null);
    }

    public static SimpleTextDialogCheckBoxed newInstance(String text, String title) {
        return newInstance(text, title, null);
    }

    /**
     * A null title or hint keeps the layout's own value, and a null text leaves the field as
     * inflated.
     */
    public static SimpleTextDialogCheckBoxed newInstance(String text, String title, String hint) {
        SimpleTextDialogCheckBoxed fragment = new SimpleTextDialogCheckBoxed();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_HINT, hint);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called from onCreateDialog, so the fields are refilled from the arguments each time the
     * dialog is rebuilt.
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
        // This layout must contain txtTitle, txtText, checkbox_id and text_warning, since each is
        // looked up and used without a null check.
        View view = inflater.inflate(R.layout.dialog_simple_text_checkbox, null);
        builder.setView(view);

        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        if (mTitle != null) {
            txtTitle.setText(mTitle);
        }

        final EditText txtText = (EditText) view.findViewById(R.id.txtText);
        if (mText != null) {
            txtText.setText(mText);
        }

        if (mHint != null) {
            txtText.setHint(mHint);
        }

        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox_id);
        final TextView textWarning = (TextView) view.findViewById(R.id.text_warning);

        // The warning starts with whatever visibility the layout gives it; this listener only
        // changes it on toggles, and GONE removes it from the layout instead of leaving a blank
        // gap.
        checkBox.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                textWarning.setVisibility(View.VISIBLE);
            }
            else {
                textWarning.setVisibility(View.GONE);
            }
        });

        // Captured so the lambda passes the fragment itself to the listener.
        final SimpleTextDialogCheckBoxed instance = this;
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            // The checkbox is read at click time, so the state passed on is the one shown when OK
            // was pressed.
            mText = txtText.getText().toString();
            if (mListener != null) {
                mListener.onDialogPositiveClick(instance, checkBox.isChecked());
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
     * The boolean is the checkbox state at the moment OK was pressed.
     */
    public interface SimpleDialogListener {
        void onDialogPositiveClick(SimpleTextDialogCheckBoxed dialog, boolean checked);
        void onDialogNegativeClick(SimpleTextDialogCheckBoxed dialog);
    }
}
