// Stand-in for the OpenVPN app (package de.blinkt.openvpn) on Robolectric's phone: installed in the
// package manager, and its remote API service answering the bind that ConnectActivity asks for.
// It opens no tunnel: startVPN checks the profile and reports the statuses to the registered
// callbacks as the app would, disconnect reports that no VPN process runs.
package de.blinkt.openvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.RemoteException;

import de.blinkt.openvpn.api.IOpenVPNAPIService;
import de.blinkt.openvpn.api.IOpenVPNStatusCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenVPNApp extends IOpenVPNAPIService.Stub {
    public static final String PACKAGE = "de.blinkt.openvpn";
    private static final Pattern REMOTE = Pattern.compile("^remote (\\S+)", Pattern.MULTILINE);
    private static final Pattern CREDENTIALS = Pattern.compile("<auth-user-pass>\n[^\n]+\n[^\n]*\n</auth-user-pass>");

    private final List<IOpenVPNStatusCallback> mCallbacks = new ArrayList<>();
    private volatile String mProfile;
    private String mUuid;

    /** Installs the app on the phone that Robolectric plays, with its API service bound by intent. */
    public static OpenVPNApp install(Application application) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        shadowOf(application.getPackageManager()).installPackage(packageInfo);
        OpenVPNApp app = new OpenVPNApp();
        Intent bind = new Intent(IOpenVPNAPIService.class.getName()).setPackage(PACKAGE);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(PACKAGE, OpenVPNApp.class.getName()), app);
        return app;
    }

    /** The last profile given to startVPN. */
    public String getProfile() {
        return mProfile;
    }

    public synchronized int getCallbackCount() {
        return mCallbacks.size();
    }

    @Override
    public Intent prepare(String packageName) {
        // Always null here, as if the calling package were already allowed; the OpenVPN app
        // returns an Intent that asks the user when it is not.
        return null;
    }

    @Override
    public Intent prepareVPNService() {
        // Always null, so no VPN permission prompt is ever needed; the OpenVPN app returns the
        // system's consent Intent while that permission is missing.
        return null;
    }

    @Override
    public synchronized void registerStatusCallback(IOpenVPNStatusCallback callback) {
        if (!mCallbacks.contains(callback))
            mCallbacks.add(callback);
    }

    @Override
    public void startVPN(String inlineConfig) throws RemoteException {
        mProfile = inlineConfig;
        mUuid = UUID.randomUUID().toString();
        report("CONNECTING", "", "LEVEL_CONNECTING_NO_SERVER_REPLY_YET");
        Matcher remote = REMOTE.matcher(inlineConfig);
        if (remote.find() && CREDENTIALS.matcher(inlineConfig).find())
            report("CONNECTED", "SUCCESS," + remote.group(1), "LEVEL_CONNECTED");
        else
            report("NOPROCESS", "The profile has no remote or no credentials", "LEVEL_NOTCONNECTED");
    }

    @Override
    public void disconnect() throws RemoteException {
        report("NOPROCESS", "", "LEVEL_NOTCONNECTED");
    }

    private synchronized void report(String state, String message, String level) throws RemoteException {
        for (IOpenVPNStatusCallback callback : mCallbacks)
            callback.newStatus(mUuid, state, message, level);
    }
}
