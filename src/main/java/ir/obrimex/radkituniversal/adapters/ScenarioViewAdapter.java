/*
 * Lists saved scenarios as RecyclerView rows. Each row shows the scenario's icon, its name and a
 * marker image; the marker depends on whether the scenario's command list passes the new-protocol
 * check. A tap sends the scenario and its current position to the listener. When admin view is
 * enabled, a long press opens a popup menu that forwards edit, remove, change-icon, ext-scenario
 * and bus-scenario choices to the same listener. The ext and bus items are shown or hidden on each
 * long press, based on the scenario's parsed commands and on the firmware of the registered
 * devices.
 */
package ir.obrimex.radkituniversal.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.activities.AddScenarioActivity;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.fragments.ScenarioFragment;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.radkituniversal.model.scenario.Scenario;
import ir.obrimex.radkituniversal.model.scenario.ScenarioCommandSwitch;
import ir.obrimex.radkituniversal.model.scenario.ScenarioItem;
import ir.obrimex.radkituniversal.utils.BitmapUtil;

import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter class for scenario recyclerView.
 */

public class ScenarioViewAdapter extends RecyclerView.Adapter<ScenarioViewAdapter.ViewHolder> {

    private static final String TAG = "ScenarioViewAdapter";

    public class ViewHolder extends RecyclerView.ViewHolder {
 
        ImageView imageViewSwitchIcon;
        ImageView imageViewSwitchIndicator;
        ImageView imageViewScenarioType;
        TextView textViewTitle;
        TextView textViewDeviceSerial;
        LinearLayout parentLayout;

        public ViewHolder(View itemView) {
            super(itemView);

            imageViewSwitchIcon = itemView.findViewById(R.id.image_switch_icon);
            imageViewSwitchIndicator = itemView.findViewById(R.id.image_switch_indicator);
            imageViewScenarioType = itemView.findViewById(R.id.image_scenario_type);
            textViewTitle = itemView.findViewById(R.id.text_title);
            textViewDeviceSerial = itemView.findViewById(R.id.text_view_device_serial);

            parentLayout = itemView.findViewById(R.id.parent_layout);
        }
    }

    private Context mContext;
    /**
     * Stored as passed in; removeScenario and addScenario change this same list.
     */
    private List<Scenario> mScenarios;
    private ScenarioManipulationListener mListener;

    /**
     * onClick comes from a tap; every other callback comes from a popup menu item.
     */
    public interface ScenarioManipulationListener {
        void onClick(Scenario scenario, int position);
        void onRemove(Scenario scenario, int position);
        void onEdit(Scenario scenario, int position);
        void onPickIcon(Scenario scenario, int position);
        void onAddExtScenario(Scenario scenario, int position);
        void onAddBusScenario(Scenario scenario, int position);
    }

    public ScenarioViewAdapter(Context context, List<Scenario> scenarios, ScenarioManipulationListener listener) {
        mScenarios = scenarios;
        mContext = context;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_switches_new, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {

        String iconName = mScenarios.get(position).getIcon();

        // A null or blank icon name falls back to switch_icon_22. Names starting with "custom"
        // load asynchronously; other names are looked up as drawables.
        if (iconName == null || iconName.trim().isEmpty())
            iconName = "switch_icon_22";

        if (iconName.startsWith("custom")) {
            BitmapUtil.loadToImageViewAsync(iconName, viewHolder.imageViewSwitchIcon);
        } else {
            int iconResourceId = mContext.getResources().getIdentifier(iconName, "drawable", mContext.getPackageName());
            viewHolder.imageViewSwitchIcon.setImageResource(iconResourceId);
        }

        viewHolder.textViewTitle.setText(mScenarios.get(position).getName());

        // Scenario rows never show the indicator or the device serial.
        viewHolder.imageViewSwitchIndicator.setVisibility(View.GONE);
        viewHolder.textViewDeviceSerial.setVisibility(View.GONE);

        // The scenario's command JSON is parsed again each time the row is bound, to choose
        // between the new_sc and old_sc marker.
        if (CheckIfNewProtocol(mScenarios.get(position))) {
            viewHolder.imageViewScenarioType.setImageResource(R.drawable.new_sc);
        } else {
            viewHolder.imageViewScenarioType.setImageResource(R.drawable.old_sc);
        }
        viewHolder.imageViewScenarioType.setVisibility(View.VISIBLE);

        viewHolder.imageViewSwitchIcon.setOnClickListener(v -> {
            // Adapter position is used with a NO_POSITION check, so a tap during a pending
            // layout change does not index past the list.
            int curPosition = viewHolder.getAdapterPosition();
            if (curPosition == RecyclerView.NO_POSITION)
                return;

            Scenario scenario = mScenarios.get(curPosition);

            if (mListener != null)
                mListener.onClick(scenario, curPosition);
        });

        /*
         * The long click event shows the scenario options menu
         */
        viewHolder.imageViewSwitchIcon.setOnLongClickListener(v -> {

            // Returning false leaves the long press unconsumed when admin view is off, so no menu
            // opens.
            if(!Settings.isAdminViewEnabled(mContext))
                return false;

            int curPosition = viewHolder.getAdapterPosition();
            if (curPosition == RecyclerView.NO_POSITION)
                return true;

            Scenario scenario = mScenarios.get(curPosition);

            PopupMenu popup = new PopupMenu(mContext, viewHolder.imageViewSwitchIcon);
            popup.inflate(R.menu.scenario_item_menu);
            // The menu callbacks read the adapter position when an item is picked, not
            // curPosition, so the value can differ if the list changed while the menu was open.
            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()){
                    case R.id.item_edit_scenario:
                        mListener.onEdit(scenario, viewHolder.getAdapterPosition());
                        break;
                    case R.id.item_remove_scenario:
                        mListener.onRemove(scenario, viewHolder.getAdapterPosition());
                        break;
                    case R.id.item_change_icon:
                        mListener.onPickIcon(scenario, viewHolder.getAdapterPosition());
                        break;
                    case R.id.item_add_ext_scenario:
                        mListener.onAddExtScenario(scenario, viewHolder.getAdapterPosition());
                        break;
                    case R.id.item_add_bus_scenario:
                        mListener.onAddBusScenario(scenario, viewHolder.getAdapterPosition());
                        break;
                    default:
                        break;
                }
                return false;
            });

            // Both checks must run before show(); when the command list is null or empty they
            // return early and leave these items as the menu resource defines them.
            checkForExtScenario(popup, scenario);
            checkForBusScenario(popup, scenario);

            popup.show(); //showing popup menu

            return true;
        });
    }


    private boolean CheckIfNewProtocol(Scenario mScenario) {
        Gson gson = new Gson();

        String scenarioCommandsJson = mScenario.getCommands();

        // Gson returns null for a null JSON string, and the null check covers that case as well as
        // an empty array.
        List<ScenarioItem> list = gson.fromJson(scenarioCommandsJson, AddScenarioActivity.SCENARIO_ITEM_LIST_TYPE);

        if(list == null ||  list.size() == 0)
            return false;

        ScenarioItem[] scenarioItems = new ScenarioItem[list.size()];
        list.toArray(scenarioItems); // fill the array

        // A non-null result from the protocol check counts as new protocol; an empty command list
        // always counts as old.
        return ScenarioFragment.checkNewScenarioProtocol(scenarioItems, DataProvider.getInstance(mContext)) != null;
    }

    private void checkForBusScenario(PopupMenu mPopup, Scenario scenario) {

        Gson gson = new Gson();

        String scenarioCommandsJson = scenario.getCommands();

        List<ScenarioItem> list = gson.fromJson(scenarioCommandsJson, AddScenarioActivity.SCENARIO_ITEM_LIST_TYPE);

        if(list == null ||  list.size() == 0)
            return;

        ScenarioItem[] scenarioItems = new ScenarioItem[list.size()];
        list.toArray(scenarioItems);

        // The bus item stays hidden unless the scenario passes the new-protocol check and at least
        // one device of the home has firmware version 15 or later.
        boolean isOk = false;

        // first if this scenario in a new protocol
        if (ScenarioFragment.checkNewScenarioProtocol(scenarioItems, DataProvider.getInstance(mContext)) != null) {

            // is there at least one registered device with firmware version 15 or later
            List<ObrimexDevice> devices = DataProvider.getInstance(mContext).getHome().getAllDevices();
            for (ObrimexDevice device: devices) {
                if (device.getFirmwareVersion() >= 15) {
                    isOk = true;
                    break;
                }
            }
        }

        MenuItem item = mPopup.getMenu().findItem(R.id.item_add_bus_scenario);
        if (item != null) {
            item.setVisible(isOk);
        }
    }

    private void checkForExtScenario(PopupMenu mPopup, Scenario scenario) {

        Gson gson = new Gson();

        String scenarioCommandsJson = scenario.getCommands();

        List<ScenarioItem> list = gson.fromJson(scenarioCommandsJson, AddScenarioActivity.SCENARIO_ITEM_LIST_TYPE);

        if(list == null ||  list.size() == 0)
            return;

        // The first command's serial is the reference that every other command must match.
        String serial = getDeviceSerial(list.get(0));

        String firstNodeType = list.get(0).getType();
        boolean allNodesSameType = true;
        for (ScenarioItem si: list) {
            if (!si.getType().equals(firstNodeType)) {
                allNodesSameType = false;
                break;
            }
        }

        boolean remoteExists = false;
        // Remote types are only looked for when the commands have mixed types.
        if (!allNodesSameType) {
            // check for remote types for more than one node situation
            for (ScenarioItem si: list) {
                if (isRemote(si))
                    remoteExists = true;
            }
        }

        // For example, switch plus dimmer has mixed types and no remote, so it passes; switch plus
        // television has a remote, so it fails; two television commands share one type, so they
        // pass.
        boolean isOk = allNodesSameType || (!allNodesSameType && !remoteExists);

        if (isOk) {
            isOk = firstNodeType.equals("CLASS_SWITCHES_KEY") ||
                    firstNodeType.equals("CLASS_DIMMER_KEY") ||
                    firstNodeType.equals("CLASS_RGB_KEY") ||
                    firstNodeType.equals("CLASS_THERMOSTAT_KEY") ||
                    !remoteExists;
        }

        // check the same serials
        if (isOk) {

            // Objects.equals is used so that two null serials count as equal.
            for (ScenarioItem si: list) {
                if (!Objects.equals(getDeviceSerial(si), serial))
                    isOk = false;
            }
        }

        MenuItem item = mPopup.getMenu().findItem(R.id.item_add_ext_scenario);
        if (item != null) {
            item.setVisible(isOk);
        }
    }

    /**
     * Switch commands take the serial from their switch info. Other commands read the
     * "deviceSerial" field of their JSON, and a missing field or bad JSON gives null.
     */
    private String getDeviceSerial(ScenarioItem scenarioItem) {

        if (scenarioItem.getType().equals("CLASS_SWITCHES_KEY")) {

            ScenarioCommandSwitch scs = new Gson().fromJson(scenarioItem.getCommand(), ScenarioCommandSwitch.class);

            return scs.getSwitchInfo().getDeviceSerial();

        } else {

            try {

                JSONObject jsonObject = new JSONObject(scenarioItem.getCommand());

                return jsonObject.getString("deviceSerial");

            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Television, custom remote and switch remote are the three types treated as remotes.
     */
    private boolean isRemote(ScenarioItem scenarioItem) {

        if (scenarioItem.getType().equals("CLASS_TELEVISION_KEY"))
            return true;

        if (scenarioItem.getType().equals("CLASS_CUSTOM_REMOTE_KEY"))
            return true;

        if (scenarioItem.getType().equals("CLASS_SWITCH_REMOTE_KEY"))
            return true;

        return false;
    }

    @Override
    public int getItemCount() {
        return mScenarios.size();
    }

    public void removeScenario(int pos) {
        mScenarios.remove(pos);
        notifyItemRemoved(pos);
        // The rows after pos shift up one place, so they are rebound from pos to the end.
        notifyItemRangeChanged(pos, getItemCount());
    }

    public void addScenario(Scenario scenario) {
        mScenarios.add(scenario);
        // The scenario is appended, so it is inserted at the last index.
        notifyItemInserted(getItemCount() - 1);
    }

}
