/*
 * Binds a list of ObrimexDevice objects to RecyclerView rows, one inflated device row per entry.
 * Each bind first settles the device's connection type from its BUS type and its LAN and MQTT
 * flags. That type and the device type then choose the picture, serial prefix, address text, lock
 * icon and connection icon. A per-row menu button, hidden when the admin view setting is off,
 * builds a popup on each click whose items depend on device type, firmware version, connection
 * type and server address. Each chosen item goes to a DeviceManipulationListener with the device
 * and its current adapter position, and notifyDevice redraws a single changed row.
 */
package ir.obrimex.radkituniversal.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceConnectionType;
import ir.obrimex.radkituniversal.model.ObrimexDeviceIpMode;
import ir.obrimex.radkituniversal.model.ObrimexDeviceType;
import ir.obrimex.radkituniversal.model.Settings;

import java.util.List;

/**
 * Devices RecyclerView Adapter
 */
public class DeviceViewAdapter extends RecyclerView.Adapter<DeviceViewAdapter.ViewHolder> {
    /**
     * The caller's list is kept by reference, so the adapter shows whatever that list holds; after
     * changing it the caller must use a notify call such as notifyDevice.
     */
    private List<ObrimexDevice> mDevices;
    private Context mContext;
    /**
     * Receives every popup menu action; it is called without a null check, so it must be supplied
     * for any row whose menu can be opened.
     */
    private DeviceManipulationListener mListener;

    /**
     * Constructor
     *
     * @param context     The current context
     * @param mDevices    Array of devices
     * @param listener    The listener object
     */
    public DeviceViewAdapter(final Context context, final List<ObrimexDevice> mDevices, final DeviceManipulationListener listener) {
        this.mDevices = mDevices;
        mContext = context;
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, final int i) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(ir.obrimex.radkituniversal.R.layout.list_item_device, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int position) {
        // The device is captured here and reused by the menu click handlers below, while the
        // position they report is read again at click time.
        final ObrimexDevice device = mDevices.get(position);

        // adjust Connection type
        if(device.getConnectionType() == ObrimexDeviceConnectionType.BUS){
            device.setConnectionType(ObrimexDeviceConnectionType.BUS);
        }
        else if(device.isLanConnected()){
            device.setConnectionType(ObrimexDeviceConnectionType.LAN);
        }
        else if(device.isMqttConnected()) {
            device.setConnectionType(ObrimexDeviceConnectionType.CLOUD);
        }
        else {
            device.setConnectionType(ObrimexDeviceConnectionType.OFFLINE);
        }

        // The 12-channel prefix is the starting value because the RelayBox12Channel case and its
        // Black variants never assign one. A RelayBox12Channel_Black with serial 1234 therefore
        // shows "12ch-1234", while an unlisted type falls to the default and shows only "1234".
        String prefix = "12ch-";
        switch (device.getDeviceType()) {
            case RelayBox01Channel:
                // check for BUS mode
                if(device.getConnectionType() == ObrimexDeviceConnectionType.BUS) {
                    viewHolder.imageViewDevice.setImageResource(R.drawable.device_01_bus_ch);
                }
                else {
                    viewHolder.imageViewDevice.setImageResource(R.drawable.device_01_ch);
                }

                // The 1 to 4 and 6 channel prefixes, and the UR one, start with a space, so they
                // have the same length as the three-character-plus-dash prefixes such as "12ch-".
                prefix = " 1ch-";
                break;
            case RelayBox02Channel:
                viewHolder.imageViewDevice.setImageResource(R.drawable.device_02_ch);
                prefix = " 2ch-";
                break;
            case RelayBox03Channel:
                viewHolder.imageViewDevice.setImageResource(R.drawable.device_03_ch);
                prefix = " 3ch-";
                break;
            case RelayBox04Channel:
                viewHolder.imageViewDevice.setImageResource(R.drawable.device_04_ch);
                prefix = " 4ch-";
                break;
            case RelayBox06Channel:
                if(device.getConnectionType() == ObrimexDeviceConnectionType.BUS){
                    viewHolder.imageViewDevice.setImageResource(R.drawable.device_06_bus_ch);
                }
                else {
                    viewHolder.imageViewDevice.setImageResource(R.drawable.device_06_ch);
                }
                prefix = " 6ch-";
                break;
            case RelayBox12Channel:
                viewHolder.imageViewDevice.setImageResource(R.drawable.device_12_ch);
                break;
            case RelayBox12Channel_Black:
                viewHolder.imageViewDevice.setImageResource(R.drawable.device_12_ch_black);
                break;
            case RelayBox12Channel_Black_2:
                viewHolder.imageViewDevice.setImageResource(R.drawable.device_12_ch_black_2);
                break;
            case RelayBox12Channel_Black_3:
                viewHolder.imageViewDevice.setImageResource(R.drawable.device_12_ch_black_3);
                break;
            // The GSM box reuses the Black_3 picture and is told apart only by its "G12ch-"
            // prefix.
            case RelayBox12Channel_GSM:
                viewHolder.imageViewDevice.setImageResource(R.drawable.device_12_ch_black_3);
                prefix = "G12ch-";
                break;
            case Thermostat:
                viewHolder.imageViewDevice.setImageResource(R.drawable.device_trm);
                prefix = "TRM-";
                break;
            case Dimmer:
                viewHolder.imageViewDevice.setImageResource(R.drawable.device_dimmer);
                prefix = "DIM-";
                break;
            case RGB:
                viewHolder.imageViewDevice.setImageResource(R.drawable.device_rgb);
                prefix = "RGB-";
                break;
            case UniversalRemote:
                viewHolder.imageViewDevice.setImageResource(R.drawable.device_ir);
                prefix = " UR-";
                break;
            case DataLogger:
                viewHolder.imageViewDevice.setImageResource(R.drawable.device_datalogger);
                prefix = "DATA-";
                break;
            default:
                prefix = "";
                break;
        }
        String formattedSerial = prefix + device.getSerialNumber();
        viewHolder.textViewSerial.setText(formattedSerial);

        // device ip (remote ip in static mode, local ip otherwise)
        if(device.getIpMode() == ObrimexDeviceIpMode.STATIC){
            viewHolder.textViewLocalIp.setText(device.getRemoteIp().getHostAddress());
            viewHolder.imageRemoteIp.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.textViewLocalIp.setText(device.getLocalIP() != null ? device.getLocalIP().getHostAddress() : "");
            viewHolder.imageRemoteIp.setVisibility(View.GONE);
        }

        // bus gateway serial
        if(device.getConnectionType().equals(ObrimexDeviceConnectionType.BUS)){
            viewHolder.textViewLocalIp.setText("Gateway: " + device.getBusMasterDeviceSerial());
        }

        // Both branches set an image, so a recycled row never keeps the previous device's lock
        // icon.
        if (device.isLocked()) {
            viewHolder.imageViewLockStatus.setImageResource(ir.obrimex.radkituniversal.R.drawable.ic_lock_green_24dp);
        } else {
            viewHolder.imageViewLockStatus.setImageResource(ir.obrimex.radkituniversal.R.drawable.ic_lock_open_red_24dp);
        }

        // device is in bus mode
        if(device.getConnectionType() == ObrimexDeviceConnectionType.BUS){
            // INVISIBLE rather than GONE keeps the icon's space in the row, so the layout does not
            // shift for bus devices.
            viewHolder.imageViewLockStatus.setVisibility(View.INVISIBLE);
        }
        else {
            viewHolder.imageViewLockStatus.setVisibility(View.VISIBLE);
        }

        // change Connection icon
        switch (device.getConnectionType()) {
            case OFFLINE:
                viewHolder.imageViewConType.setImageResource(ir.obrimex.radkituniversal.R.drawable.ic_offline_black_24dp);
                break;
            case BUS:
                viewHolder.imageViewConType.setImageResource(ir.obrimex.radkituniversal.R.drawable.ic_device_bus);
                break;
            case LAN:
                viewHolder.imageViewConType.setImageResource(ir.obrimex.radkituniversal.R.drawable.ic_wifi_black_24dp);
                break;
            case CLOUD:
                viewHolder.imageViewConType.setImageResource(ir.obrimex.radkituniversal.R.drawable.ic_cloud_done_black_24dp);
                break;
        }

        // With the admin view off the menu button is removed from the layout, so none of the menu
        // actions below can be reached.
        if (!Settings.isAdminViewEnabled(mContext)) {
            viewHolder.menuButton.setVisibility(View.GONE);
        }

        viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The menu is built fresh on every click, so the visibility rules below use the
                // device's state at click time, not at bind time.
                PopupMenu popup = new PopupMenu(mContext, viewHolder.menuButton);
                popup.inflate(ir.obrimex.radkituniversal.R.menu.device_menu);

                // The lock item's title flips between the lock and unlock strings according to the
                // device's current lock state.
                String lock = mContext.getResources().getString(ir.obrimex.radkituniversal.R.string.item_lock_device);

                if (device.isLocked()) {
                    lock = mContext.getResources().getString(ir.obrimex.radkituniversal.R.string.item_unlock_device);
                }
                // Input-related items apply only to the Black_2, Black_3 and GSM 12-channel types.
                boolean inputSupport = (device.getDeviceType() == ObrimexDeviceType.RelayBox12Channel_Black_2) ||
                        (device.getDeviceType() == ObrimexDeviceType.RelayBox12Channel_Black_3) ||
                        (device.getDeviceType() == ObrimexDeviceType.RelayBox12Channel_GSM);
                boolean isGSM = (device.getDeviceType() == ObrimexDeviceType.RelayBox12Channel_GSM);
                boolean isUniversalRemote = (device.getDeviceType() == ObrimexDeviceType.UniversalRemote);
                // Matches only when the local IP text equals the exact address written here; a
                // null local IP gives false before getHostAddress is reached.
                boolean localIpActive = (device.getLocalIP() != null) && (device.getLocalIP().getHostAddress().equals("192.168.4.1"));
                MenuItem updateLocalIpItem = popup.getMenu().findItem(ir.obrimex.radkituniversal.R.id.item_update_local_ip);
                MenuItem setupTimeItem = popup.getMenu().findItem(ir.obrimex.radkituniversal.R.id.item_setup_time);
                MenuItem networkItem = popup.getMenu().findItem(ir.obrimex.radkituniversal.R.id.item_network);
                MenuItem connectNetworkItem = popup.getMenu().findItem(ir.obrimex.radkituniversal.R.id.item_connect_network);
                MenuItem UpdateItem = popup.getMenu().findItem(ir.obrimex.radkituniversal.R.id.item_update_device);
                MenuItem lockItem = popup.getMenu().findItem(ir.obrimex.radkituniversal.R.id.item_lock_device);
                MenuItem inputsStatusItem = popup.getMenu().findItem(ir.obrimex.radkituniversal.R.id.item_inputs_status);
                MenuItem inputSettingItem = popup.getMenu().findItem(ir.obrimex.radkituniversal.R.id.item_inputs_setting);
                MenuItem notifyItem = popup.getMenu().findItem(ir.obrimex.radkituniversal.R.id.item_notify);
                MenuItem remoteEventsItem = popup.getMenu().findItem(ir.obrimex.radkituniversal.R.id.item_remote_events_setting);
                MenuItem setBusMasterItem = popup.getMenu().findItem(ir.obrimex.radkituniversal.R.id.item_set_bus_master);
                inputsStatusItem.setVisible(inputSupport && device.getFirmwareVersion() > 1);
                // This later call wins over the one above, so the inputs status item is hidden for
                // every device.
                inputsStatusItem.setVisible(false); //remove inputs status from menu
                // Inputs settings appear for input-capable types with firmware above 1. For
                // example, firmware 2 shows the item and firmware 1 does not.
                inputSettingItem.setVisible(inputSupport && device.getFirmwareVersion() > 1);
                remoteEventsItem.setVisible(isUniversalRemote);
                networkItem.setVisible(!isGSM);
                // Time setup needs firmware 5 or later; firmware 4 hides it.
                setupTimeItem.setVisible(device.getFirmwareVersion() >= 5);
                // Both network-connect and local-IP-update items require the local IP match above.
                // Connect shows only on LAN and update only on CLOUD, so at most one of the two is
                // visible.
                connectNetworkItem.setVisible(localIpActive && device.getConnectionType() == ObrimexDeviceConnectionType.LAN);
                updateLocalIpItem.setVisible(localIpActive && device.getConnectionType() == ObrimexDeviceConnectionType.CLOUD);
                notifyItem.setVisible(isUniversalRemote || (inputSupport && device.getFirmwareVersion() > 1));
                lockItem.setTitle(lock);
                // The update item is hidden for devices whose server address ends with the suffix
                // written here; a null server address would throw at this call.
                UpdateItem.setVisible(!device.getServerAddress().endsWith("cloud-partner.example"));
                setBusMasterItem.setVisible(device.getConnectionType().equals(ObrimexDeviceConnectionType.BUS));

                // This block runs after the individual rules, so on a bus device it hides update,
                // lock, notify, network and time setup even where those rules showed them.
                if(device.getConnectionType().equals(ObrimexDeviceConnectionType.BUS)){
                    UpdateItem.setVisible(false);
                    lockItem.setVisible(false);
                    notifyItem.setVisible(false);
                    networkItem.setVisible(false);
                    setupTimeItem.setVisible(false);
                }

                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener( item -> {

                    // Each menu id maps to exactly one listener method; ids with no branch, if
                    // any, are ignored.
                    int itemId = item.getItemId();
                    if (itemId == ir.obrimex.radkituniversal.R.id.item_lock_device) {
                        // getAdapterPosition is read at click time, so the position reflects any
                        // inserts or removals since bind; it can be NO_POSITION if the row has
                        // left the adapter.
                        mListener.onLock(device, viewHolder.getAdapterPosition());
                    } else if (itemId == ir.obrimex.radkituniversal.R.id.item_set_bus_master) {
                        mListener.onSelectBusMaster(device, viewHolder.getAdapterPosition());
                    } else if (itemId == ir.obrimex.radkituniversal.R.id.item_remove_device) {
                        mListener.onRemove(device, viewHolder.getAdapterPosition());
                    } else if (itemId == ir.obrimex.radkituniversal.R.id.item_update_device) {
                        mListener.onUpdate(device, viewHolder.getAdapterPosition());
                    } else if (itemId == ir.obrimex.radkituniversal.R.id.item_inputs_status) {
                        mListener.onInputsStatus(device, viewHolder.getAdapterPosition());
                    } else if (itemId == ir.obrimex.radkituniversal.R.id.item_inputs_setting) {
                        mListener.onInputsSettings(device, viewHolder.getAdapterPosition());
                    } else if (itemId == ir.obrimex.radkituniversal.R.id.item_notify) {
                        mListener.onNotification(device, viewHolder.getAdapterPosition());
                    } else if (itemId == ir.obrimex.radkituniversal.R.id.item_network) {
                        mListener.onNetwork(device, viewHolder.getAdapterPosition());
                    } else if (itemId == ir.obrimex.radkituniversal.R.id.item_update_local_ip) {
                        mListener.onUpdateLocalIp(device, viewHolder.getAdapterPosition());
                    } else if (itemId == ir.obrimex.radkituniversal.R.id.item_setup_time) {
                        mListener.onSetupTime(device, viewHolder.getAdapterPosition());
                    } else if (itemId == ir.obrimex.radkituniversal.R.id.item_connect_network) {
                        mListener.onConnectNetwork(device, viewHolder.getAdapterPosition());
                    } else if (itemId == R.id.item_remote_events_setting) {
                        mListener.onScenarioEvent(device, viewHolder.getAdapterPosition());
                    }
                    // Returns false after calling the listener.
                    return false;
                });

                popup.show();//showing popup menu
            }
        });//closing the setOnClickListener method
    }

    @Override
    public int getItemCount() {
        // Row count always follows the current size of the shared list.
        return mDevices.size();
    }

    /** device changed
     * @param device the changed device
     */
    public void notifyDevice(final ObrimexDevice device){
        // indexOf finds the row by ObrimexDevice.equals. A device not in the list gives -1, and
        // nothing is redrawn.
        int index = mDevices.indexOf(device);
        if(index >= 0){
            // Rebinds only that row, which re-runs the connection-type normalization and icon
            // choices above.
            notifyItemChanged(index);
        }
    }

    /**
     * View Holder
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * View references are looked up once per inflated row and reused each time the holder is
         * rebound.
         */
        ImageView imageViewDevice;
        ImageView imageViewConType;
        ImageView imageViewLockStatus;
        ImageView imageRemoteIp;
        TextView textViewLocalIp;
        TextView textViewSerial;
        ImageButton menuButton;
        RelativeLayout parentLayout;

        /**
         * Constructor
         *
         * @param itemView The inflated view
         */
        public ViewHolder(final View itemView) {
            super(itemView);
            imageViewDevice = itemView.findViewById(R.id.image_device);
            imageViewConType = itemView.findViewById(R.id.image_connection_type);
            imageViewLockStatus = itemView.findViewById(R.id.image_lock_status);
            textViewSerial = itemView.findViewById(R.id.text_device_serial);
            textViewLocalIp = itemView.findViewById(R.id.text_device_local_ip);
            imageRemoteIp = itemView.findViewById(R.id.image_remote_ip);
            menuButton = itemView.findViewById(R.id.menu_button);
            parentLayout = itemView.findViewById(R.id.parent_layout);
        }
    }

    /**
     * Device Manipulation Listener
     */
    public interface DeviceManipulationListener {
        /**
         * Select Bus Device
         *
         * @param item     The selected obrimex device
         * @param position Position of the selected item in mDevice list
         */
        void onSelectBusMaster(final ObrimexDevice item, final int position);

        /**
         * On Lock
         *
         * @param item     The selected obrimex device
         * @param position Position of the selected item in mDevice list
         */
        void onLock(final ObrimexDevice item, final int position);

        /**
         * On Setup Time
         *
         * @param item     The selected obrimex device
         * @param position Position of the selected item in mDevice list
         */
        void onSetupTime(final ObrimexDevice item, final int position);

        /**
         * On Update Local IP
         *
         * @param item     The selected obrimex device
         * @param position Position of the selected item in mDevice list
         */
        void onUpdateLocalIp(final ObrimexDevice item, final int position);

        /**
         * On Connect Network
         *
         * @param item     The selected obrimex device
         * @param position Position of the selected item in mDevice list
         */
        void onConnectNetwork(final ObrimexDevice item, final int position);

        /**
         * On Network
         *
         * @param item     The selected obrimex device
         * @param position Position of the selected item in mDevice list
         */
        void onNetwork(final ObrimexDevice item, final int position);

        /**
         * On Notification
         *
         * @param item     The selected obrimex device
         * @param position Position of the selected item in mDevice list
         */
        void onNotification(final ObrimexDevice item, final int position);

        /**
         * On Inputs Status
         *
         * @param item     The selected obrimex device
         * @param position Position of the selected item in mDevice list
         */
        void onInputsStatus(final ObrimexDevice item, final int position);

        /**
         * On Inputs Settings
         *
         * @param item     The selected obrimex device
         * @param position Position of the selected item in mDevice list
         */
        void onInputsSettings(final ObrimexDevice item, final int position);

        /**
         * On Remove
         *
         * @param item     The selected obrimex device
         * @param position Position of the selected item in mDevice list
         */
        void onRemove(final ObrimexDevice item, final int position);

        /**
         * On Update
         *
         * @param item     The selected obrimex device
         * @param position Position of the selected item in mDevice list
         */
        void onUpdate(final ObrimexDevice item, final int position);

        /**
         * On Scenario event
         *
         * @param item     The selected obrimex device
         * @param position Position of the selected item in mDevice list
         */
        void onScenarioEvent(final ObrimexDevice item, final int position);

    }
}
