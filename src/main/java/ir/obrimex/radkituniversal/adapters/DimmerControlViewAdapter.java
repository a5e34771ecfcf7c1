/*
 * Shows each dimmer output as a row with a name, an on/off switch, a 0 to 255 brightness slider
 * shown as a percent, and a device serial label. The switch and slider send their changes to a
 * DimmerManipulationListener. Slider updates during a drag are throttled by a Handler timer that
 * reopens a gate every 250 ms, and the final value is always sent when the drag ends. A long press
 * on the name, allowed only when the admin view is on, opens a rename or remove menu. removeOutput
 * and addOutput change the shared list and send the matching RecyclerView notifications.
 */
package ir.obrimex.radkituniversal.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.radkituniversal.model.appliances.DimmerInfo;

import java.util.List;

/**
 * Dimmer outputs RecyclerView Adapter
 */
public class DimmerControlViewAdapter extends RecyclerView.Adapter<DimmerControlViewAdapter.ViewHolder> {

    private static final String TAG = "ThermostatControlViewAdapter";
    /**
     * The caller's list is kept by reference and is changed in place by removeOutput, addOutput
     * and the slider handlers.
     */
    private List<DimmerInfo> mOutputs;
    private Context mContext;
    private DimmerManipulationListener mListener;

    /**
     * Constructor
     *
     * @param context  The current context
     * @param mOutputs Array of outputs
     * @param listener The listener object
     */
    public DimmerControlViewAdapter(final Context context,
                                    final List<DimmerInfo> mOutputs,
                                    final DimmerManipulationListener listener) {
        this.mOutputs = mOutputs;
        mContext = context;
        mListener = listener;
    }

    @NonNull
    @Override
    public DimmerControlViewAdapter.ViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, final int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_dimmer, viewGroup, false);

        return new DimmerControlViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final DimmerControlViewAdapter.ViewHolder viewHolder, final int position) {
        final DimmerInfo output = mOutputs.get(position);
        viewHolder.textViewOutputNumber.setText(output.getOutputName());
        // setProgress here reports fromUser as false, so a slider listener left on a recycled
        // holder returns at once and does not send this value to the listener.
        viewHolder.seekBarOutputValue.setProgress(output.getOutputValue());
        // The switch is derived from the value alone, so any value above 0 shows as on.
        viewHolder.switchDimmerOnOff.setChecked(output.getOutputValue() > 0);
        viewHolder.textViewOutputValue.setText("- " + valueToPercent(output.getOutputValue()) + "%");
        // Formats as R, the output number, " - S/" and the serial; for example output 3 of serial
        // 1234 shows "R3 - S/1234".
        viewHolder.textViewDeviceSerial.setText("R" + output.getOutputNo() + " - S/" + output.getDeviceSerial());

        viewHolder.layoutDetail.setVisibility(View.VISIBLE);

        // Reset first so a recycled row never keeps a PENDING border; only PENDING gets the
        // rounded background.
        viewHolder.cardViewBorder.setBackgroundColor(Color.TRANSPARENT);
        switch (output.getOutputStatus()) {
            case OFF:
            case ON:
                viewHolder.cardViewBorder.setBackgroundColor(Color.TRANSPARENT);
                break;
            case PENDING:
                viewHolder.cardViewBorder.setBackgroundResource(R.drawable.bg_rounded);
                break;
            case UNKNOWN:
                viewHolder.cardViewBorder.setBackgroundColor(Color.TRANSPARENT);
                break;
        }

        viewHolder.switchDimmerOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // check item index
                int itemIndex = viewHolder.getAdapterPosition();
                if (itemIndex < 0) return;

                // get item
                final DimmerInfo output = mOutputs.get(itemIndex);
                if (mListener != null) {
                    // isChecked already holds the new state when the click arrives, so checked
                    // sends onSwitchOn and unchecked sends onSwitchOff.
                    if (viewHolder.switchDimmerOnOff.isChecked()) {
                        mListener.onSwitchOn(output, itemIndex);
                    } else {
                        mListener.onSwitchOff(output, itemIndex);
                    }
                }
            }
        });

        viewHolder.seekBarOutputValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Each bind creates a new listener, so the timer state belongs to one row's slider and
            // is reset on rebinding.
            private Handler invokeTimerHandler;
            private boolean canInvoke = true;

            // While a drag is in progress this reopens the gate and reposts itself every 250 ms,
            // so onProgressChanged passes at most one update per tick. Moves between ticks are
            // dropped until the stop event.
            private Runnable invokeTimer = new Runnable() {
                @Override
                public void run() {
                    canInvoke = true;
                    invokeTimerHandler.postDelayed(this, 250);
                }
            };

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Slider moves caused by code are ignored, and the gate closes before the position
                // check, so even a dropped update waits for the next tick.
                if (!fromUser) return;
                if (!canInvoke) return;
                canInvoke = false;

                // check item index
                int itemIndex = viewHolder.getAdapterPosition();
                if (itemIndex < 0) return;

                // get item
                final DimmerInfo output = mOutputs.get(itemIndex);
                // The model's value is updated in place before the listener is called, so the
                // listener reads the new value from the object it receives.
                output.setOutputValue(progress);
                viewHolder.textViewOutputValue.setText("- " + valueToPercent(progress) + "%");


                if (mListener != null) {
                    mListener.onChangeValue(output, itemIndex);
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                // A new Handler is created on each drag start and posts the timer at once, so the
                // first move of a drag is let through.
                invokeTimerHandler = new Handler();
                invokeTimerHandler.post(invokeTimer);
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                // Stops the repeating timer. Without this the runnable would keep reposting itself
                // after the drag ends.
                if (invokeTimerHandler != null) {
                    invokeTimerHandler.removeCallbacks(invokeTimer);
                }

                // check item index
                int itemIndex = viewHolder.getAdapterPosition();
                if (itemIndex < 0) return;

                // get item
                final DimmerInfo output = mOutputs.get(itemIndex);
                // Stores the slider's final position and reports it through onStopTrackingTouch,
                // so the last value reaches the listener even when throttling dropped it.
                output.setOutputValue(seekBar.getProgress());

                if (mListener != null) {
                    mListener.onStopTrackingTouch(output, itemIndex);
                }
            }
        });

        viewHolder.textViewOutputNumber.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed when the admin view is off, and
                // no menu is shown.
                if (!Settings.isAdminViewEnabled(mContext)) {
                    return false;
                }
                final int pos = viewHolder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    // A row with no position still consumes the long press, but shows no menu.
                    return true;
                }
                // Position and output are captured when the menu opens and passed unchanged to the
                // listener when an item is picked.
                final DimmerInfo clickedOutput = mOutputs.get(pos);
                PopupMenu popup = new PopupMenu(mContext, viewHolder.textViewOutputNumber);
                popup.inflate(R.menu.switch_menu);

                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        int itemId = item.getItemId();
                        if (itemId == R.id.item_remove_switch) {
                            if (mListener != null) {
                                mListener.onRemove(clickedOutput, pos);
                            }
                        } else if (itemId == R.id.item_rename_switch) {
                            if (mListener != null) {
                                mListener.onEdit(clickedOutput, pos);
                            }
                        }

                        // Returns false after calling the listener.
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
     * View Holder
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewOutputNumber;
        TextView textViewOutputValue;
        TextView textViewDeviceSerial;
        SeekBar seekBarOutputValue;
        Switch switchDimmerOnOff;
        RelativeLayout parentLayout;
        RelativeLayout cardViewBorder;
        RelativeLayout layoutDetail;

        /**
         * Constructor
         *
         * @param itemView The inflated view
         */
        public ViewHolder(final View itemView) {
            super(itemView);
            textViewOutputNumber = itemView.findViewById(R.id.text_view_output_number);
            textViewOutputValue = itemView.findViewById(R.id.txt_output_value);
            textViewDeviceSerial = itemView.findViewById(R.id.text_view_device_serial);
            seekBarOutputValue = itemView.findViewById(R.id.seek_bar_output_value);
            switchDimmerOnOff = itemView.findViewById(R.id.switch_dimmer_on_off);
            parentLayout = itemView.findViewById(R.id.parent_layout);
            cardViewBorder = itemView.findViewById(R.id.card_view_border);
            layoutDetail = itemView.findViewById(R.id.layout_dimmer_detail);
        }
    }

    /**
     * remove output by position
     *
     * @param position position of output
     */
    public void removeOutput(int position) {
        // Removes from the shared list before notifying, so the list and the adapter agree on the
        // count. An out-of-range position throws from List.remove.
        mOutputs.remove(position);
        notifyItemRemoved(position);
        // Rebinds the rows from the removed position onward, so their click handlers read
        // positions that match the shortened list.
        notifyItemRangeChanged(position, getItemCount());
    }

    /**
     * add output
     *
     * @param dimmerInfo dimmer information
     */
    public void addOutput(final DimmerInfo dimmerInfo) {
        mOutputs.add(dimmerInfo);
        // After add the new item is last. For example, a list of 3 grows to 4 and index 3 is
        // reported as inserted.
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * Convert value to percent
     *
     * @param value int value
     * @return % value
     */
    private static int valueToPercent(final int value) {
        // Maps 0 to 255 onto 0 to 100 with truncation toward zero. For example, 255 gives 100, 128
        // gives 50 (50.19) and 200 gives 78 (78.43).
        return (int) ((float) value / 255.0 * 100.0);
    }

    /**
     * Manipulation Listener
     */
    public interface DimmerManipulationListener {
        // edit dimmer name
        void onEdit(final DimmerInfo dimmerInfo, final int position);

        // when remove dimmer
        void onRemove(final DimmerInfo dimmerInfo, final int position);

        // switch on
        void onSwitchOn(final DimmerInfo dimmerInfo, final int position);

        // switch off
        void onSwitchOff(final DimmerInfo dimmerInfo, final int position);

        // click on item
        void onClick(final DimmerInfo dimmerInfo, final int position);

        // user change value of dimmer
        void onChangeValue(final DimmerInfo dimmerInfo, final int position);

        // stop tracking value
        void onStopTrackingTouch(final DimmerInfo dimmerInfo, final int position);
    }
}
