/*
 * Shows a dialog where the user picks a category and a number within it, then folds the two into
 * one integer. newInstance stores a title and a starting value in the fragment arguments, and
 * onCreateDialog reads them back before building the view. The dialog has two linked
 * NumberPickers: whenever the category changes, the number picker gets a new range. On OK the
 * combined value goes into mValue and the listener set through setDialogListener is notified. The
 * listener then reads the result with getValue.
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

public class ScenarioInputNumberDialog extends DialogFragment {

    /**
     * Receives the OK callback; when null, OK only stores the value. It lives in a field, not in
     * the arguments, so a fragment recreated by the framework has no listener until
     * setDialogListener is called again.
     */
    SimpleDialogListener mListener;
    /**
     * Holds the starting value from the arguments until OK replaces it with the combined code.
     */
    private int mValue;
    private static final String ARG_VALUE = "ARG_VALUE";
    private static final String ARG_TITLE="ARG_TITLE";
    private String mTitle;

    /**
     * The fragment framework needs this empty public constructor to recreate the dialog; use
     * newInstance to pass the title and value.
     */
    public ScenarioInputNumberDialog() {

    }

    /**
     * Returns the argument value until OK is pressed, then the combined code from the pickers.
     */
    public int getValue(){
        return mValue;
    }


    /**
     * Title and value go into the arguments bundle rather than fields, so they survive recreation
     * and are read back by initArgs.
     */
    public static ScenarioInputNumberDialog newInstance(String title, int input) {
        ScenarioInputNumberDialog fragment = new ScenarioInputNumberDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_VALUE, input);
        args.putString(ARG_TITLE,title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without arguments mValue stays 0 and mTitle stays null.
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
        // Arguments are loaded first because the title view below is filled from mTitle.
        initArgs();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_scenario_input, null);
        builder.setView(dialogLayout);
        TextView txtTitle=dialogLayout.findViewById(R.id.txtTitle);
        txtTitle.setText(mTitle);
        final NumberPicker pickerTitles = (NumberPicker) dialogLayout.findViewById(R.id.number_title);
        final NumberPicker pickerDigits = (NumberPicker) dialogLayout.findViewById(R.id.number_digit);
        // Starts on category 0 with numbers 1..4, which matches what the change listener sets for
        // index 0.
        pickerDigits.setMinValue(1);
        pickerDigits.setMaxValue(4);
        pickerDigits.setValue(1);
        pickerTitles.setMinValue(0);
        pickerTitles.setMaxValue(2);
        pickerTitles.setValue(0);
        // One label per category index 0..2; the array has to cover every index in the picker's
        // range.
        pickerTitles.setDisplayedValues(new String[]{"سناریو خارجی","ورودی","ریموت"});
        // Each category change resets the number to 1, so an earlier choice never carries over.
        // Category 0 offers 1..4, and categories 1 and 2 offer 1..12.
        pickerTitles.setOnValueChangedListener((picker, oldVal, newVal) -> {
            switch (newVal) {
                case 0:
                    pickerDigits.setMinValue(1);
                    pickerDigits.setMaxValue(4);
                    pickerDigits.setValue(1);
                    break;
                case 1:
                case 2:
                    pickerDigits.setMinValue(1);
                    pickerDigits.setMaxValue(12);
                    pickerDigits.setValue(1);
                    break;
            }
        });

        final ScenarioInputNumberDialog fragment=this;

        // Maps the pair to disjoint ranges: category 0 gives 1..4, category 1 adds 4 for 5..16,
        // and category 2 adds 16 for 17..28. For example, category 1 with number 5 gives 9, and
        // category 2 with number 12 gives 28.
        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
            switch (pickerTitles.getValue()) {
                case 0:
                    mValue= pickerDigits.getValue();
                    break;
                case 1:
                    mValue =  pickerDigits.getValue()+4;
                    break;
                case 2:
                    mValue =  pickerDigits.getValue()+16;
                    break;
            }
            if(mListener!=null){
                mListener.onDialogPositiveClick(fragment);
            }
        });
        // Cancel only closes the dialog; mValue keeps whatever it held.
        builder.setNegativeButton(R.string.cancel,null);
        AlertDialog alertDialog=builder.create();
        // getWindow can return null, so the rounded background is applied only when a window
        // exists.
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.dialog_bg_round,null));
        }
        return alertDialog;
    }

    public void setDialogListener(SimpleDialogListener listener){
        this.mListener=listener;
    }

    /**
     * Each callback passes the dialog itself, so the receiver can call getValue on it.
     */
    public interface SimpleDialogListener {
        void onDialogPositiveClick(ScenarioInputNumberDialog dialog);
        void onDialogNegativeClick(ScenarioInputNumberDialog dialog);
    }
}
