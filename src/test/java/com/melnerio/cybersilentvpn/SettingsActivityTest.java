/*
 * Checks that the protocol chosen in SettingsActivity reaches the next connection: a connect
 * screen opens settings, row 1 is tapped, and the following connect must show UDP and send
 * OpenVPNApp a udp profile.
 */
package com.melnerio.cybersilentvpn;

import static com.melnerio.cybersilentvpn.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import de.blinkt.openvpn.OpenVPNApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.WebServers;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static ListView protocols(ConnectActivity connect) {
        connect.findViewById(R.id.btnSettings).performClick();
        // Robolectric only records the intent that the settings button starts, so the settings
        // screen is built from that intent here.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(connect).getNextStartedActivity()).setup().get();
        return settings.findViewById(R.id.lvProtocol);
    }

    @Test
    public void udpChosenInSettingsIsTheProtocolOfTheNextConnect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WebServers.start();
        OpenVPNApp openVPN = OpenVPNApp.install(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("servers_active", "203.0.113.31").commit();
        ConnectActivity connect = Phone.connectScreen(false).get();

        ListView protocols = protocols(connect);
        // Row 0 is checked before any choice is made, because no protocol is stored yet.
        assertEquals(0, protocols.getCheckedItemPosition());
        protocols.performItemClick(null, 1, 1);
        assertEquals(1L, PreferenceManager.getDefaultSharedPreferences(app).getLong("protocol", 0L));

        connect.findViewById(R.id.btnConnect).performClick();
        waitFor(() -> "UDP".equals(((TextView) connect.findViewById(R.id.tvProtocol)).getText().toString()));
        assertTrue(openVPN.getProfile().contains("proto udp\n"));
        // A fresh settings screen reads the stored 1 back and checks row 1.
        assertEquals(1, protocols(connect).getCheckedItemPosition());
    }
}
