/*
 * Lets the user pick a delay from a fixed list of 92 steps and hands the choice back through a
 * listener. buildDelayValues fills two parallel lists, labels and millisecond values, and their
 * shared positions are the picker positions. getIndexByMillisecond maps a stored delay back to one
 * of those positions. newInstance puts the starting delay into the arguments and onCreateDialog
 * reads it to set up the NumberPicker. The OK handler writes the picked value into the fields
 * returned by getDelay and getDisplayValue before onDialogPositiveClick fires, and the static
 * helpers convert delays without a dialog instance.
 */
package ir.obrimex.radkituniversal.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import ir.obrimex.radkituniversal.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DelayPickerDialog extends DialogFragment {

    /**
     * Optional; when null, OK still records the choice but notifies no one.
     */
    SimpleDialogListener mListener;

    /**
     * Returns the starting delay from the arguments until OK is pressed, then the picked value in
     * milliseconds.
     */
    public int getDelay() {
        return mDelayMillisecond;
    }

    /**
     * Null until OK has been pressed; it is set only from the picked entry, never from the
     * starting delay.
     */
    public String getDisplayValue() {
        return mDisplayValue;
    }

    private String mDisplayValue;
    private int mDelayMillisecond;

    private static final String ARG_MILLISECOND = "ARG_MILLISECOND";

    /**
     * Stores the starting delay in the arguments Bundle, which onCreateDialog reads back; a value
     * not in the list opens the picker at position 0.
     */
    public static DelayPickerDialog newInstance(int delayMillisecond) {
        DelayPickerDialog fragment = new DelayPickerDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_MILLISECOND, delayMillisecond);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * With no arguments, or no stored delay, mDelayMillisecond stays 0 and the picker opens at the
     * first entry.
     */
    private void initArgs() {
        if (getArguments() != null) {
            mDelayMillisecond = getArguments().getInt(ARG_MILLISECOND);
        }
    }

    /**
     * Rebuilds both lists on each call, so it works without showing the dialog; an unmatched value
     * gives the first label, e.g. 1250 ms yields the 0.0 entry at position 0.
     */
    public String getDisplayValueFromMillisecond(int millisecond) {
        List<String> displayValues = new ArrayList<>();
        List<Integer> milliseconds = new ArrayList<>();
        buildDelayValues(displayValues, milliseconds);
        return displayValues.get(getIndexByMillisecond(millisecond, milliseconds));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        initArgs();

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_number_picker, null);
        builder.setView(view);

        // Built per dialog and captured by the OK handler, so the position read there indexes the
        // same lists that supplied the displayed labels.
        final List<String> displayValues = new ArrayList<>();
        final List<Integer> milliseconds = new ArrayList<>();
        buildDelayValues(displayValues, milliseconds);

        final NumberPicker numberPicker = view.findViewById(R.id.number_delay);
        numberPicker.setMinValue(0);
        // The range 0..91 matches the 92 entries, so every position has both a label and a
        // millisecond value.
        numberPicker.setMaxValue(displayValues.size() - 1);
        final String[] displayValuesArray = displayValues.toArray(new String[0]);
        numberPicker.setDisplayedValues(displayValuesArray);
        numberPicker.setValue(getIndexByMillisecond(mDelayMillisecond, milliseconds));

        // Captured so the anonymous listener below can pass the fragment, not the listener object,
        // to the callback.
        final DelayPickerDialog instance = this;

        // Add action buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Both fields are set before the callback, so the listener can read them through
                // getDelay and getDisplayValue.
                mDelayMillisecond = milliseconds.get(numberPicker.getValue());
                mDisplayValue = displayValues.get(numberPicker.getValue());
                if (mListener != null)
                    mListener.onDialogPositiveClick(instance);
            }
        });

        // With a null listener, Cancel only dismisses; the fields keep their previous values and
        // no callback runs.
        builder.setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        // The rounded background is applied only when the dialog has a window.
        if(dialog.getWindow()!=null)
            dialog.getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.dialog_bg_round, null));
        return dialog;
    }


    /**
     * Appends entries in a fixed order that getIndexByMillisecond and getDelayCodeByMillisecond
     * hard-code, so inserting or removing entries shifts their positions. Positions 0–40 hold 0.0
     * to 20.0 s in half-second steps, 41–79 hold 21 to 59 s, 80–84 hold 1 to 5 min, 85 and 86 hold
     * 10 and 15 min, 87–90 hold 20 to 50 min in 10-minute steps, and 91 holds one hour.
     */
    public static void buildDelayValues(List<String> displayValues, List<Integer> milliseconds) {
        double seconds = 0;
        // Half-second steps are exact in binary floating point, so each cast gives an exact
        // multiple of 500 ms, e.g. 2.5 s becomes 2500.
        for (int i = 0; i <= 40; i++) {
            displayValues.add(String.format(new Locale("en-US"), "%.1f ثانیه", seconds));
            milliseconds.add((int) (seconds * 1000));
            seconds += 0.5;
        }

        // After 41 half-second steps seconds is 20.5; this extra step starts the whole-second
        // range at 21 instead of repeating 20.
        seconds += 0.5;

        for (int i = 0; i <= 38; i++) {
            displayValues.add(String.format(new Locale("en-US"), "%.0f ثانیه", seconds));
            milliseconds.add((int) (seconds * 1000));
            seconds++;
        }

        // seconds is 60 after the 39 whole-second steps, so this entry is 1 min, or 60000 ms, at
        // position 80.
        displayValues.add(String.format(new Locale("en-US"), "%.0f دقیقه", seconds / 60d));
        milliseconds.add((int) (seconds * 1000));

        seconds += 60;

        for (int i = 0; i <= 3; i++) {
            displayValues.add(String.format(new Locale("en-US"), "%.0f دقیقه", seconds / 60d));
            milliseconds.add((int) (seconds * 1000));
            seconds += 60;
        }

        displayValues.add(String.format(new Locale("en-US"), "%.0f دقیقه", 10.0));
        milliseconds.add(10 * 60000);

        displayValues.add(String.format(new Locale("en-US"), "%.0f دقیقه", 15.0));
        milliseconds.add(15 * 60000);


        // Reset to 1200 s so the loop produces 20, 30, 40 and 50 min; nothing between 15 and 20
        // min is added.
        seconds = 20 * 60;
        for (int i = 0; i <= 3; i++) {
            displayValues.add(String.format(new Locale("en-US"), "%.0f دقیقه", seconds / 60d));
            milliseconds.add((int) (seconds * 1000));
            seconds += 10 * 60;
        }

        displayValues.add(String.format(new Locale("en-US"), "%.0f ساعت", 1.0));
        milliseconds.add(60 * 60000);
    }

    /**
     * Up to 5 minutes the position comes from an exact match, and 0 is returned when nothing
     * matches. Above that only the whole-minute part counts, so 630000 ms (10.5 min) maps to
     * position 85, the 10 min entry. Any minute count other than 10, 15, 20, 30, 40, 50 or 60
     * gives 0, and the list argument is not read in that branch.
     */
    public static int getIndexByMillisecond(int millisecond, List<Integer> milliseconds) {
        int index = 0;
        if (millisecond <= 5 * 60000) {
            for (int j = 0; j < milliseconds.size(); j++) {
                if (millisecond == milliseconds.get(j)) {
                    index = j;
                }
            }
        } else {
            // Positions 85–91 must match the order of the last entries appended by
            // buildDelayValues.
            switch (millisecond / 60000) {
                case 10:
                    index = 85;
                    break;
                case 15:
                    index = 86;
                    break;
                case 20:
                    index = 87;
                    break;
                case 30:
                    index = 88;
                    break;
                case 40:
                    index = 89;
                    break;
                case 50:
                    index = 90;
                    break;
                case 60:
                    index = 91;
                    break;
            }

        }
        return index;
    }

    /**
     * Uses the same lookup as getIndexByMillisecond up to 5 minutes. Above that it returns 79 plus
     * the minute count, e.g. 15 min gives 94, the same relation that holds for positions 80–84 and
     * their 1 to 5 minutes, rather than a picker position.
     */
    public static int getDelayCodeByMillisecond(int millisecond, List<Integer> milliseconds) {
        int delayCode = 0;
        if (millisecond <= 5 * 60000) {
            for (int j = 0; j < milliseconds.size(); j++) {
                if (millisecond == milliseconds.get(j)) {
                    delayCode = j;
                }
            }
        } else {
            switch (millisecond / 60000) {
                case 10:
                    delayCode = 89;
                    break;
                case 15:
                    delayCode = 94;
                    break;
                case 20:
                    delayCode = 99;
                    break;
                case 30:
                    delayCode = 109;
                    break;
                case 40:
                    delayCode = 119;
                    break;
                case 50:
                    delayCode = 129;
                    break;
                case 60:
                    delayCode = 139;
                    break;
            }

        }
        return delayCode;
    }

    /**
     * A plain field, so a recreated fragment has no listener until this is called again.
     */
    public void setDialogListener(SimpleDialogListener l) {
        mListener = l;
    }

    /**
     * Receives the dialog itself, so the handler can read getDelay and getDisplayValue.
     */
    public interface SimpleDialogListener {
        void onDialogPositiveClick(DelayPickerDialog dialog);

        void onDialogNegativeClick(DelayPickerDialog dialog);

    }
}
