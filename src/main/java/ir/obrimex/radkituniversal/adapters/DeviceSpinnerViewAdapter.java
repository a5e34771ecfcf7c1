/*
 * Shows a list of devices in a spinner. Each entry gets an icon and a label made of a type prefix
 * plus the device's serial number. Both the closed spinner and its drop-down list go through the
 * same getCustomView, so the two look the same. The layout id passed to the constructor goes to
 * ArrayAdapter, but the overridden view methods build their rows from list_item_simple_image_text
 * instead.
 */
package ir.obrimex.radkituniversal.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceConnectionType;

import java.util.List;

public class DeviceSpinnerViewAdapter extends ArrayAdapter<ObrimexDevice> {

    public DeviceSpinnerViewAdapter(Context context, int textViewResourceId, List<ObrimexDevice> objects) {
        super(context, textViewResourceId, 0, objects);
    }

    private View getCustomView(int position, View convertView, ViewGroup parent) {
        ObrimexDevice item = getItem(position);
        // A null item returns the given convertView unchanged, which may itself be null.
        if (item == null)
            return convertView;

        // A recycled row is reused when given, and a new one is inflated only when none is passed.
        if (convertView  == null)
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.list_item_simple_image_text, null);

        ImageView icon = convertView.findViewById(R.id.image_view);
        TextView textView = convertView.findViewById(R.id.text_view);
        String prefix = "";

        // The device type selects the drawable and the label prefix. The 1- and 6-channel relay
        // boxes switch to a bus-specific icon when their connection type is BUS. A type with no
        // case here keeps whatever icon the reused view last had and is labelled with the bare
        // serial.
        switch (item.getDeviceType()) {
            case RelayBox01Channel:
                if (item.getConnectionType() == ObrimexDeviceConnectionType.BUS) {
                    icon.setImageResource(R.drawable.device_01_bus_ch);
                } else {
                    icon.setImageResource(R.drawable.device_01_ch);
                }
                // Single-digit channel prefixes have a leading space, so " 1ch-" has the same
                // length as "12ch-".
                prefix = " 1ch-";
                break;
            case RelayBox02Channel:
                icon.setImageResource(R.drawable.device_02_ch);
                prefix = " 2ch-";
                break;
            case RelayBox03Channel:
                icon.setImageResource(R.drawable.device_03_ch);
                prefix = " 3ch-";
                break;
            case RelayBox04Channel:
                icon.setImageResource(R.drawable.device_04_ch);
                prefix = " 4ch-";
                break;
            case RelayBox06Channel:
                if (item.getConnectionType() == ObrimexDeviceConnectionType.BUS) {
                    icon.setImageResource(R.drawable.device_06_bus_ch);
                } else {
                    icon.setImageResource(R.drawable.device_06_ch);
                }
                prefix = " 6ch-";
                break;
            case RelayBox12Channel:
                icon.setImageResource(R.drawable.device_12_ch);
                prefix = "12ch-";
                break;
            case RelayBox12Channel_Black:
                icon.setImageResource(R.drawable.device_12_ch_black);
                prefix = "12ch-";
                break;
            case RelayBox12Channel_Black_2:
                icon.setImageResource(R.drawable.device_12_ch_black_2);
                prefix = "12ch-";
                break;
            case RelayBox12Channel_Black_3:
                icon.setImageResource(R.drawable.device_12_ch_black_3);
                prefix = "12ch-";
                break;
            case RelayBox12Channel_GSM:
                // The GSM variant shares the third black 12-channel icon and is told apart only by
                // its "G12ch-" prefix.
                icon.setImageResource(R.drawable.device_12_ch_black_3);
                prefix = "G12ch-";
                break;
            case Thermostat:
                icon.setImageResource(R.drawable.device_trm);
                prefix = "TRM-";
                break;
            case Dimmer:
                icon.setImageResource(R.drawable.device_dimmer);
                prefix = "DIM-";
                break;
            case RGB:
                icon.setImageResource(R.drawable.device_rgb);
                prefix = "RGB-";
                break;
            case UniversalRemote:
                icon.setImageResource(R.drawable.device_ir);
                prefix = " UR-";
                break;
            case DataLogger:
                icon.setImageResource(R.drawable.device_datalogger);
                prefix = "DATA-";
                break;
        }
        // A 4-channel box with serial 5678, for example, is labelled " 4ch-5678".
        textView.setText(prefix + item.getSerialNumber());

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }
}
