/*
 * Lists thermostat-style outputs for humidity control, lets the user select one row and edit its
 * setpoint, difference and mode in place. The constructor wraps each ThermostatInfo in a
 * ThermostatOutputBean carrying a selection flag. onBindViewHolder fills a row from the model and
 * attaches click handlers. Those handlers write changes straight into the same ThermostatInfo
 * objects the caller passed in, then rebind rows with notifyItemChanged. Tapping any editable part
 * of a row also runs the row click handler, which moves the single selection that
 * getSelectedOutput later reports.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.dialogs.SimpleNumberDialog;
import ir.obrimex.radkituniversal.model.appliances.ThermostatInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SelectHumidityControlViewAdapter extends RecyclerView.Adapter<SelectHumidityControlViewAdapter.ViewHolder> {

    private static final String TAG = "SelectHumidityCont";

    private Context mContext;
    /**
     * Holds one bean per ThermostatInfo, in the constructor's order; every click handler indexes
     * this list by adapter position.
     */
    private List<ThermostatOutputBean> mThermostatOutputBeans = new ArrayList<>();

    private int mContainerHeight;
    /**
     * Index of the selected row, or -1 before any row has been tapped; the row click handler uses
     * it to clear the previous selection.
     */
    private int mLastSelectedItem = -1;

    /**
     * Every bean starts unselected. The beans keep references to the given ThermostatInfo objects,
     * so edits made here are visible to the caller, but items added to the caller's list
     * afterwards are not shown.
     */
    public SelectHumidityControlViewAdapter(Context context, List<ThermostatInfo> thermostatOutputs) {
        for (ThermostatInfo info : thermostatOutputs){
            ThermostatOutputBean bean = new ThermostatOutputBean(info, false);
            mThermostatOutputBeans.add(bean);
        }
        mContext = context;
    }

    /**
     * Returns the last bean flagged selected, or null when none is. The row click handler clears
     * the old flag before setting a new one, so at most one flag is ever set.
     */
    public ThermostatOutputBean getSelectedOutput() {
        ThermostatOutputBean result = null;
        for (ThermostatOutputBean item : mThermostatOutputBeans) {
            if (item.isSelected())
                result = item;
        }
        return result;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_thermostat, parent, false);
        mContainerHeight = parent.getMeasuredHeight();
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ThermostatOutputBean outputBean = mThermostatOutputBeans.get(position);
        final ThermostatInfo thermostatOutputInfo = outputBean.getThermostatOutputInfo();

        holder.textViewSettTempTitle.setText(" تنظیم");
        holder.textViewDiffTempTitle.setText(" تغییرات");

        holder.textViewOutputNumber.setText(thermostatOutputInfo.getOutputName());

        // Prints each value as an integer followed by a literal percent sign. The current reading
        // is a float, so the cast truncates it: 45.7 shows as "45 %".
        holder.textViewCurrentTemp.setText(String.format(new Locale("en-US"), "%d %%", (int) thermostatOutputInfo.getCurrentTemp()));
        holder.textViewDiffTemp.setText(String.format(new Locale("en-US"), "%d %%",thermostatOutputInfo.getDiffTemp()));
        holder.textViewSettTemp.setText(String.format(new Locale("en-US"), "%d %%", thermostatOutputInfo.getSettTemp()));

        // A sentinel reading replaces the number just written with an underscore. The current
        // value is checked against Float.MIN_VALUE or -64, and the two settings against
        // Integer.MIN_VALUE or -128.
        if (thermostatOutputInfo.getCurrentTemp() == Float.MIN_VALUE || thermostatOutputInfo.getCurrentTemp() == -64){
            holder.textViewCurrentTemp.setText("_");
        }

        if (thermostatOutputInfo.getDiffTemp() == Integer.MIN_VALUE || thermostatOutputInfo.getDiffTemp() == -128){
            holder.textViewDiffTemp.setText("_");
        }

        if (thermostatOutputInfo.getSettTemp() == Integer.MIN_VALUE || thermostatOutputInfo.getSettTemp() == -128){
            holder.textViewSettTemp.setText("_");
        }

        // These icons follow the same cycle that the mode click handler steps through.
        switch (thermostatOutputInfo.getOutputMode()){
            case Heater:
                holder.imageViewOutputMode.setImageResource(R.drawable.humidity_humidifier);
                break;
            case Cooler:
                holder.imageViewOutputMode.setImageResource(R.drawable.humidity_drier);
                break;
            case Off:
                holder.imageViewOutputMode.setImageResource(R.drawable.ic_power_red_24dp);
                break;
            case On:
                holder.imageViewOutputMode.setImageResource(R.drawable.ic_power_green_24dp);
                break;
            default:
                break;
        }

        // PENDING and UNKNOWN share one color, so the status strip shows only three distinct
        // looks.
        switch (thermostatOutputInfo.getOutputStatus()){
            case OFF:
                holder.imageViewOutputStatus.setBackgroundColor(Color.parseColor("#B22222"));
                break;
            case ON:
                holder.imageViewOutputStatus.setBackgroundColor(Color.parseColor("#00A86B"));
                break;
            case PENDING:
                holder.imageViewOutputStatus.setBackgroundColor(Color.parseColor("#57A0D3"));
                break;
            case UNKNOWN:
                holder.imageViewOutputStatus.setBackgroundColor(Color.parseColor("#57A0D3"));
                break;
            default:
                break;
        }

        // The selected row gets a rounded border drawable; an unselected row clears it to
        // transparent, because a recycled holder may still carry the border.
        if (outputBean.isSelected) {
            holder.cardViewBorder.setBackgroundResource(R.drawable.bg_rounded);
        } else {
            holder.cardViewBorder.setBackgroundColor(0);
        }

        // Reads the position when the click happens, not from the bind argument, so the handler
        // still targets the right row after items move. It then opens a dialog limited to 0–100,
        // seeded with the current setpoint.
        holder.textViewSettTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int pos = holder.getAdapterPosition();

                ThermostatInfo thermostatOutputInfo = mThermostatOutputBeans.get(pos).getThermostatOutputInfo();
                SimpleNumberDialog dialog = SimpleNumberDialog.newInstance(
                        "رطوبت تنظیم", 0, 100, thermostatOutputInfo.getSettTemp(), "%");
                dialog.setDialogListener(new SimpleNumberDialog.SimpleDialogListener() {
                    @Override
                    public void onDialogPositiveClick(SimpleNumberDialog dialog) {
                        // On confirmation the label is updated at once, the value is stored in the
                        // shared ThermostatInfo, and the row is rebound from the model.
                        holder.textViewSettTemp.setText(String.format(new Locale("en-US"), "%d %%",dialog.getValue()));
                        thermostatOutputInfo.setSettTemp(dialog.getValue());
                        notifyItemChanged(pos);
                    }

                    @Override
                    public void onDialogNegativeClick(SimpleNumberDialog dialog) { }
                });

                // mContext must be an AppCompatActivity, or this cast throws ClassCastException.
                dialog.show(((AppCompatActivity) mContext).getSupportFragmentManager(), TAG);

                // Editing a field also selects its row, by running the row click handler directly.
                holder.parentLayout.callOnClick();
            }
        });

        holder.textViewDiffTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int pos = holder.getAdapterPosition();

                ThermostatInfo thermostatOutputInfo = mThermostatOutputBeans.get(pos).getThermostatOutputInfo();
                // Works the same way as the setpoint dialog, except the difference is limited to
                // 1–50.
                SimpleNumberDialog dialog = SimpleNumberDialog.newInstance(
                        "تغییرات رطوبت", 1, 50, thermostatOutputInfo.getDiffTemp(), "%");
                dialog.setDialogListener(new SimpleNumberDialog.SimpleDialogListener() {
                    @Override
                    public void onDialogPositiveClick(SimpleNumberDialog dialog) {
                        holder.textViewDiffTemp.setText(String.format(new Locale("en-US"), "%d %%",dialog.getValue()));
                        thermostatOutputInfo.setDiffTemp(dialog.getValue());
                        notifyItemChanged(pos);
                    }

                    @Override
                    public void onDialogNegativeClick(SimpleNumberDialog dialog) { }
                });

                dialog.show(((AppCompatActivity) mContext).getSupportFragmentManager(), TAG);

                holder.parentLayout.callOnClick();
            }
        });


        // Each tap moves the mode one step through the cycle Heater, Cooler, Off, On, then Heater
        // again. The icon and the model are changed together, with no rebind.
        holder.imageViewOutputMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                ThermostatInfo thermostatOutputInfo = mThermostatOutputBeans.get(pos).getThermostatOutputInfo();

                ThermostatInfo.OutputMode mode = thermostatOutputInfo.getOutputMode();

                switch (mode){
                    case Heater:
                        holder.imageViewOutputMode.setImageResource(R.drawable.humidity_drier);
                        thermostatOutputInfo.setOutputMode(ThermostatInfo.OutputMode.Cooler);
                        break;
                    case Cooler:
                        holder.imageViewOutputMode.setImageResource(R.drawable.ic_power_red_24dp);
                        thermostatOutputInfo.setOutputMode(ThermostatInfo.OutputMode.Off);
                        break;
                    case Off:
                        holder.imageViewOutputMode.setImageResource(R.drawable.ic_power_green_24dp);
                        thermostatOutputInfo.setOutputMode(ThermostatInfo.OutputMode.On);
                        break;
                    case On:
                        holder.imageViewOutputMode.setImageResource(R.drawable.humidity_humidifier);
                        thermostatOutputInfo.setOutputMode(ThermostatInfo.OutputMode.Heater);
                        break;
                    default:
                        break;
                }

                holder.parentLayout.callOnClick();
            }
        });

        // Moves the selection. For example, with row 2 selected, tapping row 0 clears row 2,
        // resets its status and rebinds it, then selects and rebinds row 0. Tapping the already
        // selected row just rebinds it.
        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = holder.getAdapterPosition();


            if (mLastSelectedItem != -1 && mLastSelectedItem != pos) {
                mThermostatOutputBeans.get(mLastSelectedItem).setSelected(false);
                // The row that loses the selection also has its status reset to UNKNOWN, so on
                // rebind its status strip takes the PENDING/UNKNOWN color.
                mThermostatOutputBeans.get(mLastSelectedItem).getThermostatOutputInfo().setOutputStatus(ThermostatInfo.OutputStatus.UNKNOWN);
                notifyItemChanged(mLastSelectedItem);
            }

            mThermostatOutputBeans.get(pos).setSelected(true);
            notifyItemChanged(pos);

            mLastSelectedItem = pos;
        }
    });
    }

    @Override
    public int getItemCount() {
        return mThermostatOutputBeans.size();
    }

    /**
     * Looks up the row's child views once, when the row is inflated, so binding does not repeat
     * findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        ImageView imageViewOutputMode;
        ImageView imageViewOutputStatus;

        TextView textViewOutputNumber;
        TextView textViewCurrentTemp;
        TextView textViewSettTemp;
        TextView textViewSettTempTitle;
        TextView textViewDiffTemp;
        TextView textViewDiffTempTitle;
        RelativeLayout parentLayout;
        RelativeLayout cardViewBorder;

        public ViewHolder(View itemView) {
            super(itemView);

            imageViewOutputMode = (ImageView)itemView.findViewById(R.id.image_view_thermostat_mode);
            imageViewOutputStatus = (ImageView)itemView.findViewById(R.id.image_view_status);
            textViewOutputNumber = (TextView)itemView.findViewById(R.id.text_view_output_number);
            textViewCurrentTemp = (TextView)itemView.findViewById(R.id.text_view_current_temp);
            textViewSettTemp = (TextView)itemView.findViewById(R.id.text_view_sett_temp);
            textViewSettTempTitle = (TextView) itemView.findViewById(R.id.text_view_sett_temp_title);
            textViewDiffTemp = (TextView)itemView.findViewById(R.id.text_view_diff_temp);
            textViewDiffTempTitle = (TextView) itemView.findViewById(R.id.text_view_diff_temp_title);
            parentLayout = (RelativeLayout)itemView.findViewById(R.id.parent_layout);
            cardViewBorder = (RelativeLayout)itemView.findViewById(R.id.card_view_border);
        }
    }

    /**
     * Pairs a ThermostatInfo with this adapter's selection flag; the flag lives here and not on
     * the model.
     */
    public class ThermostatOutputBean {
        private ThermostatInfo thermostatOutputInfo;
        private boolean isSelected;

        ThermostatOutputBean(ThermostatInfo thermostatOutputInfo, boolean isSelected) {
            this.thermostatOutputInfo = thermostatOutputInfo;
            this.isSelected = isSelected;
        }

        public ThermostatInfo getThermostatOutputInfo() {
            return thermostatOutputInfo;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }
    }
}
