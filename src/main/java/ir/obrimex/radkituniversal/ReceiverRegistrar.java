/*
 * Static helpers that register a BroadcastReceiver on a given activity through the
 * registerReceiver overload taking a flags argument, and return that call's result. The overloads
 * differ only in the activity type they accept, except that the OtpActivity one also passes a
 * permission string and a Handler. Java picks the most specific overload at compile time, so a
 * MainActivity argument binds to its own version rather than the FragmentActivity one.
 */
package ir.obrimex.radkituniversal;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import ir.obrimex.radkituniversal.activities.ControlCustomRemote;
import ir.obrimex.radkituniversal.activities.ControlDimmerActivity;
import ir.obrimex.radkituniversal.activities.ControlFanCoilActivity;
import ir.obrimex.radkituniversal.activities.ControlHumidityActivity;
import ir.obrimex.radkituniversal.activities.ControlInputsActivity;
import ir.obrimex.radkituniversal.activities.ControlPowerPlantActivity;
import ir.obrimex.radkituniversal.activities.ControlRgbActivity;
import ir.obrimex.radkituniversal.activities.ControlSwitchRemoteActivity;
import ir.obrimex.radkituniversal.activities.ControlSwitchScenarioActivity;
import ir.obrimex.radkituniversal.activities.ControlSwitchesActivity;
import ir.obrimex.radkituniversal.activities.ControlThermostatActivity;
import ir.obrimex.radkituniversal.activities.ControlTvActivity;
import ir.obrimex.radkituniversal.activities.EsptouchActivity;
import ir.obrimex.radkituniversal.activities.OtpActivity;

/**
 * Holds only static methods and keeps no state.
 */
public final class ReceiverRegistrar {

    /**
     * SuppressLint silences the lint check on receiver registration flags. The int is passed
     * through unchanged, so callers choose RECEIVER_EXPORTED or RECEIVER_NOT_EXPORTED. The result
     * is the first sticky intent matching the filter, or null. This version covers any
     * FragmentActivity without a more specific overload.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static Intent registerReceiver(FragmentActivity fragmentActivity, BroadcastReceiver mSwitchUiUpdater, IntentFilter intentFilter, int exported) {
        return fragmentActivity.registerReceiver(mSwitchUiUpdater, intentFilter, exported);
    }

    /**
     * MainActivity calls this from onResume only on API 33 and up, with RECEIVER_EXPORTED.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static Intent registerReceiver(MainActivity activity, BroadcastReceiver mConnectionStatusReceiver, IntentFilter intentFilter, int exported) {
        return activity.registerReceiver(mConnectionStatusReceiver, intentFilter, exported);
    }

    /**
     * Same forwarding as the other overloads; the receiver stays registered until the activity
     * unregisters it.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static Intent registerReceiver(ControlCustomRemote controlCustomRemote, BroadcastReceiver mSwitchUiUpdater, IntentFilter intentFilter, int exported) {
        return controlCustomRemote.registerReceiver(mSwitchUiUpdater, intentFilter, exported);
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static Intent registerReceiver(ControlDimmerActivity controlDimmerActivity, BroadcastReceiver mSwitchUiUpdater, IntentFilter intentFilter, int exported) {
        return controlDimmerActivity.registerReceiver(mSwitchUiUpdater, intentFilter, exported);
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static Intent registerReceiver(ControlFanCoilActivity controlFanCoilActivity, BroadcastReceiver mSwitchUiUpdater, IntentFilter intentFilter, int exported) {
        return controlFanCoilActivity.registerReceiver(mSwitchUiUpdater, intentFilter, exported);
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static Intent registerReceiver(ControlHumidityActivity controlHumidityActivity, BroadcastReceiver mSwitchUiUpdater, IntentFilter intentFilter, int exported) {
        return controlHumidityActivity.registerReceiver(mSwitchUiUpdater, intentFilter, exported);
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static Intent registerReceiver(ControlInputsActivity controlInputsActivity, BroadcastReceiver mSwitchUiUpdater, IntentFilter intentFilter, int exported) {
        return controlInputsActivity.registerReceiver(mSwitchUiUpdater, intentFilter, exported);
    }

    /**
     * Same forwarding; the flag comes from the calling activity unchanged.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static Intent registerReceiver(ControlPowerPlantActivity controlPowerPlantActivity, BroadcastReceiver mSwitchUiUpdater, IntentFilter intentFilter, int exported) {
        return controlPowerPlantActivity.registerReceiver(mSwitchUiUpdater, intentFilter, exported);
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static Intent registerReceiver(ControlRgbActivity controlRgbActivity, BroadcastReceiver mSwitchUiUpdater, IntentFilter intentFilter, int exported) {
        return controlRgbActivity.registerReceiver(mSwitchUiUpdater, intentFilter, exported);
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static Intent registerReceiver(ControlSwitchRemoteActivity controlSwitchRemoteActivity, BroadcastReceiver mSwitchUiUpdater, IntentFilter intentFilter, int exported) {
        return controlSwitchRemoteActivity.registerReceiver(mSwitchUiUpdater, intentFilter, exported);
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static Intent registerReceiver(ControlSwitchScenarioActivity controlSwitchScenarioActivity, BroadcastReceiver mSwitchUiUpdater, IntentFilter intentFilter, int exported) {
        return controlSwitchScenarioActivity.registerReceiver(mSwitchUiUpdater, intentFilter, exported);
    }

    /**
     * Same forwarding for the switches screen; the returned sticky intent, if any, is left for the
     * caller to use or ignore.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static Intent registerReceiver(ControlSwitchesActivity controlSwitchesActivity, BroadcastReceiver mSwitchUiUpdater, IntentFilter intentFilter, int exported) {
        return controlSwitchesActivity.registerReceiver(mSwitchUiUpdater, intentFilter, exported);
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static Intent registerReceiver(ControlThermostatActivity controlThermostatActivity, BroadcastReceiver mSwitchUiUpdater, IntentFilter intentFilter, int exported) {
        return controlThermostatActivity.registerReceiver(mSwitchUiUpdater, intentFilter, exported);
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static Intent registerReceiver(ControlTvActivity controlTvActivity, BroadcastReceiver mSwitchUiUpdater, IntentFilter intentFilter, int exported) {
        return controlTvActivity.registerReceiver(mSwitchUiUpdater, intentFilter, exported);
    }

    /**
     * Same forwarding for EsptouchActivity, which MainActivity opens on a first run or an empty
     * home.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static Intent registerReceiver(EsptouchActivity esptouchActivity, BroadcastReceiver mSwitchUiUpdater, IntentFilter intentFilter, int exported) {
        return esptouchActivity.registerReceiver(mSwitchUiUpdater, intentFilter, exported);
    }

    /**
     * sms_received is the broadcastPermission argument: only senders holding that permission are
     * delivered, and null means no permission is required. onReceive runs on the handler's thread,
     * or on the main thread when the handler is null.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static Intent registerReceiver(OtpActivity otpActivity, BroadcastReceiver mSwitchUiUpdater, IntentFilter intentFilter, String sms_received, Handler handler, int exported) {
        return otpActivity.registerReceiver(mSwitchUiUpdater, intentFilter, sms_received , handler, exported);
    }
}
