/*
 * Drives ConnectActivity on Robolectric against WebServers and OpenVPNApp: each test opens the
 * screen through Phone.connectScreen, works its buttons and the server popup's tabs and lists,
 * then checks the texts shown, the shared preferences, the requests WebServers logged and the
 * profile OpenVPNApp got. FRANKFURT and TOKYO are the addresses of those two servers in the server
 * list that the tests expect.
 */
package com.melnerio.cybersilentvpn;

import static com.melnerio.cybersilentvpn.Phone.connectScreen;
import static com.melnerio.cybersilentvpn.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import de.blinkt.openvpn.OpenVPNApp;
import de.blinkt.openvpn.api.IOpenVPNAPIService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import standin.WebServers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectActivityTest {
    private static final String FRANKFURT = "198.51.100.20";
    private static final String TOKYO = "203.0.113.31";

    /**
     * Robolectric gives each test a fresh application, and these initialisers run for each test
     * instance, so app and prefs never carry state from one test into the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private OpenVPNApp openVPN;

    @Before
    public void standIns() throws Exception {
        WebServers.start();
        openVPN = OpenVPNApp.install(app);
    }

    /**
     * The servers button opens a PopupWindow, and the shadow application keeps the latest one
     * shown, so this returns the popup that was just opened.
     */
    private static View openServers(ConnectActivity activity) {
        activity.findViewById(R.id.btnServers).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static void tap(View popup, int list, int position) {
        ((ListView) popup.findViewById(list)).performItemClick(null, position, position);
    }

    private static String text(ConnectActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void bindsOpenVpnOnStartAndUnbindsOnStop() throws Exception {
        ActivityController<ConnectActivity> controller = connectScreen(false);
        // One registered callback shows that the activity bound the service and registered once;
        // OpenVPNApp ignores a repeated registration of the same callback.
        assertEquals(1, openVPN.getCallbackCount());

        controller.stop();
        // After stop, the shadow application lists the connection that the activity unbound, so
        // exactly one unbind matches the one bind.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void serverListRestoresFavouritesAndActiveServerAndAutoconnects() throws Exception {
        prefs.edit().putStringSet("servers_favorite", Collections.singleton(FRANKFURT)).putString("servers_active", TOKYO).commit();
        ConnectActivity activity = connectScreen(true).get();
        assertEquals("Tokyo", text(activity, R.id.tvSelectedLocation));

        View popup = openServers(activity);
        // Seven rows in all servers and one in favourites: the stored favourite address is matched
        // back to its server.
        assertEquals(7, ((ListView) popup.findViewById(R.id.lvServersAll)).getAdapter().getCount());
        ListView favourites = popup.findViewById(R.id.lvServersFavorites);
        assertEquals(1, favourites.getAdapter().getCount());

        // The profile arrives asynchronously, so the test waits for it; the space after the
        // address keeps a longer address that starts the same way from matching.
        waitFor(() -> openVPN.getProfile() != null);
        assertTrue(openVPN.getProfile().contains("remote " + TOKYO + " "));
    }

    @Test
    public void autoconnectBeforeOpenVpnIsBoundSaysItCouldNotConnect() throws Exception {
        // With the service's action unbindable the bind fails, so autoconnect finds no service and
        // shows the connect-failed toast.
        shadowOf(app).declareActionUnbindable(IOpenVPNAPIService.class.getName());
        connectScreen(true);
        assertEquals(app.getString(R.string.connect_server_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapInEachTabSelectsThatServer() throws Exception {
        prefs.edit().putStringSet("servers_favorite", Collections.singleton(FRANKFURT)).commit();
        ConnectActivity activity = connectScreen(false).get();

        View popup = openServers(activity);
        int[][] tabsAndLists = {{R.id.btnServersAll, R.id.lvServersAll}, {R.id.btnServersFavorites, R.id.lvServersFavorites},
                {R.id.btnServersRecommended, R.id.lvServersRecommended}, {R.id.btnServersSearch, R.id.lvServersSearch}};
        // Each tab click must leave exactly its own list visible: other == tab compares the row
        // arrays by reference, which is true only for the tab just clicked.
        for (int[] tab : tabsAndLists) {
            popup.findViewById(tab[0]).performClick();
            for (int[] other : tabsAndLists)
                assertEquals(other == tab, popup.findViewById(other[1]).getVisibility() == View.VISIBLE);
        }
        assertTrue(popup.findViewById(R.id.etSearch).isShown());

        // Row 5 of the recommended list is expected to be Tokyo; choosing it sets the label,
        // stores the address as servers_active and dismisses the popup.
        tap(popup, R.id.lvServersRecommended, 5);
        assertEquals("Tokyo", text(activity, R.id.tvSelectedLocation));
        assertEquals(TOKYO, prefs.getString("servers_active", null));
        PopupWindow popupWindow = shadowOf(app).getLatestPopupWindow();
        assertFalse(popupWindow.isShowing());

        popup = openServers(activity);
        // Each new choice reopens the popup, which closes on every choice; row 4 of all servers is
        // London, and row 0 of favourites is the stored Frankfurt.
        tap(popup, R.id.lvServersAll, 4);
        assertEquals("London", text(activity, R.id.tvSelectedLocation));

        popup = openServers(activity);
        tap(popup, R.id.lvServersFavorites, 0);
        assertEquals("Frankfurt", text(activity, R.id.tvSelectedLocation));

        popup = openServers(activity);
        ((EditText) popup.findViewById(R.id.etSearch)).setText("holm");
        tap(popup, R.id.lvServersSearch, 0);
        assertEquals("Stockholm", text(activity, R.id.tvSelectedLocation));

        // the map with the pin in its middle and Sweden's flag on the pin
        Bitmap map = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivMap)).getDrawable()).getBitmap();
        Bitmap pin = BitmapFactory.decodeResource(app.getResources(), R.drawable.pin_icon);
        Bitmap flag = BitmapFactory.decodeResource(app.getResources(), R.drawable.sweden_flag);
        Bitmap plain = BitmapFactory.decodeResource(app.getResources(), R.drawable.map_img);
        // The pin's box is centred on the map: with a 400-wide map and a 40-wide pin, pinLeft is
        // (400 - 40) / 2 = 180. The map's corner pixel must be the plain map's, a pixel just
        // inside the box's lower left must have the pin's top-left colour, and the map's centre
        // must have the flag's top-left colour.
        int pinLeft = (map.getWidth() - pin.getWidth()) / 2, pinTop = (map.getHeight() - pin.getHeight()) / 2;
        assertEquals(plain.getPixel(0, 0), map.getPixel(0, 0));
        assertEquals(pin.getPixel(0, 0), map.getPixel(pinLeft + 1, pinTop + pin.getHeight() - 1));
        assertEquals(flag.getPixel(0, 0), map.getPixel(map.getWidth() / 2, map.getHeight() / 2));
    }

    @Test
    public void favouriteBoxAddsAndRemovesTheServer() throws Exception {
        ConnectActivity activity = connectScreen(false).get();
        View popup = openServers(activity);
        ListView all = popup.findViewById(R.id.lvServersAll);
        // Row 2 of all servers is expected to be Frankfurt; getView builds that row together with
        // its checkbox.
        CheckBox favourite = all.getAdapter().getView(2, null, all).findViewById(R.id.cbFavorites);

        favourite.performClick();
        assertEquals(Collections.singleton(FRANKFURT), prefs.getStringSet("servers_favorite", null));
        assertEquals(1, ((ListView) popup.findViewById(R.id.lvServersFavorites)).getAdapter().getCount());

        // The second click removes the server again, which leaves an empty stored set rather than
        // no entry.
        favourite.performClick();
        assertTrue(prefs.getStringSet("servers_favorite", null).isEmpty());
        assertEquals(0, ((ListView) popup.findViewById(R.id.lvServersFavorites)).getAdapter().getCount());
    }

    @Test
    public void searchFiltersByNameIgnoringCase() throws Exception {
        View popup = openServers(connectScreen(false).get());
        popup.findViewById(R.id.btnServersSearch).performClick();
        EditText search = popup.findViewById(R.id.etSearch);
        ListView found = popup.findViewById(R.id.lvServersSearch);

        // The counts are read right after setText with no waiting, so the test needs the filter
        // applied within the text change; upper-case "YORK" matching one row shows that case is
        // ignored.
        search.setText("YORK");
        assertEquals(1, found.getAdapter().getCount());
        search.setText("nowhere");
        assertEquals(0, found.getAdapter().getCount());
    }

    @Test
    public void connectStartsTheProfileWithTheCredentialsInline() throws Exception {
        prefs.edit().putString("servers_active", TOKYO).commit();
        ConnectActivity activity = connectScreen(false).get();
        assertNull(openVPN.getProfile());

        activity.findViewById(R.id.btnConnect).performClick();
        waitFor(() -> openVPN.getProfile() != null);
        String profile = openVPN.getProfile();
        // With no protocol stored, the default TCP profile is fetched for the JP-Tokyo server.
        assertTrue(WebServers.requests().contains("GET https://vpn-server.example/ovpnprofiles/JP-Tokyo_tcp.ovpn"));
        // WebServers writes the remote line with port 1194 from its server row; the app must put
        // the account in an inline auth-user-pass block, which OpenVPNApp needs before it reports
        // a connection.
        assertTrue(profile.contains("proto tcp\nremote " + TOKYO + " 1194\n"));
        assertTrue(profile.contains("\n<auth-user-pass>\nalice\nwonderland\n</auth-user-pass>\n"));
    }

    @Test
    public void statusShowsConnectionUntilDisconnect() throws Exception {
        prefs.edit().putString("servers_active", TOKYO).commit();
        ConnectActivity activity = connectScreen(false).get();
        activity.findViewById(R.id.btnConnect).performClick();

        // The public IP shows what WebServers answers for the IP lookup, the loopback address of
        // the test's own connection; waiting for it means the connected status has also arrived.
        waitFor(() -> text(activity, R.id.tvPublicIP).equals("127.0.0.1"));
        assertEquals("CONNECTED|SUCCESS," + TOKYO, text(activity, R.id.tvLog));
        assertEquals(app.getString(R.string.connect_btn_connect_text_disconnect), text(activity, R.id.btnConnect));
        assertEquals(app.getString(R.string.connect_tv_status_value_connected), text(activity, R.id.tvStatus));
        assertEquals("TCP", text(activity, R.id.tvProtocol));
        // The timer is checked in hh : mm : ss form within its first ten seconds, which waitFor's
        // deadline also bounds.
        waitFor(() -> text(activity, R.id.tvTimeConnected).matches("00 : 00 : 0\\d"));

        activity.findViewById(R.id.btnConnect).performClick();
        // The second click is a disconnect, so OpenVPNApp reports NOPROCESS and the screen resets;
        // the joined IP and protocol texts are empty only when both are.
        waitFor(() -> text(activity, R.id.tvLog).startsWith("NOPROCESS"));
        assertEquals(app.getString(R.string.connect_btn_connect_text_connect), text(activity, R.id.btnConnect));
        assertEquals(app.getString(R.string.connect_tv_status_value_disconnected), text(activity, R.id.tvStatus));
        assertEquals("", text(activity, R.id.tvPublicIP) + text(activity, R.id.tvProtocol));
    }

    @Test
    public void settingsButtonOpensSettings() throws Exception {
        ConnectActivity activity = connectScreen(false).get();
        activity.findViewById(R.id.btnSettings).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void logoutClosesTheScreen() throws Exception {
        ConnectActivity activity = connectScreen(false).get();
        activity.findViewById(R.id.btnLogout).performClick();
        assertTrue(activity.isFinishing());
    }
}
