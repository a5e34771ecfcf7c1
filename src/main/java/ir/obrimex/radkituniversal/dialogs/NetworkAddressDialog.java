/*
 * Edits a device's IP mode, IP address and port. The values come in through newInstance, and after
 * OK they are read back through getIpMode, getIpAddress and getIpPort. onCreateDialog fills the
 * form from the arguments, and an input filter limits typed addresses to partial dotted quads
 * whose parts are at most 255. The spinner shows the static address fields only for its second
 * entry. On OK the fields are stored, and in static mode the port and address are checked; the
 * listener's onDialogPositiveClick runs only if these checks pass.
 */
package ir.obrimex.radkituniversal.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.utils.Constants;

public class NetworkAddressDialog extends DialogFragment {

    private static final String ARG_IP_MODE = "ARG_IP_MODE";
    private static final String ARG_IP = "ARG_IP";
    private static final String ARG_PORT = "ARG_PORT";
    SimpleDialogListener mListener;

    /**
     * These hold the argument values until OK is pressed, and after that the values entered in the
     * form, which is why the getters should be read inside onDialogPositiveClick.
     */
    private String mIpMode;
    private String mIpAddress;
    private int mPort;

    public NetworkAddressDialog() {

    }

    public String getIpMode() {
        return mIpMode;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public int getIpPort() {
        return mPort;
    }

    //Create a new instance of the Dialog with the IP mode, address and port.
    //A port of 0 is replaced by 1720.
    public static NetworkAddressDialog newInstance(String ip_mode, String ip, int port) {
        NetworkAddressDialog instance = new NetworkAddressDialog();

        Bundle args = new Bundle();
        args.putString(ARG_IP_MODE, ip_mode);
        args.putString(ARG_IP, ip);
        args.putInt(ARG_PORT, port == 0 ? Constants.TCP_DEFAULT_PORT : port);
        instance.setArguments(args);

        return instance;
    }

    private void initArgs() {
        if (getArguments() != null) {
            mIpMode = getArguments().getString(ARG_IP_MODE);
            mIpAddress = getArguments().getString(ARG_IP);
            mPort = getArguments().getInt(ARG_PORT);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        initArgs();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        final View dlgView = inflater.inflate(R.layout.dialog_network_address, null);
        builder.setView(dlgView);
        final EditText editIpAddress = dlgView.findViewById(R.id.edit_ip_address);
        final EditText editIpPort = dlgView.findViewById(R.id.ip_port);
        final Spinner spinnerMode = dlgView.findViewById(R.id.spinner_ip_mode);
        final View viewStaticConfig = dlgView.findViewById(R.id.layout_static_config);
        // The filter returns an empty string to reject an edit and null to accept it as typed.
        editIpAddress.setFilters(new InputFilter[]{
                (source, start, end, dest, dstart, dend) -> {
                    // Only insertions are checked; deletions (end equal to start) always pass, so
                    // deleting text can leave something like "1..3" in the field.
                    if (end > start) {
                        String destTxt = dest.toString();
                        // Builds the text the field would hold after the edit. For example, typing
                        // "9" after "192.25" gives "192.259".
                        String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
                        // Accepts one to four parts of one to three digits, each followed by an
                        // optional dot, so a partly typed address such as "10.0." passes.
                        if (!resultingTxt.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
                            return "";
                        } else {
                            // split drops a trailing empty part, so "10.0." gives "10" and "0" and
                            // parseInt never sees an empty string. "192.259" is rejected here
                            // because 259 > 255.
                            String[] splits = resultingTxt.split("\\.");
                            for (String split : splits) {
                                if (Integer.parseInt(split) > 255) {
                                    return "";
                                }
                            }
                        }
                    }
                    return null;
                }
        });

        spinnerMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 means auto mode. INVISIBLE hides the static fields but keeps their
                // space in the layout.
                if (i == 0) {
                    viewStaticConfig.setVisibility(View.INVISIBLE);
                } else {
                    viewStaticConfig.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // mIpMode must not be null, since equals is called on it. Any value other than "static"
        // selects auto.
        if (mIpMode.equals(("static"))) {
            spinnerMode.setSelection(1);
        } else {
            spinnerMode.setSelection(0);
        }
        editIpAddress.setText(mIpAddress);
        editIpPort.setText(String.valueOf(mPort));

        NetworkAddressDialog instance = this;
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The mode string is derived from the spinner position, so the value returned by
                // getIpMode is always "auto" or "static" after OK.
                mIpMode = spinnerMode.getSelectedItemPosition() == 0 ? "auto" : "static";
                mIpAddress = editIpAddress.getText().toString();
                // In static mode an empty port field shows a toast and the listener is not called;
                // in auto mode, where the field is hidden, the port stays as it was.
                try {
                    mPort = Integer.parseInt(editIpPort.getText().toString());
                } catch (NumberFormatException e) {
                    // In auto mode an unparsable port leaves mPort at its previous value and the
                    // flow continues.
                    if (mIpMode.equals("static")) {
                        Toast.makeText(getContext(), "Invalid Port", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // The address is checked against Patterns.IP_ADDRESS only in static mode.
                // AlertDialog closes after this handler returns, so a rejected entry shows a toast
                // and closes with no callback.
                if (mIpMode.equals("static") && Patterns.IP_ADDRESS.matcher(mIpAddress).matches() == false) {
                    Toast.makeText(getContext(), "Invalid IP Address", Toast.LENGTH_SHORT).show();
                } else {
                    if (mListener != null) {
                        mListener.onDialogPositiveClick(instance);
                    }
                }
            }
        });
        // Cancel only dismisses; onDialogNegativeClick is not called.
        builder.setNegativeButton(R.string.cancel, null);
        final AlertDialog alertDialog = builder.create();
        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.dialog_bg_round, null));

        return alertDialog;
    }

    public void setDialogListener(SimpleDialogListener listener) {
        mListener = listener;
    }

    public interface SimpleDialogListener {
        void onDialogPositiveClick(NetworkAddressDialog dialog);
        void onDialogNegativeClick(NetworkAddressDialog dialog);
    }
}
