/*
 * Shows the commands of a scenario being edited as RecyclerView rows, and lets the user set each
 * command's delay. Each bind looks at the item's type string. Switch and custom-remote commands
 * are parsed from JSON and drawn in the new sub-layout; all other types use the round sub-layout
 * with a short title. Tapping the toggle image or the switch icon reports the item at its current
 * adapter position to the listener. Tapping the delay text opens a DelayPickerDialog and writes
 * the chosen delay back into the shared item. Binding the last row also updates the parent
 * activity's execute-number layout and options menu.
 */
package ir.obrimex.radkituniversal.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.activities.AddScenarioActivity;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.dialogs.DelayPickerDialog;
import ir.obrimex.radkituniversal.fragments.ScenarioFragment;
import ir.obrimex.radkituniversal.model.appliances.IrButton;
import ir.obrimex.radkituniversal.model.scenario.ScenarioCommandSwitch;
import ir.obrimex.radkituniversal.model.scenario.ScenarioItem;
import ir.obrimex.radkituniversal.utils.BitmapUtil;

import java.util.List;

public class ScenarioCommandViewAdapter extends RecyclerView.Adapter<ScenarioCommandViewAdapter.ViewHolder> {

    private static final String TAG = "ScenarioCommandViewAdapter";

    /**
     * A single Gson instance is reused on every bind to parse each item's command JSON into a
     * model object.
     */
    private Gson mGson;

    /**
     * Used only when the last row is bound, to show or hide the activity's execute-number layout
     * and to rebuild its options menu.
     */
    private AddScenarioActivity mParentActivity;


    /**
     * Holds the views of both included sub-layouts; textViewTitle and textViewSerial are
     * reassigned on each bind, depending on which sub-layout the item uses.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
 
        View include_view_round_scenario_item;
        View include_view_new_scenario_item;

        ImageView imageViewSwitchIcon;
        ImageView imageViewSwitchIndicator;
        ImageView imageViewButtonBack;
        ImageView imageViewButtonToggle;
        ImageView imageViewButtonImage;
        TextView textViewTitle;
        TextView textViewSerial;
        TextView textViewDelay;

        ImageView imageViewEndBar;

        public ViewHolder(View itemView) {
            super(itemView);

            // Only one of these two included sub-layouts is made visible for any one bind.
            include_view_round_scenario_item = itemView.findViewById(R.id.view_round_scenario_item);
            include_view_new_scenario_item = itemView.findViewById(R.id.view_new_scenario_item);

            imageViewSwitchIcon = itemView.findViewById(R.id.image_switch_icon);
            imageViewSwitchIndicator = itemView.findViewById(R.id.image_switch_indicator);
            imageViewButtonBack = itemView.findViewById(R.id.image_switch_background);
            imageViewButtonToggle = itemView.findViewById(R.id.image_switch_toggle);
            imageViewButtonImage = itemView.findViewById(R.id.image_switch_image);
            textViewTitle = itemView.findViewById(R.id.text_title);
            textViewSerial = itemView.findViewById(R.id.text_view_device_serial);
            textViewDelay = itemView.findViewById(R.id.text_view_delay_value);

            imageViewEndBar = itemView.findViewById(R.id.image_view_end_bar);
        }
    }

    private Context mContext;
    /**
     * Stored as passed in, not copied; the add, update and remove methods and delay edits all
     * change this list, so the caller's list sees the changes.
     */
    private List<ScenarioItem> mCommands;
    private ScenarioCommandManipulationListener mListener;


    /**
     * Called from two places, the toggle image and the switch icon, with the item and position
     * read at tap time.
     */
    public interface ScenarioCommandManipulationListener {
        void onClick(ScenarioItem scenarioItem, int position);
    }

    public ScenarioCommandViewAdapter(Context context, List<ScenarioItem> commands,
                                      ScenarioCommandManipulationListener listener,
                                      AddScenarioActivity activity) {
        mCommands = commands;
        mContext = context;
        mListener = listener;

        mGson = new Gson();

        mParentActivity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_command_scenario, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {

        // The delay listener below uses this captured item, while the tap listeners look the item
        // up again by adapter position.
        final ScenarioItem scenarioItem = mCommands.get(position);

        // Only the television branch sets this image, so it is cleared first; otherwise a recycled
        // holder would keep an icon from an earlier row.
        viewHolder.imageViewButtonImage.setImageDrawable(null);

        /*
         * ImageView button click listener sends the click event to the
         * hosting activity
         */
        viewHolder.imageViewButtonToggle.setOnClickListener(v -> {
            //check if position is still valid
            int pos = viewHolder.getAdapterPosition();
            // NO_POSITION means the row was removed or its layout change is still pending, so
            // there is no item to look up.
            if (pos == RecyclerView.NO_POSITION) return;

            //get scenario item
            ScenarioItem scenarioItem1 = mCommands.get(pos);

            //inform the activity
            if (mListener != null)
                mListener.onClick(scenarioItem1, pos);
        });

        /*
         * ImageView switch icon click listener sends the click event to the
         * hosting activity too.
         */
        viewHolder.imageViewSwitchIcon.setOnClickListener(v -> {
            int pos = viewHolder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;

            ScenarioItem scenarioItem1 = mCommands.get(pos);

            if (mListener != null)
                mListener.onClick(scenarioItem1, pos);
        });

        // The round layout is shown by default and the title and serial fields point at the
        // constructor's views; the switch and custom remote branches change both.
        viewHolder.include_view_round_scenario_item.setVisibility(View.VISIBLE);
        viewHolder.include_view_new_scenario_item.setVisibility(View.GONE);
        viewHolder.textViewTitle = viewHolder.itemView.findViewById(R.id.text_title);
        viewHolder.textViewSerial = viewHolder.itemView.findViewById(R.id.text_view_device_serial);
        // Dispatch is on the exact type string; a type that matches none of these branches keeps
        // the round layout and sets no title.
        if (scenarioItem.getType().equals("CLASS_SWITCHES_KEY")) {

            viewHolder.include_view_round_scenario_item.setVisibility(View.GONE);
            viewHolder.include_view_new_scenario_item.setVisibility(View.VISIBLE);

            // This rebinds the holder's title and serial fields to the views inside the new
            // layout for this bind; each bind first points them back at the views the
            // constructor found.
            viewHolder.textViewTitle = viewHolder.include_view_new_scenario_item.findViewById(R.id.text_title);
            viewHolder.textViewSerial = viewHolder.include_view_new_scenario_item.findViewById(R.id.text_view_device_serial);

            // For switch commands the command string is ScenarioCommandSwitch JSON; its switch
            // info supplies the icon name and the title.
            ScenarioCommandSwitch scs = mGson.fromJson(scenarioItem.getCommand(), ScenarioCommandSwitch.class);

            String iconName = scs.getSwitchInfo().getSwitchIcon();
            // A null or blank icon name falls back to switch_icon_1.
            if (iconName == null || iconName.trim().isEmpty())
                iconName = "switch_icon_1";
            // Names starting with "custom" are loaded asynchronously by BitmapUtil; any other name
            // is looked up as a drawable resource with that name.
            if (iconName.startsWith("custom")) {
                BitmapUtil.loadToImageViewAsync(iconName, viewHolder.imageViewSwitchIcon);
            } else {
                int iconResourceId = mContext.getResources().getIdentifier(iconName, "drawable", mContext.getPackageName());
                viewHolder.imageViewSwitchIcon.setImageResource(iconResourceId);
            }

            viewHolder.textViewTitle.setText(scs.getSwitchInfo().getSwitchName());

            // Green marks a true switch status and red a false one.
            boolean switchStatus = scs.getSwitchStatus();
            if (switchStatus)
                viewHolder.imageViewSwitchIndicator.setImageResource(R.drawable.status_indicator_green);
            else
                viewHolder.imageViewSwitchIndicator.setImageResource(R.drawable.status_indicator_red);
            viewHolder.imageViewSwitchIndicator.setVisibility(View.VISIBLE);

            viewHolder.textViewSerial.setVisibility(View.GONE);

        } else if (scenarioItem.getType().equals("CLASS_THERMOSTAT_KEY")) {

            viewHolder.textViewTitle.setText(scenarioItem.getTitle());

        } else if (scenarioItem.getType().equals("CLASS_DIMMER_KEY")) {

            viewHolder.textViewTitle.setText(scenarioItem.getTitle());

        } else if (scenarioItem.getType().equals("CLASS_RGB_KEY")) {

            viewHolder.textViewTitle.setText(scenarioItem.getTitle());

        } else if (scenarioItem.getType().equals("CLASS_TELEVISION_KEY")) {

            // For television commands the command JSON is an IrButton, and the button name is
            // tried as a drawable name.
            IrButton irButton = mGson.fromJson(scenarioItem.getCommand(), IrButton.class);

            int irButtonIconResourceId = mContext.getResources().getIdentifier(irButton.getButtonName(),
                    "drawable", mContext.getPackageName());

            // getIdentifier returns 0 when no drawable has that name, so in that case the row
            // shows the text "IR"; when a drawable is found, the title is cleared and the icon
            // shows instead.
            if (irButtonIconResourceId > 0) {
                viewHolder.imageViewButtonImage.setImageResource(irButtonIconResourceId);
                viewHolder.textViewTitle.setText("");
            } else {
                viewHolder.textViewTitle.setText("IR");
            }

        } else if (scenarioItem.getType().equals("CLASS_CUSTOM_REMOTE_KEY")) {

            viewHolder.include_view_round_scenario_item.setVisibility(View.GONE);
            viewHolder.include_view_new_scenario_item.setVisibility(View.VISIBLE);

            viewHolder.textViewTitle = viewHolder.include_view_new_scenario_item.findViewById(R.id.text_title);
            viewHolder.textViewSerial = viewHolder.include_view_new_scenario_item.findViewById(R.id.text_view_device_serial);

            // Custom remote commands use the IrButton's icon, falling back to switch_icon_20, and
            // hide the status indicator and the serial.
            IrButton irButton2 = mGson.fromJson(scenarioItem.getCommand(), IrButton.class);

            String iconName2 = irButton2.getButtonIcon();
            if (iconName2 == null || iconName2.trim().isEmpty())
                iconName2 = "switch_icon_20"; // default for custom remote button
            if (iconName2.startsWith("custom")) {
                BitmapUtil.loadToImageViewAsync(iconName2, viewHolder.imageViewSwitchIcon);
            } else {
                int iconResourceId = mContext.getResources().getIdentifier(iconName2, "drawable", mContext.getPackageName());
                viewHolder.imageViewSwitchIcon.setImageResource(iconResourceId);
            }

            viewHolder.textViewTitle.setText(scenarioItem.getTitle());
            viewHolder.imageViewSwitchIndicator.setImageResource(R.drawable.status_indicator_gray);
            viewHolder.imageViewSwitchIndicator.setVisibility(View.GONE);
            viewHolder.textViewSerial.setVisibility(View.GONE);

        } else if (scenarioItem.getType().equals("CLASS_SWITCH_REMOTE_KEY")) {

            viewHolder.textViewTitle.setText(scenarioItem.getTitle());

        } else if (scenarioItem.getType().equals("CLASS_FAN_COIL_KEY")) {

            viewHolder.textViewTitle.setText("FAN");

        } else if(scenarioItem.getType().equals("CLASS_POWER_PLANT_KEY")){

            viewHolder.textViewTitle.setText("POW");

        } else if(scenarioItem.getType().equals("CLASS_HUMIDITY_KEY")){

            viewHolder.textViewTitle.setText("HUM");

        }

        // A dialog instance is created here only to format the stored milliseconds for display; it
        // is never shown.
        String delayValue = DelayPickerDialog.newInstance(scenarioItem.getDelay())
                .getDisplayValueFromMillisecond(scenarioItem.getDelay());
        viewHolder.textViewDelay.setText(delayValue);

        /*
         * This click listener shows a delay picker dialog and puts
         * the formatted time on the text box
         */
        viewHolder.textViewDelay.setOnClickListener(v -> {

            // A new dialog is created on each tap and starts from the item's current delay.
            DelayPickerDialog delayPickerDialog = DelayPickerDialog.newInstance(scenarioItem.getDelay());
            delayPickerDialog.setDialogListener(new DelayPickerDialog.SimpleDialogListener() {
                @Override
                public void onDialogPositiveClick(DelayPickerDialog dialog) {

                    // The zero-delay check is given every command as an array. When it returns
                    // null and the picked delay is 0, the picked value is replaced by 500 ms with
                    // a fixed label.
                    ScenarioItem[] scenarioItems = new ScenarioItem[mCommands.size()];
                    mCommands.toArray(scenarioItems);

                    if (ScenarioFragment.checkNewScenarioProtocolForZeroDelay(scenarioItems,
                            DataProvider.getInstance(mContext)) == null && dialog.getDelay() == 0) {
                        // inform that delay value can not be set 0
                        Toast.makeText(mContext, "در این سناریو تاخیر صفر ثانیه، پشتیبانی نمی شود.", Toast.LENGTH_LONG).show();

                        // set the delay to 0.5 sec instead and return
                        viewHolder.textViewDelay.setText("0.5 ثانیه");
                        scenarioItem.setDelay(500);
                        return;
                    }

                    // The item being changed is the object in mCommands, so getData reflects the
                    // new delay with no notify call.
                    viewHolder.textViewDelay.setText(dialog.getDisplayValue());
                    scenarioItem.setDelay(dialog.getDelay());
                }

                @Override
                public void onDialogNegativeClick(DelayPickerDialog dialog) {
                }
            });
            // This cast requires the adapter's context to be an AppCompatActivity; any other
            // context throws ClassCastException here.
            delayPickerDialog.show(((AppCompatActivity) mContext).getSupportFragmentManager(), TAG);
        });

        // if this is the last command
        if (position == mCommands.size() - 1) {

            ScenarioItem[] scenarioItems = new ScenarioItem[mCommands.size()];
            mCommands.toArray(scenarioItems);

            // A null result from the protocol check over all commands means the last row's delay
            // and end bar are hidden, and so is the activity's execute-number layout.
            boolean onlyOneCommand = (ScenarioFragment.checkNewScenarioProtocol(scenarioItems,
                    DataProvider.getInstance(mContext)) == null);

            viewHolder.textViewDelay.setVisibility(onlyOneCommand ? View.GONE : View.VISIBLE);
            viewHolder.imageViewEndBar.setVisibility(onlyOneCommand ? View.GONE : View.VISIBLE);

            mParentActivity.findViewById(R.id.layout_execute_number)
                    .setVisibility(onlyOneCommand ? View.GONE : View.VISIBLE);

            // Makes the activity rebuild its options menu after the command list has changed.
            mParentActivity.invalidateOptionsMenu();

        } else {
            // Rows other than the last always show the delay and end bar, which resets a holder
            // that was last bound as the final row.
            viewHolder.textViewDelay.setVisibility(View.VISIBLE);
            viewHolder.imageViewEndBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mCommands.size();
    }

    public List<ScenarioItem> getData() {
        // Returns the live list, not a copy.
        return mCommands;
    }

    public void removeCommand(int pos) {
        // pos must be in 0..size-1; List.remove throws IndexOutOfBoundsException for any other
        // value.
        mCommands.remove(pos);

        notifyItemRemoved(pos);
    }

    public void updateCommand(ScenarioItem scenarioItem, int pos) {
        // Replaces the item at pos, then rebinds only that row.
        mCommands.set(pos, scenarioItem);

        notifyItemChanged(pos);
    }

    public void addCommand(ScenarioItem scenarioItem) {
        mCommands.add(scenarioItem);

        // A full rebind is used so that the old last row drops its last-row handling and the new
        // last row runs it.
        notifyDataSetChanged();
    }

}
