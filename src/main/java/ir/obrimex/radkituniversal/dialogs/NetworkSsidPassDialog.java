/*
 * Asks for a network SSID and password and hands them to the listener when OK is pressed. Nothing
 * is passed in: newInstance sets an empty arguments bundle, and the fields start empty. On OK both
 * texts are stored and onDialogPositiveClick is called, and the host then reads them through
 * getSSID and getPass.
 */
package ir.obrimex.radkituniversal.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import ir.obrimex.radkituniversal.R;

public class NetworkSsidPassDialog extends DialogFragment {

    SimpleDialogListener mListener;

    /**
     * Both stay null until OK is pressed, and then hold the field texts as typed.
     */
    private String mSSID;
    private String mPass;

    public NetworkSsidPassDialog() {

    }

    public String getSSID() {
        return mSSID;
    }

    public String getPass() {
        return mPass;
    }

    //Create a new instance of the Dialog :).
    public static NetworkSsidPassDialog newInstance() {
        NetworkSsidPassDialog instance = new NetworkSsidPassDialog();
        instance.setArguments(new Bundle());
        return instance;
    }

    /**
     * Nothing is read from the arguments, because newInstance puts nothing in them.
     */
    private void initArgs() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        initArgs();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        final View dlgView = inflater.inflate(R.layout.dialog_network_ssid_password, null);
        builder.setView(dlgView);
        final EditText editSsid = dlgView.findViewById(R.id.edit_ssid);
        final EditText editPass = dlgView.findViewById(R.id.edit_pass);

        NetworkSsidPassDialog instance = this;
        // The texts are not checked, so empty strings can reach the listener.
        builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
            mSSID = editSsid.getText().toString();
            mPass = editPass.getText().toString();
            if (mListener != null) {
                mListener.onDialogPositiveClick(instance);
            }
        });
        // Cancel only dismisses the dialog; onDialogNegativeClick is not called.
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
        void onDialogPositiveClick(NetworkSsidPassDialog dialog);
        void onDialogNegativeClick(NetworkSsidPassDialog dialog);
    }
}
