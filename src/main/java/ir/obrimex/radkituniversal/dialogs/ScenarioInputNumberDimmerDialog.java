/*
 * Lets the user choose between two categories and a number, and combines them into one integer
 * code. newInstance puts a title and starting value into the arguments, and onCreateDialog loads
 * them with initArgs. It then builds a category picker and a number picker whose range follows the
 * category. On OK the code is written to mValue and handed to the listener registered with
 * setDialogListener, which reads it through getValue.
 */
package ir.obrimex.radkituniversal.dialogs;

import android.app.Dialog;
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

public class ScenarioInputNumberDimmerDialog extends DialogFragment {

    /**
     * Set only through setDialogListener and not saved in the arguments; if it is null, OK stores
     * the value without notifying anyone.
     */
    SimpleDialogListener mListener;
    /**
     * Starts as the value given to newInstance and is replaced only when OK is pressed.
     */
    private int mValue;
    private static final String ARG_VALUE = "ARG_VALUE";
    private static final String ARG_TITLE="ARG_TITLE";
    private String mTitle;

    /**
     * The framework needs this empty constructor when it restores the fragment; callers should use
     * newInstance.
     */
    public ScenarioInputNumberDimmerDialog() {

    }

    /**
     * Before OK this is still the value from the arguments.
     */
    public int getValue(){
        return mValue;
    }
    /**
     * Storing in arguments keeps title and value across fragment recreation; initArgs reads them
     * back under the same keys.
     */
    public static ScenarioInputNumberDimmerDialog newInstance(String title, int input) {
        ScenarioInputNumberDimmerDialog fragment = new ScenarioInputNumberDimmerDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_VALUE, input);
        args.putString(ARG_TITLE,title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Missing arguments leave mValue at 0 and mTitle null, and the title view then shows nothing.
     */
    private void initArgs(){
        if (getArguments() != null) {
            mValue = getArguments().getInt(ARG_VALUE);
            mTitle=getArguments().getString(ARG_TITLE);
        }
    }
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Must run before the title view is filled, since it supplies mTitle.
        initArgs();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_scenario_input, null);
        builder.setView(dialogLayout);
        TextView txtTitle=dialogLayout.findViewById(R.id.txtTitle);
        txtTitle.setText(mTitle);
        final NumberPicker pickerTitles = (NumberPicker) dialogLayout.findViewById(R.id.number_title);
        final NumberPicker pickerDigits = (NumberPicker) dialogLayout.findViewById(R.id.number_digit);
        // Initial number range 1..4 matches category 0, which is selected below.
        pickerDigits.setMinValue(1);
        pickerDigits.setMaxValue(4);
        pickerDigits.setValue(1);
        pickerTitles.setMinValue(0);
        // Only indexes 0 and 1 exist, so the two-entry label array exactly covers the range.
        pickerTitles.setMaxValue(1);
        pickerTitles.setValue(0);
        pickerTitles.setDisplayedValues(new String[]{"سناریو خارجی","ریموت"});
        // Switching category resets the number to 1. Index 0 allows 1..4 and index 1 allows 1..6.
        pickerTitles.setOnValueChangedListener((picker, oldVal, newVal) -> {
            switch (newVal) {
                case 0:
                    pickerDigits.setMinValue(1);
                    pickerDigits.setMaxValue(4);
                    pickerDigits.setValue(1);
                    break;
                case 1:
                    pickerDigits.setMinValue(1);
                    pickerDigits.setMaxValue(6);
                    pickerDigits.setValue(1);
                    break;
            }
        });

        final ScenarioInputNumberDimmerDialog fragment=this;

        // Category 0 keeps the number as is (1..4); category 1 adds 4, giving 5..10. For example,
        // category 1 with number 6 yields 10, and category 0 with number 3 yields 3.
        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
            switch (pickerTitles.getValue()) {
                case 0:
                    mValue= pickerDigits.getValue();
                    break;
                case 1:
                    mValue =  pickerDigits.getValue()+4;
                    break;
            }
            if(mListener!=null){
                mListener.onDialogPositiveClick(fragment);
            }
        });
        // Cancel passes no listener, so it just dismisses and leaves mValue untouched.
        builder.setNegativeButton(R.string.cancel,null);
        AlertDialog alertDialog=builder.create();
        // The window may be null, so the background is set only when one exists.
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.dialog_bg_round,null));
        }
        return alertDialog;
    }

    public void setDialogListener(SimpleDialogListener listener){
        this.mListener=listener;
    }

    /**
     * The dialog is passed back so the receiver can read getValue from it.
     */
    public interface SimpleDialogListener {
        void onDialogPositiveClick(ScenarioInputNumberDimmerDialog dialog);
        void onDialogNegativeClick(ScenarioInputNumberDimmerDialog dialog);
    }
}
