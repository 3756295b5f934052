/*
 * Drives LoginActivity on Robolectric against the WebServers login and, where a test installs it,
 * OpenVPNApp: logIn fills in the form and clicks log in, and the tests then wait for the connect
 * screen's intent or for a toast. They check the fonts on the form, the extras passed to
 * ConnectActivity, what the stored settings do at the next start, and the pages and store entry
 * that intents open. Without OpenVPNApp.install the OpenVPN package is absent, which the
 * missing-app test relies on.
 */
package com.melnerio.cybersilentvpn;

import static com.melnerio.cybersilentvpn.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.blinkt.openvpn.OpenVPNApp;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.WebServers;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void standIns() throws Exception {
        WebServers.start();
    }

    private LoginActivity logIn(String username, String password, boolean autoLogin) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        ((CheckBox) activity.findViewById(R.id.cbAutoLogin)).setChecked(autoLogin);
        ((CheckBox) activity.findViewById(R.id.cbAutoConnect)).setChecked(true);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    private static void waitForConnectScreen(LoginActivity activity) throws InterruptedException {
        // peek leaves the intent in the queue, so a test can still take it with
        // getNextStartedActivity afterwards.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    }

    @Test
    public void startShowsFieldsAndButtonsWithTheirFonts() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Typeface regular = FontHelper.get(app, app.getString(R.string.asset_font_roboto_regular));
        Typeface bold = FontHelper.get(app, app.getString(R.string.asset_font_roboto_bold));
        Typeface italic = FontHelper.get(app, app.getString(R.string.asset_font_roboto_italic));
        // Regular, bold and italic must differ, or matching a view to the wrong font would still
        // pass; FontHelper's cache returns one instance per path, which lets assertSame compare
        // them.
        assertNotEquals(regular, bold);
        assertNotEquals(regular, italic);

        // The second number indexes fonts below (0 regular, 1 bold, 2 italic), so both fields use
        // italic and only the login button uses bold.
        int[][] viewsAndFonts = {{R.id.etUsername, 2}, {R.id.etPassword, 2}, {R.id.btnForgot, 0},
                {R.id.cbAutoLogin, 0}, {R.id.cbAutoConnect, 0}, {R.id.btnLogin, 1}, {R.id.btnCreateNewAccount, 0}};
        Typeface[] fonts = {regular, bold, italic};
        for (int[] viewAndFont : viewsAndFonts) {
            TextView view = activity.findViewById(viewAndFont[0]);
            assertTrue(view.isShown());
            assertSame(fonts[viewAndFont[1]], view.getTypeface());
        }
    }

    @Test
    public void logInOpensConnectScreenWithTheAccount() throws Exception {
        OpenVPNApp.install(app);
        LoginActivity activity = logIn("alice", "wonderland", false);
        waitForConnectScreen(activity);

        Intent connect = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), connect.getComponent().getClassName());
        assertEquals("alice", connect.getStringExtra("username"));
        assertEquals("wonderland", connect.getStringExtra("password"));
        assertTrue(connect.getBooleanExtra("autoconnect", false));
        // over HTTPS, with the account in the request's body: no URL in a server's log holds the password
        assertTrue(WebServers.requests().contains("POST https://auth-server.example/checkauth.php"));
        // The request log holds only method and URL, so the password being absent from all of it
        // shows that it travelled in the body, never in a URL.
        assertFalse(String.join("\n", WebServers.requests()).contains("wonderland"));
    }

    @Test
    public void failedLogInAsksToTryAgain() throws Exception {
        OpenVPNApp.install(app);
        LoginActivity activity = logIn("alice", "wrong", false);
        // Toasts are counted, so each wait ends on its own attempt's message: one for the wrong
        // password, two for the empty one.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(app.getString(R.string.login_msg_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.login_btn_login_tryagain_text),
                ((Button) activity.findViewById(R.id.btnLogin)).getText().toString());

        ((EditText) activity.findViewById(R.id.etPassword)).setText("");
        activity.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 2);

        // no answer: nothing listens where the proxy setting points
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        ((EditText) activity.findViewById(R.id.etPassword)).setText("wonderland");
        activity.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        // An attempt that gets no answer must not open the connect screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rememberMeLogsInByItselfAtTheNextStart() throws Exception {
        OpenVPNApp.install(app);
        waitForConnectScreen(logIn("alice", "wonderland", true));

        // A second LoginActivity built after a remembered login finds the account and auto-connect
        // filled in, and logs in without a click.
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("alice", ((EditText) next.findViewById(R.id.etUsername)).getText().toString());
        assertEquals("wonderland", ((EditText) next.findViewById(R.id.etPassword)).getText().toString());
        assertTrue(((CheckBox) next.findViewById(R.id.cbAutoConnect)).isChecked());
        waitForConnectScreen(next);

        ((CheckBox) next.findViewById(R.id.cbAutoLogin)).setChecked(false);
        next.findViewById(R.id.btnLogin).performClick();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
        assertFalse(p.getBoolean("autologin", true));
        assertFalse(p.contains("username") || p.contains("password") || p.contains("autoconnect"));
        // The test waits for the latest dialog to close, so it ends only after this login's work
        // has finished.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void missingOpenVpnAppOffersItsStorePage() {
        // OpenVPNApp is not installed here, so login shows a dialog instead of connecting; the
        // dialog's positive button must open the OpenVPN app's store page.
        LoginActivity activity = logIn("alice", "wonderland", false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the button click posted to the main looper before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=de.blinkt.openvpn", store.getDataString());
    }

    @Test
    public void forgotPasswordAndNewAccountOpenTheirPages() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // These buttons need no server: each click only starts a VIEW intent for its web page.
        activity.findViewById(R.id.btnForgot).performClick();
        Intent forgot = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, forgot.getAction());
        assertEquals("https://www.account-portal.example/myaccount/clientarea/", forgot.getDataString());

        activity.findViewById(R.id.btnCreateNewAccount).performClick();
        Intent account = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, account.getAction());
        assertEquals("https://www.account-portal.example/myaccount/cart/a/", account.getDataString());
    }

    @Test
    public void landscapeOnTvPortraitOnPhone() throws Exception {
        OpenVPNApp.install(app);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                Robolectric.buildActivity(LoginActivity.class).setup().get().getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, Phone.connectScreen(false).get().getRequestedOrientation());

        UiModeManager uiModeManager = (UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE);
        // Switching the UI mode to television makes both screens built afterwards request
        // landscape; before the switch, both request portrait.
        shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                Robolectric.buildActivity(LoginActivity.class).setup().get().getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Phone.connectScreen(false).get().getRequestedOrientation());
    }
}
