/*
 * Shows a list of thermostat outputs as RecyclerView rows and lets the user change each output's
 * set temperature, temperature difference and mode from the row itself. Binding reads a
 * ThermostatInfo from the caller's list, formats its current, set and difference temperatures,
 * replaces placeholder readings with "_" and colors the status view. A tap on the set or
 * difference text opens a SimpleNumberDialog. A confirmed value updates the text, is written into
 * the ThermostatInfo, and is then reported to the ThermostatManipulationListener. A tap on the
 * mode icon cycles the mode in place the same way, and an admin-only long press on the name offers
 * remove and rename.
 */
package ir.obrimex.radkituniversal.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.dialogs.SimpleNumberDialog;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.radkituniversal.model.appliances.ThermostatInfo;

import java.util.List;
import java.util.Locale;

public class ThermostatControlViewAdapter extends RecyclerView.Adapter<ThermostatControlViewAdapter.ViewHolder> {
    private static final String TAG = "ThermostatControlViewAdapter";
    /**
     * Backing list shared with the caller. The dialogs and mode taps write directly into its
     * items, and removeOutput and addOutput change the list itself.
     */
    private List<ThermostatInfo> mOutputs;
    /**
     * Must be an AppCompatActivity, because the temperature dialogs are shown through its support
     * FragmentManager. Any other Context throws ClassCastException when the set or difference text
     * is tapped.
     */
    private Context mContext;
    private ThermostatManipulationListener mListener;

    /**
     * Callbacks fired after the adapter has already written the change into the ThermostatInfo.
     * Each receives the item and its adapter position.
     */
    public interface ThermostatManipulationListener {
        void onClick(ThermostatInfo thermostatInfo, int position);

        void onEdit(ThermostatInfo thermostatInfo, int position);

        void onRemove(ThermostatInfo thermostatInfo, int position);

        void onChangeMode(ThermostatInfo thermostatInfo, int position);

        void onChangeSettTemp(ThermostatInfo thermostatInfo, int position);

        void onChangeDiffTemp(ThermostatInfo thermostatInfo, int position);
    }


    public ThermostatControlViewAdapter(Context context, List<ThermostatInfo> items, ThermostatManipulationListener listener) {
        this.mOutputs = items;
        this.mContext = context;
        this.mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        final View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_thermostat, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {
        ThermostatInfo t = mOutputs.get(i);
        // Working copy used only for the displayed value. The placeholder checks below look at the
        // raw reading instead.
        float currentTemp = t.getCurrentTemp();

        // readings below -25 are shown as 38.5 minus the raw value
        if(currentTemp < -25)
            currentTemp = 38.5f - currentTemp;

        viewHolder.textViewSettTempTitle.setText(" تنظیم");
        viewHolder.textViewDiffTempTitle.setText(" تغییرات");

        viewHolder.textViewOutputNumber.setText(t.getOutputName());
        // One decimal place, e.g. a reading of 23.46 shows as "23.5 °C". The difference and set
        // temperatures are shown as whole numbers.
        viewHolder.textViewCurrentTemp.setText(String.format(new Locale("en-US"),
                "%.1f °C",
                currentTemp));
        viewHolder.textViewDiffTemp.setText(String.format(new Locale("en-US"),
                "%d °C",
                t.getDiffTemp()));
        viewHolder.textViewSettTemp.setText(String.format(new Locale("en-US"),
                "%d °C",
                t.getSettTemp()));

        // Combines output number and serial, e.g. output 3 on device 1024 shows "R3 - S/1024".
        viewHolder.textViewDeviceSerial.setText("R" + t.getOutputNo() +
                " - S/" + t.getDeviceSerial());
        viewHolder.textViewDeviceSerial.setVisibility(View.VISIBLE);

        // Placeholder readings overwrite the formatted text with "_". The test uses the raw
        // reading, so a raw -64 shows "_" even though the adjusted value would be 38.5 + 64 =
        // 102.5.
        if(t.getCurrentTemp() == Float.MIN_VALUE
                || t.getCurrentTemp() == -64)
            viewHolder.textViewCurrentTemp.setText("_");

        // The difference and set temperatures use Integer.MIN_VALUE or -128 in the same way,
        // replacing the number with "_".
        if(t.getDiffTemp() == Integer.MIN_VALUE
                || t.getDiffTemp() == -128)
            viewHolder.textViewDiffTemp.setText("_");

        if(t.getSettTemp() == Integer.MIN_VALUE
                || t.getSettTemp() == -128)
            viewHolder.textViewSettTemp.setText("_");

        // Each mode has its own icon. The mode tap handler below uses the same icons, so the two
        // must stay in step.
        switch (t.getOutputMode()) {
            case Heater:
                viewHolder.imageViewOutputMode.setImageResource(R.drawable.sun);
                break;
            case Cooler:
                viewHolder.imageViewOutputMode.setImageResource(R.drawable.ice);
                break;
            case On:
                viewHolder.imageViewOutputMode.setImageResource(R.drawable.ic_power_green_24dp);
                break;
            case Off:
                viewHolder.imageViewOutputMode.setImageResource(R.drawable.ic_power_red_24dp);
                break;
        }

        // The border is reset first because holders are reused. Without this, a row that once
        // showed PENDING would keep the rounded border after its status changed.
        viewHolder.cardViewBorder.setBackgroundColor(Color.TRANSPARENT);
        // ON, OFF and PENDING each get a distinct color. UNKNOWN shares the PENDING color and
        // differs from it only by having no border.
        switch (t.getOutputStatus()) {
            case ON:
                viewHolder.imageViewOutputStatus.setBackgroundColor(Color.parseColor("#00A86B"));
                break;
            case OFF:
                viewHolder.imageViewOutputStatus.setBackgroundColor(Color.parseColor("#B22222"));
                break;
            case PENDING:
                viewHolder.imageViewOutputStatus.setBackgroundColor(Color.parseColor("#57A0D3"));
                viewHolder.cardViewBorder.setBackgroundResource(R.drawable.bg_rounded);
                break;
            case UNKNOWN:
                viewHolder.imageViewOutputStatus.setBackgroundColor(Color.parseColor("#57A0D3"));
                break;
        }
        // Listeners are reattached on every bind and look up the item by the holder's current
        // adapter position, so they act on whichever row the holder shows now.
        viewHolder.textViewSettTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = viewHolder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION)
                    return;
                final ThermostatInfo thermostatInfo = mOutputs.get(pos);
                // Offers whole degrees from 0 to 80, starting at the current set temperature. The
                // last argument is the unit label.
                SimpleNumberDialog settTempDialog = SimpleNumberDialog.newInstance(
                        "دمای تنظیم",
                        0,
                        80,
                        thermostatInfo.getSettTemp(),
                        "°C");

                // On confirm, the text is updated first, then the model, then the listener. Cancel
                // leaves everything unchanged.
                settTempDialog.setDialogListener(new SimpleNumberDialog.SimpleDialogListener() {
                    @Override
                    public void onDialogPositiveClick(SimpleNumberDialog dialog) {
                        viewHolder.textViewSettTemp.setText(String.format(new Locale("en-US"),
                                "%d °C",
                                dialog.getValue()));
                        thermostatInfo.setSettTemp(dialog.getValue());
                        if (mListener != null)
                            mListener.onChangeSettTemp(thermostatInfo, pos);
                    }

                    @Override
                    public void onDialogNegativeClick(SimpleNumberDialog dialog) {

                    }
                });

                settTempDialog.show(((AppCompatActivity) mContext).getSupportFragmentManager(), TAG);
            }
        });

        viewHolder.textViewDiffTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = viewHolder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION)
                    return;
                final ThermostatInfo thermostatInfo = mOutputs.get(pos);
                // Same flow for the temperature difference, limited to 1 to 15 degrees.
                SimpleNumberDialog diffTempDialog = SimpleNumberDialog.newInstance(
                        "تغییرات دما",
                        1,
                        15,
                        thermostatInfo.getDiffTemp(),
                        "°C");

                diffTempDialog.setDialogListener(new SimpleNumberDialog.SimpleDialogListener() {
                    @Override
                    public void onDialogPositiveClick(SimpleNumberDialog dialog) {
                        viewHolder.textViewDiffTemp.setText(String.format(new Locale("en-US"),
                                "%d °C",
                                dialog.getValue()));
                        thermostatInfo.setDiffTemp(dialog.getValue());
                        if (mListener != null)
                            mListener.onChangeDiffTemp(thermostatInfo, pos);
                    }

                    @Override
                    public void onDialogNegativeClick(SimpleNumberDialog dialog) {

                    }
                });

                diffTempDialog.show(((AppCompatActivity) mContext).getSupportFragmentManager(), TAG);
            }
        });

        viewHolder.imageViewOutputMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = viewHolder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION)
                    return;
                ThermostatInfo thermostatInfo = mOutputs.get(pos);
                ThermostatInfo.OutputMode mode = thermostatInfo.getOutputMode();
                // Cycles Heater, Cooler, Off, On and back to Heater, updating icon and model
                // together. For example, a Cooler output becomes Off and shows the red power icon.
                switch (mode) {
                    case Heater:
                        viewHolder.imageViewOutputMode.setImageResource(R.drawable.ice);
                        thermostatInfo.setOutputMode(ThermostatInfo.OutputMode.Cooler);
                        break;
                    case Cooler:
                        viewHolder.imageViewOutputMode.setImageResource(R.drawable.ic_power_red_24dp);
                        thermostatInfo.setOutputMode(ThermostatInfo.OutputMode.Off);
                        break;
                    case Off:
                        viewHolder.imageViewOutputMode.setImageResource(R.drawable.ic_power_green_24dp);
                        thermostatInfo.setOutputMode(ThermostatInfo.OutputMode.On);
                        break;
                    case On:
                        viewHolder.imageViewOutputMode.setImageResource(R.drawable.sun);
                        thermostatInfo.setOutputMode(ThermostatInfo.OutputMode.Heater);
                        break;
                }

                // The listener is called after the model has changed, so it sees the new mode.
                if (mListener != null)
                    mListener.onChangeMode(thermostatInfo, pos);
            }
        });

        viewHolder.textViewOutputNumber.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Outside admin view the long press is declined and no menu opens.
                if (!Settings.isAdminViewEnabled(mContext))
                    return false;

                int pos = viewHolder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION)
                    return true;

                final ThermostatInfo clickedOutput = mOutputs.get(pos);

                PopupMenu popup = new PopupMenu(mContext, viewHolder.textViewOutputNumber);
                popup.inflate(R.menu.switch_menu);

                // Only remove and rename are handled. Any other item id in the menu falls to
                // default and does nothing. Both handled items pass the position captured when the
                // menu opened.
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.item_remove_switch:
                                if (mListener != null)
                                    mListener.onRemove(clickedOutput, pos);
                                break;
                            case R.id.item_rename_switch:
                                if (mListener != null)
                                    mListener.onEdit(clickedOutput, pos);
                                break;
                            default:
                                break;
                        }
                        return false;
                    }
                });

                popup.show();
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mOutputs.size();
    }

    /**
     * Removes the item from the shared list, animates the row out, and rebinds rows from that
     * position so later rows show their shifted items.
     */
    public void removeOutput(int position) {
        mOutputs.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, getItemCount());
    }

    /**
     * Appends and animates the new last row, whose index is size minus one after the add.
     */
    public void addOutput(ThermostatInfo thermostat) {
        mOutputs.add(thermostat);
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * Caches the row's views, found once by id when the row is created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageViewOutputMode;
        ImageView imageViewOutputStatus;
        TextView textViewOutputNumber;
        TextView textViewCurrentTemp;
        TextView textViewSettTemp;
        TextView textViewSettTempTitle;
        TextView textViewDiffTemp;
        TextView textViewDiffTempTitle;
        TextView textViewDeviceSerial;
        RelativeLayout parentLayout;
        RelativeLayout cardViewBorder;

        public ViewHolder(View itemView) {
            super(itemView);
            imageViewOutputMode = (ImageView) itemView.findViewById(R.id.image_view_thermostat_mode);
            imageViewOutputStatus = (ImageView) itemView.findViewById(R.id.image_view_status);
            textViewOutputNumber = (TextView) itemView.findViewById(R.id.text_view_output_number);
            textViewCurrentTemp = (TextView) itemView.findViewById(R.id.text_view_current_temp);
            textViewSettTemp = (TextView) itemView.findViewById(R.id.text_view_sett_temp);
            textViewSettTempTitle= (TextView) itemView.findViewById(R.id.text_view_sett_temp_title);
            textViewDiffTemp = (TextView) itemView.findViewById(R.id.text_view_diff_temp);
            textViewDiffTempTitle= (TextView) itemView.findViewById(R.id.text_view_diff_temp_title);
            textViewDeviceSerial = (TextView) itemView.findViewById(R.id.text_view_device_serial);
            parentLayout = (RelativeLayout) itemView.findViewById(R.id.parent_layout);
            cardViewBorder = (RelativeLayout) itemView.findViewById(R.id.card_view_border);
        }
    }
}
