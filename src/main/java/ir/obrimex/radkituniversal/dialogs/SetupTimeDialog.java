package ir.obrimex.radkituniversal.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import ir.obrimex.radkituniversal.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * A Dialog for setting time zone, daylight saving time and the day and time of the device
 */
public class SetupTimeDialog extends DialogFragment {
    /**
     * Bundle keys for the six initial values passed to newInstance.
     */
    private static final String ARG_TIMEZONE = "ARG_TIMEZONE";
    private static final String ARG_DST = "ARG_DST";
    private static final String ARG_DAY = "ARG_DAY";
    private static final String ARG_HOUR = "ARG_HOUR";
    private static final String ARG_MINUTE = "ARG_MINUTE";
    private static final String ARG_SECOND = "ARG_SECOND";
    /**
     * After OK, these hold the raw picker values. mTimezone is then the picker index 0..48, not
     * the argument unit. mDST is 0 or 1, and mDay is a spinner position.
     */
    private int mTimezone, mDST, mDay, mHour, mMinute, mSecond;

    /**
     * Listener for fire events on the dialog
     */
    public interface SimpleDialogListener {
        public void onDialogPositiveClick(SetupTimeDialog dialog);

        public void onDialogNegativeClick(SetupTimeDialog dialog);
    }

    SimpleDialogListener mListener;

    /**
     * Get the timezone of device
     *
     * @return The timezone of device
     */
    public int getTimezone() {
        return mTimezone;
    }

    /**
     * Get the DST of device
     *
     * @return The DST of device
     */
    public int getDST() {
        return mDST;
    }

    /**
     * Get the Day of device
     *
     * @return The Day of device
     */
    public int getDay() {
        return mDay;
    }

    /**
     * Get the Hour of device
     *
     * @return The Hour of device
     */
    public int getHour() {
        return mHour;
    }

    /**
     * Get the Minute of device
     *
     * @return The Minute of device
     */
    public int getMinute() {
        return mMinute;
    }

    /**
     * Get the Second of device
     *
     * @return The Second of device
     */
    public int getSecond() {
        return mSecond;
    }

    /**
     * Create a new instance of the dialog
     * @return The new instance
     */
    public static SetupTimeDialog newInstance(int timezone, int DST, int day, int hour, int minute, int second) {
        SetupTimeDialog fragment = new SetupTimeDialog();

        Bundle args = new Bundle();
        args.putInt(ARG_TIMEZONE, timezone);
        args.putInt(ARG_DST, DST);
        args.putInt(ARG_DAY, day);
        args.putInt(ARG_HOUR, hour);
        args.putInt(ARG_MINUTE, minute);
        args.putInt(ARG_SECOND, second);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Keys that are missing fall back to 0 through Bundle.getInt.
     */
    private void initArgs() {
        if (getArguments() != null) {
            mTimezone = getArguments().getInt(ARG_TIMEZONE);
            mDST = getArguments().getInt(ARG_DST);
            mDay = getArguments().getInt(ARG_DAY);
            mHour = getArguments().getInt(ARG_HOUR);
            mMinute = getArguments().getInt(ARG_MINUTE);
            mSecond = getArguments().getInt(ARG_SECOND);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        initArgs();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_time_setup, null);
        builder.setView(view);

        // Each picker index stands for a half-hour step from GMT -12. For example, index 31 is
        // shown as "3.5".
        NumberPicker numberTimezone = view.findViewById(R.id.number_tz);
        numberTimezone.setMinValue(0);  // GMT -12 ( 2 x ( -12 + 12 ) = 0 )
        numberTimezone.setMaxValue(48); // GMT 12 ( 2 x ( 12 + 12 ) = 48 )
        numberTimezone.setFormatter(value -> ("" + (-12 + (double) value * 0.5)));
        // The argument is divided by 4 before it is mapped to half-hour indices. For example,
        // mTimezone 14 gives 2 * (12 + 3.5) = 31. The cast truncates, so a quarter-hour value
        // drops to the lower half hour.
        numberTimezone.setValue((int) (2 * (12 + (double) mTimezone / 4)));

        // This calls NumberPicker's non-public changeValueByOne through reflection, which moves
        // the picker up one step. If the method is missing or the call fails, the stack trace is
        // printed and the dialog is still built.
        try {
            Method changeValueByOne = numberTimezone.getClass().getDeclaredMethod("changeValueByOne", boolean.class);    //Use reflection here to access a non-public API
            changeValueByOne.setAccessible(true);
            changeValueByOne.invoke(numberTimezone, true); //true for increment, false for decrement
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        Switch switchDST = view.findViewById(R.id.switch_dst);
        // Any positive DST argument turns the switch on.
        switchDST.setChecked(mDST > 0);

        Spinner spinnerDay = view.findViewById(R.id.spinner_day);
        // The day argument is used directly as a spinner position, so it must be within the
        // spinner's item count.
        spinnerDay.setSelection(mDay);

        // Values are padded to two digits with a fixed locale, so 5 is shown as "05" whatever the
        // device locale.
        final NumberPicker.Formatter timeFormatter = sec -> String.format(new Locale("en-US"), "%02d", sec);
        NumberPicker numberHour = view.findViewById(R.id.number_hour);
        numberHour.setMinValue(0);
        // The hour range is 0..23 inclusive.
        numberHour.setMaxValue(23);
        numberHour.setFormatter(timeFormatter);
        numberHour.setValue(mHour);

        NumberPicker numberMinutes = view.findViewById(R.id.number_minute);
        numberMinutes.setMinValue(0);
        numberMinutes.setMaxValue(59);
        numberMinutes.setFormatter(timeFormatter);
        numberMinutes.setValue(mMinute);

        NumberPicker numberSeconds = view.findViewById(R.id.number_seconds);
        numberSeconds.setMinValue(0);
        numberSeconds.setMaxValue(59);
        numberSeconds.setFormatter(timeFormatter);
        numberSeconds.setValue(mSecond);

        final SetupTimeDialog dialog = this;

        builder.setPositiveButton(R.string.ok, (DialogInterface di, int i) -> {
            // The raw picker index is stored here, without converting it back to the argument
            // unit.
            mTimezone = numberTimezone.getValue();
            mDST = switchDST.isChecked() ? 1 : 0;
            mDay = spinnerDay.getSelectedItemPosition();
            mHour = numberHour.getValue();
            mMinute = numberMinutes.getValue();
            mSecond = numberSeconds.getValue();

            if (mListener != null)
                mListener.onDialogPositiveClick(dialog);
        });

        // Cancel passes null, so onDialogNegativeClick is never called from this dialog.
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
