/*
 * Lists thermostat outputs in a RecyclerView, showing the current, set and difference
 * temperatures, the output mode and a status colour, and lets the user select a row and edit it in
 * place. The constructor wraps each ThermostatInfo in an unselected ThermostatOutputBean.
 * onBindViewHolder fills a row from its ThermostatInfo and attaches listeners that change that
 * same object. The set and difference temperatures are edited through SimpleNumberDialog, and the
 * mode icon cycles through four modes; each of these actions also triggers the row's own click,
 * which moves the selection there using mLastSelectedItem. getSelectedOutput reports the selected
 * bean to the caller, and mContext must be an AppCompatActivity because the dialogs are shown
 * through its support fragment manager.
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
import androidx.recyclerview.widget.RecyclerView;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.dialogs.SimpleNumberDialog;
import ir.obrimex.radkituniversal.model.appliances.ThermostatInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SelectThermostatViewAdapter extends RecyclerView.Adapter<SelectThermostatViewAdapter.ViewHolder> {

    /**
     * Used as the fragment tag when the number dialogs are shown.
     */
    private final static String TAG = "SelectThermostatViewAda";

    /**
     * Adapter position of the last selected row, or -1 before any selection; the row click handler
     * uses it to clear the previous selection.
     */
    private int mLastSelectedItem = -1;
    private Context mContext;

    private List<ThermostatOutputBean> mThermostatOutputBeans;

    private int mContainerHeight;


    /**
     * Pairs a ThermostatInfo with the row's selection flag, which onBindViewHolder turns into the
     * highlighted border.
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

    public class ViewHolder extends RecyclerView.ViewHolder {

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

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageViewOutputMode = itemView.findViewById(R.id.image_view_thermostat_mode);
            imageViewOutputStatus = itemView.findViewById(R.id.image_view_status);
            textViewOutputNumber = itemView.findViewById(R.id.text_view_output_number);
            textViewCurrentTemp = itemView.findViewById(R.id.text_view_current_temp);
            textViewSettTemp = itemView.findViewById(R.id.text_view_sett_temp);
            textViewSettTempTitle = itemView.findViewById(R.id.text_view_sett_temp_title);
            textViewDiffTemp = itemView.findViewById(R.id.text_view_diff_temp);
            textViewDiffTempTitle = itemView.findViewById(R.id.text_view_diff_temp_title);
            parentLayout = itemView.findViewById(R.id.parent_layout);
            cardViewBorder = itemView.findViewById(R.id.card_view_border);
        }

    }

    /**
     * Every output starts unselected; the ThermostatInfo references are stored as given, so edits
     * made in the rows change the caller's objects.
     */
    public SelectThermostatViewAdapter(Context context, List<ThermostatInfo> thermostatOutputs) {
        mThermostatOutputBeans = new ArrayList<>();
        for (ThermostatInfo thermostatOutputInfo : thermostatOutputs)
            mThermostatOutputBeans.add(new ThermostatOutputBean(thermostatOutputInfo, false));
        mContext = context;
    }

    /**
     * Scans every bean and returns the last selected one in list order, or null when no row has
     * been selected.
     */
    public ThermostatOutputBean getSelectedOutput() {
        ThermostatOutputBean thermostatOutputBeanResult = null;
        for (ThermostatOutputBean switchBean : mThermostatOutputBeans) {
            if (switchBean.isSelected())
                thermostatOutputBeanResult = switchBean;
        }
        return thermostatOutputBeanResult;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Create a new view, which defines the UI of the list item
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_thermostat, viewGroup, false);

        // Records the parent's current measured height each time a holder is created.
        mContainerHeight = viewGroup.getMeasuredHeight();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int i) {
        final ThermostatOutputBean thermostatOutputBean = mThermostatOutputBeans.get(i);
        final ThermostatInfo thermostatOutputInfo = thermostatOutputBean.getThermostatOutputInfo();

        // Persian field titles reading "setting" and "changes".
        viewHolder.textViewSettTempTitle.setText(" تنظیم");
        viewHolder.textViewDiffTempTitle.setText(" تغییرات");
        viewHolder.textViewOutputNumber.setText(thermostatOutputInfo.getOutputName());
        // Temperatures are formatted with a fixed locale rather than the device default. The
        // current temperature keeps one decimal, so 23.46 becomes "23.5 °C", while the set and
        // difference values are printed as whole numbers.
        viewHolder.textViewCurrentTemp.setText(String.format(new Locale("en-US"), "%.1f °C", thermostatOutputInfo.getCurrentTemp()));
        viewHolder.textViewDiffTemp.setText(String.format(new Locale("en-US"), "%d °C", thermostatOutputInfo.getDiffTemp()));
        viewHolder.textViewSettTemp.setText(String.format(new Locale("en-US"), "%d °C", thermostatOutputInfo.getSettTemp()));

        // These checks run after the text is set, so a value equal to one of the markers replaces
        // the number with "_". Float.MIN_VALUE is the smallest positive float, not the most
        // negative one. The current temperature uses -64 as its second marker, and the two integer
        // fields use -128.
        if (thermostatOutputInfo.getCurrentTemp() == Float.MIN_VALUE || thermostatOutputInfo.getCurrentTemp() == -64)
            viewHolder.textViewCurrentTemp.setText("_");

        if (thermostatOutputInfo.getDiffTemp() == Integer.MIN_VALUE || thermostatOutputInfo.getDiffTemp() == -128)
            viewHolder.textViewDiffTemp.setText("_");

        if (thermostatOutputInfo.getSettTemp() == Integer.MIN_VALUE || thermostatOutputInfo.getSettTemp() == -128)
            viewHolder.textViewSettTemp.setText("_");

        switch (thermostatOutputInfo.getOutputMode()) {
            case Heater:
                viewHolder.imageViewOutputMode.setImageResource(R.drawable.sun);
                break;
            case Cooler:
                viewHolder.imageViewOutputMode.setImageResource(R.drawable.ice);
                break;
            case Off:
                viewHolder.imageViewOutputMode.setImageResource(R.drawable.ic_power_red_24dp);
                break;
            case On:
                viewHolder.imageViewOutputMode.setImageResource(R.drawable.ic_power_green_24dp);
                break;
        }


        // PENDING and UNKNOWN share the same blue, so colour tells apart only OFF, ON and the
        // other two together.
        switch (thermostatOutputInfo.getOutputStatus()) {
            case OFF:
                viewHolder.imageViewOutputStatus.setBackgroundColor(Color.parseColor("#B22222"));
                break;
            case ON:
                viewHolder.imageViewOutputStatus.setBackgroundColor(Color.parseColor("#00A86B"));
                break;
            case PENDING:
                viewHolder.imageViewOutputStatus.setBackgroundColor(Color.parseColor("#57A0D3"));
                break;
            case UNKNOWN:
                viewHolder.imageViewOutputStatus.setBackgroundColor(Color.parseColor("#57A0D3"));
                break;
        }

        // The border follows the bean's flag, so a row's selection change appears only after
        // notifyItemChanged redraws that row.
        if (thermostatOutputBean.isSelected) {
            viewHolder.cardViewBorder.setBackgroundResource(R.drawable.bg_rounded);
        } else {
            viewHolder.cardViewBorder.setBackgroundColor(Color.TRANSPARENT);
        }

        // Opens a number picker limited to 0–80 and seeded with the current set temperature.
        // Confirming writes the value to the label and the model and redraws the row; cancelling
        // changes nothing.
        viewHolder.textViewSettTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time and captured, and the dialog callback later
                // uses it for notifyItemChanged.
                final int i = viewHolder.getAdapterPosition();
                final ThermostatInfo output = mThermostatOutputBeans.get(i).getThermostatOutputInfo();

                SimpleNumberDialog dialog = SimpleNumberDialog.newInstance("دمای تنظیم", 0, 80, output.getSettTemp(), "°C");
                dialog.setDialogListener(new SimpleNumberDialog.SimpleDialogListener() {
                    @Override
                    public void onDialogPositiveClick(SimpleNumberDialog dialog) {
                        viewHolder.textViewSettTemp.setText(String.format(new Locale("en-US"), "%d °C", dialog.getValue()));
                        output.setSettTemp(dialog.getValue());
                        notifyItemChanged(i);
                    }

                    @Override
                    public void onDialogNegativeClick(SimpleNumberDialog dialog) {
                    }
                });
                // The cast requires mContext to be an AppCompatActivity; any other Context throws
                // ClassCastException here.
                dialog.show(((AppCompatActivity) mContext).getSupportFragmentManager(), TAG);
                // show() returns without waiting for the user, so the row is selected as soon as
                // the editor opens, even if the dialog is then cancelled.
                viewHolder.parentLayout.callOnClick();
            }
        });

        // Follows the same flow as the set temperature, but the picker is limited to 1–15.
        viewHolder.textViewDiffTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int i = viewHolder.getAdapterPosition();
                final ThermostatInfo output = mThermostatOutputBeans.get(i).getThermostatOutputInfo();

                SimpleNumberDialog dialog = SimpleNumberDialog.newInstance("تغییرات دما", 1, 15, output.getDiffTemp(), "°C");
                dialog.setDialogListener(new SimpleNumberDialog.SimpleDialogListener() {
                    @Override
                    public void onDialogPositiveClick(SimpleNumberDialog dialog) {
                        viewHolder.textViewDiffTemp.setText(String.format(new Locale("en-US"), "%d °C", dialog.getValue()));
                        output.setDiffTemp(dialog.getValue());
                        notifyItemChanged(i);
                    }

                    @Override
                    public void onDialogNegativeClick(SimpleNumberDialog dialog) {
                    }
                });
                dialog.show(((AppCompatActivity) mContext).getSupportFragmentManager(), TAG);
                viewHolder.parentLayout.callOnClick();
            }
        });

        // Each tap moves the mode one step through the cycle Heater, Cooler, Off, On and back to
        // Heater. It updates the icon directly without redrawing the row, then selects the row.
        viewHolder.imageViewOutputMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int i = viewHolder.getAdapterPosition();
                final ThermostatInfo thermostatOutputInfo = mThermostatOutputBeans.get(i).getThermostatOutputInfo();

                ThermostatInfo.OutputMode outputMode = thermostatOutputInfo.getOutputMode();

                switch (outputMode) {
                    case Heater:
                        viewHolder.imageViewOutputMode.setImageResource(R.drawable.ice);
                        thermostatOutputInfo.setOutputMode(ThermostatInfo.OutputMode.Cooler);
                        break;

                    case Cooler:
                        viewHolder.imageViewOutputMode.setImageResource(R.drawable.ic_power_red_24dp);
                        thermostatOutputInfo.setOutputMode(ThermostatInfo.OutputMode.Off);
                        break;

                    case Off:
                        viewHolder.imageViewOutputMode.setImageResource(R.drawable.ic_power_green_24dp);
                        thermostatOutputInfo.setOutputMode(ThermostatInfo.OutputMode.On);
                        break;

                    case On:
                        viewHolder.imageViewOutputMode.setImageResource(R.drawable.sun);
                        thermostatOutputInfo.setOutputMode(ThermostatInfo.OutputMode.Heater);
                        break;

                }

                viewHolder.parentLayout.callOnClick();
            }
        });

        // Deselects the previously selected row and marks its output status UNKNOWN before
        // selecting this row; the newly selected row keeps its own status. Example: tapping row 1
        // and then row 3 leaves row 1 unselected with a blue UNKNOWN status, and row 3 with the
        // border.
        viewHolder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = viewHolder.getAdapterPosition();
                int last = mLastSelectedItem;

                if (last != -1 && last != position) {
                    mThermostatOutputBeans.get(last).setSelected(false);
                    // mLastSelectedItem still equals last at this point, so this is the same row
                    // that was just deselected.
                    mThermostatOutputBeans.get(mLastSelectedItem).getThermostatOutputInfo().setOutputStatus(ThermostatInfo.OutputStatus.UNKNOWN);
                    notifyItemChanged(mLastSelectedItem);
                }

                mThermostatOutputBeans.get(position).setSelected(true);
                notifyItemChanged(position);
                // Stored so the next tap on a different row can clear this one.
                mLastSelectedItem = position;
            }
        });

    }

    @Override
    public int getItemCount() {
        return mThermostatOutputBeans.size();
    }

}
