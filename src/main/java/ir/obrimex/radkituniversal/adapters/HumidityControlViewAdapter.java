/*
 * Shows each humidity-control output as a card and lets the user change its set point, its band of
 * change and its mode in place. onBindViewHolder fills a recycled row from the ThermostatInfo at
 * that position and attaches click handlers. Those handlers look up the row's current position
 * when clicked, change the shared list entry and the row's views directly, then report the change
 * through ThermostatManipulationListener. Number dialogs and the popup menu need mContext to be an
 * AppCompatActivity. removeOutput, addOutput and clearOutputs change the same list and send the
 * matching RecyclerView notifications.
 */
package ir.obrimex.radkituniversal.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.dialogs.SimpleNumberDialog;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.radkituniversal.model.appliances.ThermostatInfo;

import java.util.List;
import java.util.Locale;

public class HumidityControlViewAdapter extends RecyclerView.Adapter<HumidityControlViewAdapter.ViewHolder> {
    private static final String TAG = "HumidityControlViewAdapter";
    /**
     * The constructor stores the caller's list reference, so the caller and this adapter share one
     * list. Edits made here, and by the add, remove and clear methods, are visible to both.
     */
    private List<ThermostatInfo> mOutputs;
    /**
     * Used for the popup menu, the admin-view setting and the support fragment manager. The
     * fragment manager use casts it to AppCompatActivity, so any other Context type throws
     * ClassCastException when a number dialog opens.
     */
    private Context mContext;
    private ThermostatManipulationListener mListener;

    public HumidityControlViewAdapter(Context mContext, List<ThermostatInfo> mOutputs, ThermostatManipulationListener listener) {
        this.mOutputs = mOutputs;
        this.mContext = mContext;
        this.mListener = listener;
    }

    /**
     * Callbacks fire after the item and its row have already been updated locally, so the listener
     * only has to persist or send the new value. A position is passed as well so the receiver can
     * update the matching row.
     */
    public interface ThermostatManipulationListener {
        void onChangeSettTemp(ThermostatInfo outputInfo, int position);
        void onChangeDiffTemp(ThermostatInfo outputInfo, int position);
        void onChangeMode(ThermostatInfo outputInfo, int position);
        void onClick(ThermostatInfo appliance, int position);
        void onEdit(ThermostatInfo appliance, int position);
        void onRemove(ThermostatInfo appliance, int position);
    }

    /**
     * Looks up every child view once per inflated row, so rebinding a recycled row needs no
     * further findViewById calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        ImageView imageViewOutputMode, imageViewOutputStatus;
        TextView textViewOutputNumber, textViewCurrentTemp, textViewSettTemp, textViewDiffTemp, textViewSettTempTitle, textViewDiffTempTitle, textViewDeviceSerial;
        RelativeLayout parentLayout, cardViewBorder;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            this.imageViewOutputMode = (ImageView) itemView.findViewById(R.id.image_view_thermostat_mode);

            this.imageViewOutputStatus = (ImageView) itemView.findViewById(R.id.image_view_status);

            this.textViewOutputNumber = (TextView) itemView.findViewById(R.id.text_view_output_number);

            this.textViewCurrentTemp = (TextView) itemView.findViewById(R.id.text_view_current_temp);

            this.textViewSettTemp = (TextView) itemView.findViewById(R.id.text_view_sett_temp);

            this.textViewSettTempTitle = (TextView) itemView.findViewById(R.id.text_view_sett_temp_title);

            this.textViewDiffTemp = (TextView) itemView.findViewById(R.id.text_view_diff_temp);

            this.textViewDiffTempTitle = (TextView) itemView.findViewById(R.id.text_view_diff_temp_title);

            this.textViewDeviceSerial = (TextView) itemView.findViewById(R.id.text_view_device_serial);

            this.parentLayout = (RelativeLayout) itemView.findViewById(R.id.parent_layout);

            this.cardViewBorder = (RelativeLayout) itemView.findViewById(R.id.card_view_border);

        }

    }

    @NonNull
    @Override
    public HumidityControlViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        // attachToRoot is false because RecyclerView attaches the row itself. The parent is still
        // passed so the row's layout params resolve against it.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_thermostat, viewGroup, false);

        HumidityControlViewAdapter.ViewHolder holder = new HumidityControlViewAdapter.ViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull final HumidityControlViewAdapter.ViewHolder viewHolder, int i) {
        final ThermostatInfo thermostatInfo = mOutputs.get(i);

        viewHolder.textViewSettTempTitle.setText(" تنظیم");

        viewHolder.textViewDiffTempTitle.setText(" تغییرات");

        viewHolder.textViewOutputNumber.setText(thermostatInfo.getOutputName());

        // The float reading is cast to int, which truncates rather than rounds: 45.7 shows as "45
        // %". A fixed locale is passed so the number format does not depend on the device default.
        viewHolder.textViewCurrentTemp.setText(String.format(new Locale("en-US"), "%d %%", (int) thermostatInfo.getCurrentTemp()));

        viewHolder.textViewDiffTemp.setText(String.format(new Locale("en-US"), "%d %%", thermostatInfo.getDiffTemp()));

        viewHolder.textViewSettTemp.setText(String.format(new Locale("en-US"), "%d %%", thermostatInfo.getSettTemp()));

        // Builds the subtitle from the output number and the serial, for example output 3 on
        // serial 1234 gives "R3 - S/1234".
        viewHolder.textViewDeviceSerial.setText("R" + thermostatInfo.getOutputNo() + " - S/" + thermostatInfo.getDeviceSerial());

        viewHolder.textViewDeviceSerial.setVisibility(View.VISIBLE);

        // MIN_VALUE or 255 means the value is not available
        if (thermostatInfo.getCurrentTemp() == Float.MIN_VALUE || thermostatInfo.getCurrentTemp() == 255)
            viewHolder.textViewCurrentTemp.setText("_");

        // These checks run after the formatted text has been set, so they overwrite it with "_"
        // when the value is a sentinel.
        if (thermostatInfo.getDiffTemp() == Integer.MIN_VALUE || thermostatInfo.getDiffTemp() == 255)
            viewHolder.textViewDiffTemp.setText("_");

        if (thermostatInfo.getSettTemp() == Integer.MIN_VALUE || thermostatInfo.getSettTemp() == 255)
            viewHolder.textViewSettTemp.setText("_");

        // Icon for each of the four modes. The mode-button handler further down steps through
        // these same icons when the mode changes.
        switch (thermostatInfo.getOutputMode()) {
            case On:
                viewHolder.imageViewOutputMode.setImageResource(R.drawable.ic_power_green_24dp);
                break;
            case Off:
                viewHolder.imageViewOutputMode.setImageResource(R.drawable.ic_power_red_24dp);
                break;
            case Heater:
                viewHolder.imageViewOutputMode.setImageResource(R.drawable.humidity_humidifier);
                break;
            case Cooler:
                viewHolder.imageViewOutputMode.setImageResource(R.drawable.humidity_drier);
                break;
        }

        // Resets the border to transparent on every bind. Without this, a recycled row that last
        // showed a PENDING item would keep its rounded border.
        viewHolder.cardViewBorder.setBackgroundColor(0);

        switch (thermostatInfo.getOutputStatus())
        {
            case ON:
                viewHolder.imageViewOutputStatus.setBackgroundColor(Color.parseColor("#00A86B"));
                break;
            case OFF:
                viewHolder.imageViewOutputStatus.setBackgroundColor(Color.parseColor("#B22222"));
                break;
            case UNKNOWN:
                viewHolder.imageViewOutputStatus.setBackgroundColor(Color.parseColor("#57A0D3"));
                break;
            // PENDING uses the same status colour as UNKNOWN and also adds the rounded border,
            // which is the only visible difference between the two.
            case PENDING:
                viewHolder.imageViewOutputStatus.setBackgroundColor(Color.parseColor("#57A0D3"));
                viewHolder.cardViewBorder.setBackgroundResource(R.drawable.bg_rounded);
                break;
        }

        // Opens a 0 to 100 percent picker seeded with the current set point.
        viewHolder.textViewSettTemp.setOnClickListener(view -> {
            // The position is read when the click happens rather than taken from the bind index i,
            // because rows can move after binding. NO_POSITION means the row is being removed or
            // has not been laid out yet, so the click is ignored.
            final int pos = viewHolder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION)
                return;
            final ThermostatInfo thermostatInfo1 = mOutputs.get(pos);
            SimpleNumberDialog dialog = SimpleNumberDialog.newInstance("رطوبت تنظیم", 0, 100, thermostatInfo1.getSettTemp(), "%");
            dialog.setDialogListener(new SimpleNumberDialog.SimpleDialogListener() {
                @Override
                public void onDialogPositiveClick(SimpleNumberDialog dialog) {
                    // On confirm, the row text and the model are both updated here before the
                    // listener is told. The displayed value therefore changes even without a
                    // rebind.
                    viewHolder.textViewSettTemp.setText(String.format(new Locale("en-US"),  "%d %%", dialog.getValue()));
                    thermostatInfo1.setSettTemp(dialog.getValue());
                    if (mListener != null)
                        mListener.onChangeSettTemp(thermostatInfo1, pos);

                }

                @Override
                public void onDialogNegativeClick(SimpleNumberDialog dialog) {
                }
            });

            // Shows the dialog through the activity's fragment manager, using TAG as the fragment
            // tag.
            dialog.show(((AppCompatActivity)mContext).getSupportFragmentManager(), TAG);
        });

        viewHolder.textViewDiffTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int pos = viewHolder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION)
                    return;
                final ThermostatInfo thermostatInfo1 = mOutputs.get(pos);
                // The band of change is limited to 1 to 50 percent, so it can never be set to zero
                // from this dialog.
                SimpleNumberDialog dialog = SimpleNumberDialog.newInstance("تغییرات رطوبت", 1, 50, thermostatInfo1.getDiffTemp(), "%");
                dialog.setDialogListener(new SimpleNumberDialog.SimpleDialogListener() {
                    @Override
                    public void onDialogPositiveClick(SimpleNumberDialog dialog) {
                        viewHolder.textViewDiffTemp.setText(String.format(new Locale("en-US"), "%d %%", dialog.getValue()));
                        thermostatInfo1.setDiffTemp(dialog.getValue());
                        if (mListener != null)
                            mListener.onChangeDiffTemp(thermostatInfo1, pos);
                    }

                    @Override
                    public void onDialogNegativeClick(SimpleNumberDialog dialog) {
                    }
                });
                dialog.show(((AppCompatActivity)mContext).getSupportFragmentManager(), TAG);
            }
        });

        // Each tap moves to the next mode in a fixed cycle: Off to On, On to Heater, Heater to
        // Cooler, Cooler back to Off. The icon and the model both change immediately.
        viewHolder.imageViewOutputMode.setOnClickListener(view -> {
            final int pos = viewHolder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION)
                return;
            final ThermostatInfo thermostatInfo1 = mOutputs.get(pos);

            ThermostatInfo.OutputMode mode = thermostatInfo1.getOutputMode();

            switch (mode){
                case On:
                    viewHolder.imageViewOutputMode.setImageResource(R.drawable.humidity_humidifier);
                    thermostatInfo1.setOutputMode(ThermostatInfo.OutputMode.Heater);
                    break;
                case Off:
                    viewHolder.imageViewOutputMode.setImageResource(R.drawable.ic_power_green_24dp);
                    thermostatInfo1.setOutputMode(ThermostatInfo.OutputMode.On);
                    break;
                case Heater:
                    viewHolder.imageViewOutputMode.setImageResource(R.drawable.humidity_drier);
                    thermostatInfo1.setOutputMode(ThermostatInfo.OutputMode.Cooler);
                    break;
                case Cooler:
                    viewHolder.imageViewOutputMode.setImageResource(R.drawable.ic_power_red_24dp);
                    thermostatInfo1.setOutputMode(ThermostatInfo.OutputMode.Off);
                    break;
            }
           // The listener is called after every tap, and it receives the already-advanced mode.
           if (mListener != null)
               mListener.onChangeMode(thermostatInfo1, pos);
        });

        viewHolder.textViewOutputNumber.setOnLongClickListener(view -> {
            // Returns false when admin view is off, so the long press is not consumed.
            if (!Settings.isAdminViewEnabled(mContext))
                return false;

            final int pos = viewHolder.getAdapterPosition();
            // The long press is still reported as handled, but no menu is shown for a row that has
            // no position.
            if (pos == RecyclerView.NO_POSITION) {
                return true;
            }
            // The item and its position are captured now, and the menu callbacks later use those
            // captured values.
            final ThermostatInfo thermostatInfo1 = mOutputs.get(pos);

            PopupMenu popupMenu = new PopupMenu(mContext, viewHolder.textViewOutputNumber);

            popupMenu.inflate(R.menu.switch_menu);

            popupMenu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {

                    case R.id.item_remove_switch:
                        if (mListener != null)
                            mListener.onRemove(thermostatInfo1, pos);
                        break;
                    case R.id.item_rename_switch:
                        if (mListener != null)
                            mListener.onEdit(thermostatInfo1, pos);
                        break;
                }
                // Returning false leaves the menu item click unconsumed after the listener has
                // been called.
                return false;
            });

            popupMenu.show();
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return mOutputs.size();
    }

    public void removeOutput(int pos) {
        // The item is removed from the shared list before notifying, so the adapter's count
        // already matches when RecyclerView re-queries it.
        mOutputs.remove(pos);
        notifyItemRemoved(pos);
        // Rebinds the rows from pos onward so their click handlers and displayed contents follow
        // the shifted items.
        notifyItemRangeChanged(pos, getItemCount());
    }

    public void addOutput(ThermostatInfo output) {
        mOutputs.add(output);
        // After the append, the new item sits at index size - 1. For example, with 3 items the new
        // one lands at index 3, and the count becomes 4.
        notifyItemInserted(getItemCount() - 1);
    }

    public void clearOutputs() {
        mOutputs.clear();
        // A full refresh is used because every row is gone and no single range change describes
        // that.
        notifyDataSetChanged();
    }


}
