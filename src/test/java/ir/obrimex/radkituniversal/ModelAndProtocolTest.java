package ir.obrimex.radkituniversal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.io.CommandFactory;
import ir.obrimex.radkituniversal.model.HomeRoot;
import ir.obrimex.radkituniversal.model.Room;
import ir.obrimex.radkituniversal.model.appliances.ThermostatInfo;
import ir.obrimex.radkituniversal.model.appliances.CustomRemote;
import ir.obrimex.radkituniversal.model.appliances.IrButton;
import ir.obrimex.radkituniversal.model.appliances.SwitchInfo;
import ir.obrimex.radkituniversal.model.appliances.Switches;
import ir.obrimex.radkituniversal.model.appliances.Thermostat;
import ir.obrimex.radkituniversal.security.SecurityProtocol;
import ir.obrimex.radkituniversal.utils.NetUtils;

/** The rules the jobs rest on: the saved home, the command frames, the cipher and the CRC. */
@RunWith(RobolectricTestRunner.class)
public class ModelAndProtocolTest {

    @Test
    public void homeWithMixedAppliancesIsSavedAndReadBackWhole() {
        Context context = RuntimeEnvironment.getApplication();
        DataProvider provider = DataProvider.getInstance(context);
        HomeRoot home = provider.getHome();
        Room room = new Room("Hall");
        Switches switches = new Switches("Lights");
        switches.addSwitch(new SwitchInfo(3, "Lamp", "AB1234"));
        room.addAppliance(switches);
        CustomRemote remote = new CustomRemote("Remote");
        IrButton button = new IrButton("b1", "Power", "AB1234");
        button.setButtonValue(new byte[]{1, 2, 3});
        remote.getAllButtons().add(button);
        room.addAppliance(remote);
        room.addAppliance(new Thermostat("Heat"));
        home.addRoom(room);
        provider.saveHomeSynced();

        DataProvider.invalidateData();
        HomeRoot read = DataProvider.getInstance(context).getHome();
        Room readRoom = read.getRoom(read.getAllRooms().size() - 1);
        assertEquals("Hall", readRoom.getName());
        assertTrue(readRoom.getAppliance(0) instanceof Switches);
        assertEquals("Lamp", ((Switches) readRoom.getAppliance(0)).getSwitch(0).getSwitchName());
        assertTrue(readRoom.getAppliance(1) instanceof CustomRemote);
        assertArrayEquals(new byte[]{1, 2, 3},
                ((CustomRemote) readRoom.getAppliance(1)).findById("b1").getButtonValue());
        assertTrue(readRoom.getAppliance(2) instanceof Thermostat);
    }

    @Test
    public void commandFramesCarryTokenCommandAndValues() {
        assertArrayEquals(new byte[]{'t', 'o', 'k', 'e', 'n', '1', 1, 5, 1},
                CommandFactory.makeSwitchControl("token1", (byte) 5, true));

        byte[] dimmer = CommandFactory.makeDimmerControl("token1", (byte) 2, 200, true);
        assertEquals(1, dimmer[6]);
        assertEquals(0x02, dimmer[7]);
        assertEquals((byte) 200, dimmer[9]);
        byte[] silentDimmer = CommandFactory.makeDimmerControl("token1", (byte) 5, 10, false);
        assertEquals((byte) 0x90, silentDimmer[7]);
        assertEquals(10, silentDimmer[12]);

        byte[] thermostat = CommandFactory.makeThermostatControl("token1", (byte) 1,
                ThermostatInfo.OutputMode.Cooler, 24, 2);
        assertArrayEquals(new byte[]{1, 1, 1, 24, 2},
                java.util.Arrays.copyOfRange(thermostat, 6, 11));
    }

    @Test
    public void randomKeyCipherRoundTripsAndConstantCodingIsItsOwnInverse() {
        byte[] frame = "token1\u0003\u0000".getBytes(StandardCharsets.ISO_8859_1);
        for (int key = 0; key < 256; key += 37) {
            byte[] coded = SecurityProtocol.codeByRandom(frame, (byte) key);
            assertArrayEquals(frame, SecurityProtocol.decodeByRandom(coded, (byte) key));
        }
        byte[] rad = SecurityProtocol.codeByConstant("rad".getBytes());
        assertEquals((byte) ('r' ^ 0x9B), rad[0]);
        assertArrayEquals("rad".getBytes(), SecurityProtocol.decodeByConstant(rad));
    }

    @Test
    public void crcIsXmodem() {
        assertEquals(0x31C3, NetUtils.calculateCRC16XMODEM("123456789".getBytes()));
    }
}
