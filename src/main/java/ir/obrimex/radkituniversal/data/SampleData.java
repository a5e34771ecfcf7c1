/*
 * Builds an in-memory demonstration home with two networked devices, three rooms holding
 * appliances, and two scenarios. It returns a new HomeRoot and does not read or write storage.
 */
package ir.obrimex.radkituniversal.data;

import ir.obrimex.radkituniversal.model.HomeRoot;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceType;
import ir.obrimex.radkituniversal.model.Room;
import ir.obrimex.radkituniversal.model.appliances.AirConditioner;
import ir.obrimex.radkituniversal.model.appliances.Television;
import ir.obrimex.radkituniversal.model.appliances.UserDefinedAppliance;
import ir.obrimex.radkituniversal.model.scenario.Scenario;

public class SampleData {
    public static HomeRoot getSampleData() {

        HomeRoot home = new HomeRoot();


        // adding devices to home
        ObrimexDevice relayBox1 = new ObrimexDevice();
        relayBox1.setDeviceType(ObrimexDeviceType.RelayBox12Channel);
        relayBox1.setSerialNumber("FFEEAA");
        relayBox1.setLocalIP("192.168.1.6");
        relayBox1.setLocalToken("TOK4LO");

        // This relay box carries both local settings and broker settings (server, port, user,
        // password), with separate local and internet tokens, which are the fields
        // MqttConnectionFactory reads when it builds a connection.
        ObrimexDevice relayBox2 = new ObrimexDevice();
        relayBox2.setDeviceType(ObrimexDeviceType.RelayBox12Channel);
        relayBox2.setSerialNumber("F3CE53");
        relayBox2.setLocalIP("192.168.1.30");
        relayBox2.setServerAddress("m15.cloudmqtt.com");
        relayBox2.setPortNumber(23173);
        relayBox2.setUser("YOUR_MQTT_USER_1");
        relayBox2.setPass("YOUR_MQTT_PASSWORD");
        relayBox2.setLocalToken("TOK3HV");
        relayBox2.setInternetToken("TOK3HI");

        // Set up the same way as the second relay box, but with its own port, user and token pair.
        ObrimexDevice thermostat = new ObrimexDevice();
        thermostat.setDeviceType(ObrimexDeviceType.Thermostat);
        thermostat.setSerialNumber("F3CC53");
        thermostat.setLocalIP("192.168.1.2");
        thermostat.setServerAddress("m15.cloudmqtt.com");
        thermostat.setPortNumber(23172);
        thermostat.setUser("YOUR_MQTT_USER_2");
        thermostat.setPass("YOUR_MQTT_PASSWORD");
        thermostat.setLocalToken("TOK3H1");
        thermostat.setInternetToken("TOK3H2");

        // getAllDevices is the list both connection factories walk, so these entries decide which
        // devices get connections.
        home.getAllDevices().add(relayBox2);
        home.getAllDevices().add(thermostat);

        // creating Rooms
        Room hall = new Room("هال");
        Room kitchen = new Room("آشپزخانه");
        // This room is added with no appliances, so the sample home has one empty room.
        Room man_bedroom = new Room("اتاق خواب");

        // adding appliances to hall
        Television hall_tv = new Television();

        AirConditioner hall_airCondition = new AirConditioner();

        // UserDefinedAppliance takes a display name plus a second string key, and the same key
        // value may recur across appliances and scenarios, as app_lamp does.
        UserDefinedAppliance hall_chandelier = new UserDefinedAppliance("Chandelier", "app_chandelier");

        UserDefinedAppliance hall_speaker = new UserDefinedAppliance("Player", "app_music_player");

        UserDefinedAppliance hall_fan = new UserDefinedAppliance("Fan", "app_fan");

        UserDefinedAppliance hall_hidden = new UserDefinedAppliance("Hidden Light", "app_lamp");

        // adding appliances to kitchen
        UserDefinedAppliance kit_light = new UserDefinedAppliance("Kitchen Light", "app_lamp");

        // get some appliances for hall
        hall.addAppliance(hall_tv);
        // Appliances exist only in the rooms they are added to, and the hall ends up with five.
        hall.addAppliance(hall_chandelier);
        hall.addAppliance(hall_airCondition);
        hall.addAppliance(hall_fan);
        hall.addAppliance(hall_speaker);

        // get some appliances for kitchen
        kitchen.addAppliance(kit_light);

        // adding all rooms to home
        home.addRoom(hall);
        home.addRoom(kitchen);
        home.addRoom(man_bedroom);

        // adding some scenarios
        Scenario sc1 = new Scenario("سناریو ۱", "app_fan");


        // Scenarios are created with only a name and a key, and they are attached to the home
        // rather than to a room.
        Scenario sc2 = new Scenario("سناریو ۲", "app_lamp");
        home.addScenario(sc1);
        home.addScenario(sc2);
        return home;
    }
}
