/*
 * Shows a list of scheduled programs in a RecyclerView, one row per program with its name, time,
 * selected days and target device. Rows are bound from a list the caller owns, and the device for
 * each row is looked up in the home held by DataProvider. Clicks and admin-only long-click removal
 * go back to a ProgramManipulationListener with the row's current position. The public mutators
 * change that same list and then send the matching RecyclerView change notice so the rows stay in
 * step with the data.
 */
package ir.obrimex.radkituniversal.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceConnectionType;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.radkituniversal.model.program.Program;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ProgramViewAdapter extends RecyclerView.Adapter<ProgramViewAdapter.ViewHolder>
{
    @SuppressWarnings("unused")
    private static final String TAG = "ProgramViewAdapter";

    /**
     * Caches the row's views once, so binding a recycled row only sets values and does no further
     * view lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView textViewName;
        TextView textViewTime;

        /**
         * One view per weekday, coloured on or off by updateDaysView; the Thursday view also
         * carries the whole day text when the schedule is not a set of single days.
         */
        TextView textViewDaysSat;
        TextView textViewDaysSun;
        TextView textViewDaysMon;
        TextView textViewDaysTue;
        TextView textViewDaysWed;
        TextView textViewDaysThu;
        TextView textViewDaysFri;

        /**
         * Area of the row that takes both the click and the long-click.
         */
        RelativeLayout actionLayout;

        ImageView imageViewDeviceIcon;
        TextView textViewDeviceSerial;

        public ViewHolder(View itemView)
        {
            super(itemView);
            textViewName = (TextView) itemView.findViewById(R.id.text_name);
            textViewTime = (TextView) itemView.findViewById(R.id.text_time);

            textViewDaysSat = (TextView) itemView.findViewById(R.id.text_view_days_sat);
            textViewDaysSun = (TextView) itemView.findViewById(R.id.text_view_days_sun);
            textViewDaysMon = (TextView) itemView.findViewById(R.id.text_view_days_mon);
            textViewDaysTue = (TextView) itemView.findViewById(R.id.text_view_days_tue);
            textViewDaysWed = (TextView) itemView.findViewById(R.id.text_view_days_wed);
            textViewDaysThu = (TextView) itemView.findViewById(R.id.text_view_days_thu);
            textViewDaysFri = (TextView) itemView.findViewById(R.id.text_view_days_fri);

            actionLayout = (RelativeLayout) itemView.findViewById(R.id.action_layout);

            imageViewDeviceIcon = (ImageView) itemView.findViewById(R.id.image_device);
            textViewDeviceSerial = (TextView) itemView.findViewById(R.id.text_device_serial);

        }
    }

    /**
     * The caller's list itself, not a copy, so clearAll, clearByDeviceSerial, removeProgram and
     * addprogram also change the caller's list.
     */
    private List<Program> mPrograms;
    private Context mContext;
    private ProgramManipulationListener mListener;

    /**
     * Callback for row actions; the position passed is the adapter position at the moment of the
     * event, not the position the row was first bound at.
     */
    public interface ProgramManipulationListener
    {
        void onClick(Program program, int position);

        void onEdit(Program program, int position);


        void onRemove(Program program, int position);
    }

    public ProgramViewAdapter(Context context, List<Program> list, ProgramManipulationListener l)
    {
        mPrograms = list;
        mContext = context;
        mListener = l;
    }


    /**
     * Each row is inflated from list_item_program without attaching it to the parent, as
     * RecyclerView adds it itself.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_program, parent, false);
        return new ViewHolder(root);
    }

    /**
     * Fills every row field from the program at this position and sets fresh listeners on each
     * bind, replacing those of the row's previous item.
     */
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position)
    {
        Program sch = mPrograms.get(position);

        viewHolder.textViewName.setText(sch.getName());
        updateDaysView(sch.getSelectedDaysString(), viewHolder);
        // Both parts are zero-padded to two digits, so hour 7 and minute 5 show as 07:05.
        viewHolder.textViewTime.setText(String.format(new Locale("US-en"),"%02d:%02d",sch.getHour(),sch.getMinute()));


        // The program stores its device only as a handle, which is used here as the serial to find
        // the device in the home's device list.
        ObrimexDevice device = DataProvider.getInstance (mContext).getHome().getDeviceBySerial(sch.getDeviceHandle());

        String lable = "";

        // Picks a short type prefix and an icon for the device; the label becomes prefix plus
        // serial, e.g. a Thermostat with serial 1234 shows TRM-1234.
        switch (device.getDeviceType())
        {
            case RelayBox12Channel:
                lable = "12ch-";
                viewHolder.imageViewDeviceIcon.setImageResource(R.drawable.device_12_ch);
                break;
            case Thermostat:
                lable = "TRM-";
                viewHolder.imageViewDeviceIcon.setImageResource(R.drawable.device_trm);
                break;
            case RelayBox06Channel:
                lable = " 6ch-";
                // The 6-channel and 1-channel boxes have a separate icon when they are connected
                // over BUS.
                if (device.getConnectionType()== ObrimexDeviceConnectionType.BUS)
                    viewHolder.imageViewDeviceIcon.setImageResource(R.drawable.device_06_bus_ch);
                else
                    viewHolder.imageViewDeviceIcon.setImageResource(R.drawable.device_06_ch);
                break;
            case RelayBox01Channel:
                lable = " 1ch-";
                if (device.getConnectionType()== ObrimexDeviceConnectionType.BUS)
                    viewHolder.imageViewDeviceIcon.setImageResource(R.drawable.device_01_bus_ch);
                else
                    viewHolder.imageViewDeviceIcon.setImageResource(R.drawable.device_01_ch);
                break;

            case RelayBox12Channel_Black:
                lable = "12ch-";
                viewHolder.imageViewDeviceIcon.setImageResource(R.drawable.device_12_ch_black);
                break;

            case RelayBox12Channel_Black_2:
                lable = "12ch-";
                viewHolder.imageViewDeviceIcon.setImageResource(R.drawable.device_12_ch_black_2);
                break;
            case RelayBox12Channel_Black_3:
                lable = "12ch-";
                viewHolder.imageViewDeviceIcon.setImageResource(R.drawable.device_12_ch_black_3);
                break;
            case RelayBox12Channel_GSM:
                lable = "G12ch-";
                viewHolder.imageViewDeviceIcon.setImageResource(R.drawable.device_12_ch_black_3);
                break;

            case RelayBox02Channel:
                lable = " 2ch-";
                viewHolder.imageViewDeviceIcon.setImageResource(R.drawable.device_02_ch);
                break;

            case RelayBox03Channel:
                lable = " 3ch-";
                viewHolder.imageViewDeviceIcon.setImageResource(R.drawable.device_03_ch);
                break;

            case RelayBox04Channel:
                lable = " 4ch-";
                viewHolder.imageViewDeviceIcon.setImageResource(R.drawable.device_04_ch);
                break;

            case RGB:
                lable = "RGB-";
                viewHolder.imageViewDeviceIcon.setImageResource(R.drawable.device_rgb);
                break;

            case Dimmer:
                lable = "DIM-";
                viewHolder.imageViewDeviceIcon.setImageResource(R.drawable.device_dimmer);
                break;

            case UniversalRemote:
                lable = "UR-";
                viewHolder.imageViewDeviceIcon.setImageResource(R.drawable.device_ir);
                break;

            case DataLogger:
                lable = "DATA-";
                viewHolder.imageViewDeviceIcon.setImageResource(R.drawable.device_datalogger);
                break;




            // Any other type gets no prefix, so the label is the serial alone.
            default:
                lable = "";
                break;
        }


        lable = lable + device.getSerialNumber();

        viewHolder.textViewDeviceSerial.setText(lable);

        // Reads the position again on each click, because items may have been added or removed
        // since this row was bound.
        viewHolder.actionLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int pos = viewHolder.getAdapterPosition();
                // NO_POSITION means the row is being removed or the adapter is still being
                // updated, so there is no program to report.
                if (pos == RecyclerView.NO_POSITION)
                    return;
                Program sch = mPrograms.get(pos);

                if (mListener != null)
                    mListener.onClick(sch, pos);
            }
        });

        // Long-click opens a remove menu only when admin view is enabled; returning false
        // otherwise leaves the long-click unhandled.
        viewHolder.actionLayout.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                if (!Settings.isAdminViewEnabled(mContext))
                    return false;

                int pos = viewHolder.getAdapterPosition();
                // Returning true here consumes the long-click even though no menu is shown.
                if (pos == RecyclerView.NO_POSITION)
                    return true;
                // Kept final so the menu callback reports the same program that was long-clicked.
                final Program sch = mPrograms.get(pos);

                PopupMenu pm = new PopupMenu(mContext, viewHolder.actionLayout);
                pm.inflate(R.menu.remove_menu);

                pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        // The position is read again when the menu item is chosen, as the list may
                        // have changed while the menu was open.
                        if (item.getItemId() == R.id.item_remove)
                            ProgramViewAdapter.this.mListener.onRemove(sch, viewHolder.getAdapterPosition());
                        return false;
                    }
                });
                pm.show();

                return true;
            }
        });

    }


    @Override
    public int getItemCount()
    {
        return mPrograms.size();
    }



    /**
     * Chooses between two displays from the program's day text: if it contains either of the two
     * whole-schedule phrases, the other six day views are hidden and the Thursday view shows the
     * whole text in the highlight colour; otherwise all seven day views are shown and each is
     * coloured by whether its letter appears in the text.
     */
    private void updateDaysView(String values, ViewHolder viewHolder)
    {
        // The color is fetched by resource id through the Context resources; defaultColor marks
        // days that are off and highLightColor marks days that are on.
        int defaultColor = mContext.getResources().getColor(R.color.coloDeadGray);
        int highLightColor = mContext.getResources().getColor (R.color.colorAccent);

        if (values.contains("فقط یک بار") || values.contains("تمام هفته"))
        {
            viewHolder.textViewDaysSat.setVisibility(View.INVISIBLE);
            viewHolder.textViewDaysSun.setVisibility(View.INVISIBLE);
            viewHolder.textViewDaysMon.setVisibility(View.INVISIBLE);
            viewHolder.textViewDaysTue.setVisibility(View.INVISIBLE);
            viewHolder.textViewDaysWed.setVisibility(View.INVISIBLE);
            viewHolder.textViewDaysFri.setVisibility(View.INVISIBLE);

            viewHolder.textViewDaysThu.setTextColor(highLightColor);
            viewHolder.textViewDaysThu.setText(values);
        }
        else
        {

            // All seven are made visible again because a recycled row may have been bound in the
            // whole-schedule display before.
            viewHolder.textViewDaysSat.setVisibility(View.VISIBLE);
            viewHolder.textViewDaysSun.setVisibility(View.VISIBLE);
            viewHolder.textViewDaysMon.setVisibility(View.VISIBLE);
            viewHolder.textViewDaysTue.setVisibility(View.VISIBLE);
            viewHolder.textViewDaysWed.setVisibility(View.VISIBLE);
            viewHolder.textViewDaysThu.setVisibility(View.VISIBLE);
            viewHolder.textViewDaysFri.setVisibility(View.VISIBLE);

            // Restores Thursday's own label, which the whole-schedule display may have replaced
            // with the full day text.
            viewHolder.textViewDaysThu.setText(R.string.template_thu);

            // Each day is set to one colour or the other, never left as is, so no colour stays
            // over from the row's previous program.
            if (values.contains("ش"))
                viewHolder.textViewDaysSat.setTextColor(highLightColor);
            else
                viewHolder.textViewDaysSat.setTextColor(defaultColor);

            if (values.contains("ی"))
                viewHolder.textViewDaysSun.setTextColor(highLightColor);
            else
                viewHolder.textViewDaysSun.setTextColor(defaultColor);

            if (values.contains("د"))
                viewHolder.textViewDaysMon.setTextColor(highLightColor);
            else
                viewHolder.textViewDaysMon.setTextColor(defaultColor);

            if (values.contains("س"))
                viewHolder.textViewDaysTue.setTextColor(highLightColor);
            else
                viewHolder.textViewDaysTue.setTextColor(defaultColor);

            if (values.contains("چ"))
                viewHolder.textViewDaysWed.setTextColor(highLightColor);
            else
                viewHolder.textViewDaysWed.setTextColor(defaultColor);

            if (values.contains("پ"))
                viewHolder.textViewDaysThu.setTextColor(highLightColor);
            else
                viewHolder.textViewDaysThu.setTextColor(defaultColor);

            if (values.contains("ج"))
                viewHolder.textViewDaysFri.setTextColor(highLightColor);
            else
                viewHolder.textViewDaysFri.setTextColor(defaultColor);

        }
    }


    /**
     * Empties the shared list; notifyDataSetChanged redraws everything, as every row is gone.
     */
    public void clearAll()
    {
        mPrograms.clear();
        notifyDataSetChanged();
    }


    /**
     * Removes every program whose device handle equals the given serial.
     */
    public void clearByDeviceSerial(String handle)
    {
        Iterator<Program> iterator = mPrograms.iterator();

        while (iterator.hasNext())
        {
            // Removal goes through the iterator so the list can shrink while it is traversed
            // without a ConcurrentModificationException.
            if (iterator.next().getDeviceHandle().equals(handle))
                iterator.remove();
        }

        // A full refresh is used because the removed items may be at any number of scattered
        // positions.
        notifyDataSetChanged();
    }

    /**
     * Notifying just this position lets RecyclerView animate the removal and move the later rows
     * up one place.
     */
    public void removeProgram(int pos)
    {
        mPrograms.remove(pos);
        notifyItemRemoved(pos);
    }

    /**
     * The program is appended, so its position is the new size minus one, e.g. index 3 when the
     * list grows to 4 items.
     */
    public void addprogram(Program program)
    {
        mPrograms.add (program);
        notifyItemInserted(getItemCount()-1);
    }
}
