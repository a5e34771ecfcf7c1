/*
 * Creates one MQTT connection for each stored device whose connection type is not BUS. Each
 * connection gets the device's broker address, port and credentials and is subscribed to its app
 * topic.
 */
package ir.obrimex.radkituniversal.data.utils;

import android.content.Context;

import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.io.mqtt.MqttConnection;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceConnectionType;
import ir.obrimex.radkituniversal.utils.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public class MqttConnectionFactory {
    public static List<MqttConnection> MakeDeviceConnections(Context context) {

        Random rand = new Random();
        List<MqttConnection> connections = new ArrayList<>();
        List<ObrimexDevice> list = DataProvider.getInstance(context).getHome().getAllDevices();
        for (ObrimexDevice device : list) {
            // A null connection type throws here, because equals is called on it.
            if (device.getConnectionType().equals(ObrimexDeviceConnectionType.BUS)) continue;

            // Gives a fresh random id per connection and per call, for example ID_42_7. Math.abs
            // leaves Long.MIN_VALUE or Integer.MIN_VALUE negative, so a minus sign can appear in
            // the id.
            String clientId = "ID_" + Math.abs(rand.nextLong()) + "_" + Math.abs(rand.nextInt());

            MqttConnection conn = MqttConnection.createConnection(
                    device.getSerialNumber(),
                    clientId,
                    device.getServerAddress(), device.getPortNumber(),
                    context, true
            );

            conn.addConnectionOptions(createMqttConnectOptions(device.getUser(), device.getPass()));
            conn.addSubscription(Constants.makeMqttAppTopic(device.getSerialNumber()));

            connections.add(conn);
        }

        return connections;
    }

    private static MqttConnectOptions createMqttConnectOptions(String username, String password) {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(username);
        // A device with no stored password makes toCharArray throw.
        options.setPassword(password.toCharArray());
        // With a clean session the broker keeps no subscriptions between connections, so the
        // subscription is added to every new connection above.
        options.setCleanSession(true);
        options.setKeepAliveInterval(120);
        return options;
    }
}
