/*
 * Offers a single fixed category and a number from 1 to 20, and returns that number as the chosen
 * code. newInstance stores a title and starting value in the arguments, and onCreateDialog reads
 * them through initArgs before building the layout. On OK, mValue takes the picked number and the
 * listener from setDialogListener is told. getValue then returns it.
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

public class ScenarioInputNumberRemoteDialog extends DialogFragment {

    /**
     * Not part of the saved arguments, so it must be set again after the fragment is recreated;
     * null means OK only stores the value.
     */
    SimpleDialogListener mListener;
    /**
     * Keeps the argument value until OK overwrites it with the picked number.
     */
    private int mValue;
    private static final String ARG_VALUE = "ARG_VALUE";
    private static final String ARG_TITLE="ARG_TITLE";
    private String mTitle;

    /**
     * Needed by the framework to recreate the fragment; newInstance supplies the arguments.
     */
    public ScenarioInputNumberRemoteDialog() {

    }

    /**
     * Returns the argument value before OK and the picked number after.
     */
    public int getValue(){
        return mValue;
    }
    /**
     * The bundle keeps title and value across recreation; initArgs reads them back by the same
     * keys.
     */
    public static ScenarioInputNumberRemoteDialog newInstance(String title, int input) {
        ScenarioInputNumberRemoteDialog fragment = new ScenarioInputNumberRemoteDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_VALUE, input);
        args.putString(ARG_TITLE,title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With no arguments, mValue stays 0 and mTitle null.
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
        // Loads mTitle before the title view is set from it.
        initArgs();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_scenario_input, null);
        builder.setView(dialogLayout);
        TextView txtTitle=dialogLayout.findViewById(R.id.txtTitle);
        txtTitle.setText(mTitle);
        final NumberPicker pickerTitles = (NumberPicker) dialogLayout.findViewById(R.id.number_title);
        final NumberPicker pickerDigits = (NumberPicker) dialogLayout.findViewById(R.id.number_digit);
        // Numbers run 1..20 and start at 1.
        pickerDigits.setMinValue(1);
        pickerDigits.setMaxValue(20);
        pickerDigits.setValue(1);
        pickerTitles.setMinValue(0);
        // Minimum and maximum are both 0, so the category picker shows one label and cannot be
        // moved.
        pickerTitles.setMaxValue(0);
        pickerTitles.setValue(0);
        pickerTitles.setDisplayedValues(new String[]{"سناریو خارجی"});
        pickerTitles.setOnValueChangedListener((picker, oldVal, newVal) -> {
            switch (newVal) {
                case 0:
                    pickerDigits.setMinValue(1);
                    pickerDigits.setMaxValue(20);
                    pickerDigits.setValue(1);
                    break;
            }
        });



        final ScenarioInputNumberRemoteDialog fragment=this;
        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
            // Only category 0 exists, so the code is the number itself; for example, picking 7
            // gives 7.
            switch (pickerTitles.getValue()) {
                case 0:
                    mValue= pickerDigits.getValue();
                    break;
            }
            if(mListener!=null){
                mListener.onDialogPositiveClick(fragment);
            }
        });
        // Cancel dismisses without touching mValue.
        builder.setNegativeButton(R.string.cancel,null);
        AlertDialog alertDialog=builder.create();
        // The rounded background is applied only if the dialog has a window.
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.dialog_bg_round,null));
        }
        return alertDialog;
    }

    public void setDialogListener(SimpleDialogListener listener){
        this.mListener=listener;
    }

    /**
     * The dialog is passed so the receiver can call getValue.
     */
    public interface SimpleDialogListener {
        void onDialogPositiveClick(ScenarioInputNumberRemoteDialog dialog);
        void onDialogNegativeClick(ScenarioInputNumberRemoteDialog dialog);
    }
}
