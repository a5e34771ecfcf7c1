/*
 * Shows a number picker for an integer range with a title and a unit suffix. The picker itself
 * runs over indices from 0 to max minus min and shows the real numbers as labels, so values are
 * shifted by mMinValue going in and coming back out; OK stores the chosen number and passes the
 * dialog to the listener, which reads it through getValue.
 */
package ir.obrimex.radkituniversal.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import ir.obrimex.radkituniversal.R;

public class SimpleNumberDialog extends DialogFragment {
    private static final String ARG_MIN_VALUE = "ARG_MIN_VALUE";
    private static final String ARG_MAX_VALUE = "ARG_MAX_VALUE";
    private static final String ARG_VALUE = "ARG_VALUE";
    private static final String ARG_VALUE_SUFFIX = "ARG_VALUE_SUFFIX";
    private static final String ARG_TITLE = "ARG_TITLE";

    private int mMinValue, mMaxValue;
    private String mSuffix, mTitle;

    /**
     * Starting value, then the chosen one after OK; it lies within mMinValue to mMaxValue once
     * initArgs has run.
     */
    private int mValue;

    /**
     * Listener for fire events on the dialog
     */
    public interface SimpleDialogListener {
        public void onDialogPositiveClick(SimpleNumberDialog dialog);

        public void onDialogNegativeClick(SimpleNumberDialog dialog);
    }

    SimpleDialogListener mListener;

    public int getValue() {
        return mValue;
    }

    /**
     * Create a new instance of the dialog
     * @return The new instance
     */
    public static SimpleNumberDialog newInstance(String title, int minValue, int maxValue, int value, String suffix) {
        SimpleNumberDialog fragment = new SimpleNumberDialog();

        Bundle args = new Bundle();
        args.putInt(ARG_VALUE, value);
        args.putInt(ARG_MIN_VALUE, minValue);
        args.putInt(ARG_MAX_VALUE, maxValue);
        args.putString(ARG_VALUE_SUFFIX, suffix);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * A missing bundle leaves min, max and value at 0, so the picker offers a single 0.
     */
    private void initArgs() {
        if (getArguments() != null) {
            mMinValue = getArguments().getInt(ARG_MIN_VALUE);
            mMaxValue = getArguments().getInt(ARG_MAX_VALUE);
            mValue = getArguments().getInt(ARG_VALUE);
            mSuffix = getArguments().getString(ARG_VALUE_SUFFIX);
            mTitle = getArguments().getString(ARG_TITLE);

            // An out-of-range start falls back to the minimum rather than the nearest bound: min
            // 5, max 10 and value 12 give 5.
            if (mValue < mMinValue || mValue > mMaxValue)
                mValue = mMinValue;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        initArgs();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_number_picker, null);
        builder.setView(view);

        final TextView txtTitle = view.findViewById(R.id.txtTitle);
        txtTitle.setText(mTitle);

        final TextView txtSuffix = view.findViewById(R.id.text_view_suffix);
        txtSuffix.setText(mSuffix);

        // Picker indices start at 0, the displayed labels at mMinValue
        String[] values = new String[mMaxValue - mMinValue + 1];
        // Requires maxValue to be at least minValue. Example: min 5 and max 8 fill the labels 5,
        // 6, 7 and 8 at indices 0 to 3.
        for (int i = mMinValue; i <= mMaxValue; i++) {
            values[i - mMinValue] = String.valueOf(i);
        }

        final NumberPicker numberPicker = view.findViewById(R.id.number_delay);
        // Labels go in before the range is set, so the label array already covers every index the
        // picker can reach once the maximum is raised.
        numberPicker.setDisplayedValues(values);
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(mMaxValue - mMinValue);
        // Example: min 5 and value 7 select index 2.
        numberPicker.setValue(mValue - mMinValue);

        final SimpleNumberDialog instance = this;
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Turns the index back into the number: index 2 with min 5 gives 7.
                mValue = numberPicker.getValue() + mMinValue;

                if (mListener != null)
                    mListener.onDialogPositiveClick(instance);
            }
        });

        // Cancel only closes the dialog, so mValue keeps the starting value.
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
