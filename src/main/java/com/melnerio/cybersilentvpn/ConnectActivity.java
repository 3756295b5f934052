/*
 * Lists VPN servers fetched over HTTP, lets the user pick, search and favorite them in a popup,
 * and drives connections through the external OpenVPN API service. onCreate posts the server
 * refresh, onStart binds the service, and once bound the activity asks for API permission and then
 * registers a status callback. Pressing connect asks for VPN consent, then downloads the chosen
 * server's profile, inlines the login and hands it to the service. Status updates come back
 * through a Handler that updates the button, the labels, a one-second timer and a public IP
 * lookup. Favorites and the active server persist in default SharedPreferences, keyed by server IP
 * address.
 */
package com.melnerio.cybersilentvpn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import de.blinkt.openvpn.api.IOpenVPNAPIService;
import de.blinkt.openvpn.api.IOpenVPNStatusCallback;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements Handler.Callback so that mHandler, built with this activity in onStart, delivers
 * OpenVPN status messages to handleMessage on the main thread.
 */
public class ConnectActivity extends AppCompatActivity implements Handler.Callback {

    /**
     * Chooses which of the four list views the server popup shows; updateServersPopupVisibility
     * makes exactly one of them visible.
     */
    private enum ServerList {
        ServerListAll,
        ServerListFavorites,
        ServerListRecommended,
        ServerListSearch
    }

    /**
     * Holds one row of the server list. It does not override equals, so contains, remove and
     * indexOf on the server lists compare object identity. Favorites and search results therefore
     * only match because they hold the same instances that were added to mServers.
     */
    private class Server {

        public Server(String country, String name, String ipaddress) {
            mCountry = country;
            mName = name;
            mIPAddress = ipaddress;
        }

        public String getCountry() { return mCountry; }
        public String getName() { return mName; }
        public String getIPAddress(){return mIPAddress; }

        private String mCountry;
        private String mName;
        private String mIPAddress;
    }

    /**
     * Backs every popup list. The layout resource is -1 because getView inflates
     * popup_servers_list itself, and each call inflates a fresh row instead of reusing
     * convertView.
     */
    private class ServerArrayAdapter extends ArrayAdapter<Server> {
        private final Context context;
        private final List<Server> servers;

        public ServerArrayAdapter(Context context, List<Server> servers) {
            super(context, -1, servers);
            this.context = context;
            this.servers = servers;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.popup_servers_list, parent, false);

            Typeface typefaceRoboto_Regular = FontHelper.get(context, getString(R.string.asset_font_roboto_regular));

            final Server server = servers.get(position);

            final ImageView ivFlag = rowView.findViewById(R.id.ivFlag);
            // getFlagIdFromCountry returns -1 for a country code it does not know, and in that
            // case the flag view keeps whatever the layout gives it.
            int iFlagID = getFlagIdFromCountry(server.getCountry());
            if (iFlagID != -1) {
                ivFlag.setImageDrawable(getDrawable(iFlagID));
            }

            TextView tvServerName = rowView.findViewById(R.id.tvServerName);
            tvServerName.setTypeface(typefaceRoboto_Regular);
            tvServerName.setText(server.getName());

            final CheckBox cbFavorites = rowView.findViewById(R.id.cbFavorites);
            // The checked state is set before the listener is attached. Doing it the other way
            // round would fire the listener during binding and rewrite the stored favorites.
            cbFavorites.setChecked(mServersFavorites.contains(server));
            cbFavorites.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked)
                        mServersFavorites.add(server);
                    else
                        mServersFavorites.remove(server);

                    // One server can appear in several lists at once, and the favorites adapter
                    // shares mServersFavorites directly, so all four adapters are refreshed after
                    // the list changes.
                    mAdapterServersAll.notifyDataSetChanged();
                    mAdapterServersFavorites.notifyDataSetChanged();
                    mAdapterServersRecommended.notifyDataSetChanged();
                    mAdapterServersSearch.notifyDataSetChanged();

                    // Rebuilds the whole stored set from the current favorites on every toggle,
                    // using IP addresses as the key, so duplicate IPs collapse into one entry.
                    // commit writes synchronously on the main thread.
                    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplication());
                    SharedPreferences.Editor pe = p.edit();
                    Set<String> set = new HashSet<String>();
                    for (int i = 0; i < mServersFavorites.size(); ++i)
                    {
                        set.add(mServersFavorites.get(i).getIPAddress());
                    }
                    pe.putStringSet("servers_favorite", set);
                    pe.commit();
                }
            });

            return rowView;
        }
    }

    /**
     * Fetches the server list off the main thread and rebuilds mServers from the response in
     * onPostExecute. It relies on refreshListOfServers having created mProgressDialog first.
     */
    private class RefreshListOfServersTask extends AsyncTask< String, Void, String> {

        private Context mContext;

        public RefreshListOfServersTask (Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute(){
            mProgressDialog.show();
            // Clears the list before each fetch so a repeated refresh does not append duplicates.
            // The list stays empty if the fetch fails.
            mServers.clear();
        }

        protected String doInBackground(String... params) {

            // Both query parameters carry the same value, params[0], which is the username extra
            // passed in by refreshListOfServers.
            Uri uri = Uri.parse(mURL_REFRESH_LIST_OF_SERVERS);
            Uri.Builder builder = uri.buildUpon();
            builder.appendQueryParameter("username", params[0])
                    .appendQueryParameter("initServerList", params[0]);

            // Stays null on any exception, which tells onPostExecute to show the failure toast
            // instead of parsing.
            String retVal = null;

            URL url;
            HttpURLConnection urlc = null;
            try {
                url = new URL(builder.build().toString());
                urlc = (HttpURLConnection) url.openConnection();
                InputStream is = new BufferedInputStream(urlc.getInputStream());
                InputStreamReader isr = new InputStreamReader(is);
                StringBuilder sb = new StringBuilder();
                int c;
                // Reads one char at a time through a reader that uses the platform default
                // charset, until end of stream.
                while ((c = isr.read()) != -1) {
                    sb.append((char) c);
                }

                isr.close();
                retVal = sb.toString();
            } catch (MalformedURLException e) {
                Log.d("LogIn", "Problem fetching data " + e.getMessage());
            } catch (IOException e) {
                Log.d("LogIn", "Problem fetching data " + e.getMessage());
            } finally {
                // Runs on both success and failure, so the connection is always released. urlc is
                // null only if the URL could not be built or opened.
                if (urlc != null) {
                    urlc.disconnect();
                }
            }

            return retVal;
        }

        protected void onPostExecute(String result) {
            if (result!=null)
            {
                String[] rows = result.split("\n");
                for (int r = 0; r < rows.length; ++r)
                {
                    String[] data = rows[r].split(",");
                    mServers.add(new Server(data[0], data[1], data[2]));
                    Log.d("RefreshServers", "Server: " + data[0] + " " + data[1] + " " + data[2]);
                }

                // Restores favorites by matching stored IPs against the freshly loaded servers.
                // The first server with a matching IP is added, and stored IPs that are no longer
                // listed are skipped without being removed from preferences.
                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplication());
                Set<String> set = p.getStringSet("servers_favorite", null);
                if (set != null) {
                    for (String ip : set) {
                        for (int i = 0; i < mServers.size(); ++i) {
                            Server server = mServers.get(i);
                            if (server.getIPAddress().equals(ip)) {
                                mServersFavorites.add(server);
                                break;
                            }
                        }
                    }
                }

                // Goes through setActiveServer, which re-saves the IP and redraws the map. If the
                // stored IP is no longer in the list, mActiveServerIdx keeps its previous value.
                String ip = PreferenceManager.getDefaultSharedPreferences(getApplication()).getString("servers_active", "");
                if (!ip.equals(""))
                {
                    for (int i = 0; i < mServers.size(); ++i) {
                        Server server = mServers.get(i);
                        if (server.getIPAddress().equals(ip)) {
                            setActiveServer(i);
                            break;
                        }
                    }
                } else {
                    mActiveServerIdx = -1;
                }
            } else {
                Toast.makeText(mContext, getString(R.string.connect_refresh_servers_failed), Toast.LENGTH_SHORT).show();
            }

            // Requires the launching intent to carry extras. Autoconnect is attempted even when
            // the fetch failed; connectServer and downloadAndStartProfile then stop on their own
            // guards.
            boolean bAutoconnect = getIntent().getExtras().getBoolean(mPARAM_AUTOCONNECT, false);
            if (bAutoconnect)
            {
                connectServer();
            }

            mProgressDialog.dismiss();
        }
    }

    /**
     * Downloads the profile for one server in the background and starts it through the bound
     * OpenVPN service. The result is true only when startVPN returned without throwing.
     */
    private class OpenVPNDownloadAndStartTask extends AsyncTask< Server, Void, Boolean> {

        private Context mContext;

        public OpenVPNDownloadAndStartTask (Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute(){
            mProgressDialog.show();
        }

        protected Boolean doInBackground(Server... params) {

            Server server = params[0];

            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplication());
            String sProtocol;
            // The protocol preference is stored as a long: 0 selects "tcp" and any other value
            // selects "udp". handleMessage uses the same value as an index into
            // settings_vpn_protocols.
            if (p.getLong("protocol", 0L) == 0)
                sProtocol = "tcp";
            else
                sProtocol = "udp";


            Uri uri = Uri.parse(mURL_DOWNLOAD_CONFIG);
            Uri.Builder builder = uri.buildUpon();
            // Builds the profile file name from country, name and protocol. For example, country
            // "DE", name "Berlin" and udp give "DE-Berlin_udp.ovpn", and appendPath encodes it as
            // a single path segment.
            String path = String.format("%1$s-%2$s_%3$s.ovpn", server.getCountry(), server.getName(), sProtocol);
            builder.appendPath(path);

            URL url;
            HttpURLConnection urlc = null;
            try {
                url = new URL(builder.build().toString());
                urlc = (HttpURLConnection) url.openConnection();
                InputStream is = new BufferedInputStream(urlc.getInputStream());
                InputStreamReader isr = new InputStreamReader(is);
                StringBuilder sb = new StringBuilder();
                int c;
                while ((c = isr.read()) != -1) {
                    sb.append((char) c);
                }

                isr.close();

                // Embed the user's credentials inline in place of the auth-user-pass directive
                String config = sb.toString();
                // String.replace substitutes every literal occurrence. A profile without the
                // directive passes through unchanged, and the block lists the username on the
                // first line and the password on the second, both taken from the intent extras.
                config = config.replace("auth-user-pass", "<auth-user-pass>\n" +
                        getIntent().getExtras().getString(mPARAM_USERNAME) + "\n" +
                        getIntent().getExtras().getString(mPARAM_PASSWORD) + "\n" +
                        "</auth-user-pass>");

                Log.d("Connect", "Starting OpenVPN profile " + path);
                // A binder call made from the background thread. A RemoteException here falls
                // through to return false and the failure toast.
                mOpenVPNService.startVPN(config);
                return true;


            } catch (MalformedURLException e) {
                Log.d("Connect", "Problem fetching data " + e.getMessage());
            } catch (IOException e) {
                Log.d("Connect", "Problem fetching data " + e.getMessage());
            } catch (RemoteException e) {
                Log.d("Connect", "Problem connecting " + e.getMessage());
            } finally {
                if (urlc != null) {
                    urlc.disconnect();
                }
            }

            return false;
        }

        /**
         * Dismisses the dialog opened in onPreExecute whatever the outcome, and only shows the
         * failure toast when the task returned false.
         */
        protected void onPostExecute(Boolean result) {
            mProgressDialog.dismiss();
            if (!result)
                Toast.makeText(mContext, getString(R.string.connect_server_failed), Toast.LENGTH_SHORT).show();
        }
    }

    // OpenVPN
    public static final String mPACKAGE_OPENVPN = "de.blinkt.openvpn";
    /**
     * Request codes that onActivityResult uses to tell the OpenVPN API permission result apart
     * from the VPN consent result. MSG_UPDATE_STATE is the what value of status messages.
     */
    private static final int ICS_OPENVPN_PERMISSION = 7;
    private static final int MSG_UPDATE_STATE = 0;
    private static final int START_PROFILE = 2;

    /**
     * Intent extra keys. The username is sent with the server list request and is also embedded
     * with the password into each downloaded profile.
     */
    public static final String mPARAM_USERNAME = "username";
    public static final String mPARAM_PASSWORD = "password";
    public static final String mPARAM_AUTOCONNECT = "autoconnect";

    /**
     * Null until onServiceConnected runs and reset to null by onServiceDisconnected. connectServer
     * checks it before any remote call.
     */
    protected IOpenVPNAPIService mOpenVPNService = null;
    private ImageView mMap;
    private Button mConnect;


    /**
     * Recreated in onStart so that status messages posted by mCallback land on the main thread in
     * handleMessage.
     */
    private Handler mHandler;
    /**
     * Holds the state part of the last status message, such as "CONNECTED". It is null until the
     * first callback, and the connect button decides between connect and disconnect from it.
     */
    private String mLastOpenVPNStatus;
    private TextView mLog;

    /**
     * The base address for the server list request, before the username query parameters are
     * added.
     */
    private static final String mURL_REFRESH_LIST_OF_SERVERS = "https://vpn-server.example//user.php";
    private static final String mURL_DOWNLOAD_CONFIG = "https://vpn-server.example/ovpnprofiles/";

    // Servers
    private final ArrayList<Server> mServers = new ArrayList<>();
    /**
     * Favorites and search results hold the same Server instances as mServers. Clicks in these
     * lists map back to an mServers index through indexOf.
     */
    private final ArrayList<Server> mServersFavorites = new ArrayList<>();
    private final ArrayList<Server> mServersSearch = new ArrayList<>();
    /**
     * Created each time the servers popup opens, so they are null until the popup has been shown
     * at least once.
     */
    private ServerArrayAdapter mAdapterServersAll;
    private ServerArrayAdapter mAdapterServersFavorites;
    private ServerArrayAdapter mAdapterServersRecommended;
    private ServerArrayAdapter mAdapterServersSearch;
    private EditText metSearch;
    private ListView mPopupServersAll;
    private ListView mPopupServersFavorites;
    private ListView mPopupServersRecommended;
    private ListView mPopupServersSearch;

    /**
     * An index into mServers, where -1 means no server is selected. downloadAndStartProfile does
     * nothing while it is -1.
     */
    private int mActiveServerIdx = -1;

    private TextView mPublicIP;
    private TextView mTimeConnected;
    private TextView mStatus;
    private TextView mProtocol;
    private TextView mSelectedLocation;

    /**
     * Non-null only while a CONNECTED state is being timed. It is cancelled and nulled on
     * NOPROCESS, and cancelled in onDestroy.
     */
    private Timer mConnectedTimer = null;
    private RequestQueue mRequestQueue;
    private ProgressDialog mProgressDialog;
    /**
     * A System.nanoTime value taken at each CONNECTED status. mConnectedTimerHandler subtracts it
     * from the current time to get the elapsed time.
     */
    private long mStartTime;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);

        // TV devices are locked to landscape and all other devices to portrait.
        if (Helpers.isTVDevice(this) == true) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        final Typeface typefaceRoboto_Regular = FontHelper.get(this, getString(R.string.asset_font_roboto_regular));
        final Typeface typefaceRoboto_Bold = FontHelper.get(this, getString(R.string.asset_font_roboto_bold));

        ImageButton btnServers = findViewById(R.id.btnServers);
        btnServers.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                // The popup layout, its lists and its adapters are rebuilt on every click, and the
                // adapter fields are replaced with the new instances.
                final View layout = inflater.inflate(R.layout.popup_servers, null);

                // Servers All
                Button btnServersAll = layout.findViewById(R.id.btnServersAll);
                btnServersAll.setTypeface(typefaceRoboto_Regular);
                btnServersAll.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        updateServersPopupVisibility(ServerList.ServerListAll);
                    }
                });
                // The All list and the Recommended list are both backed by mServers, so a row
                // position in either one is also an mServers index.
                mPopupServersAll = layout.findViewById(R.id.lvServersAll);
                mAdapterServersAll = new ServerArrayAdapter(ConnectActivity.this, mServers);
                mPopupServersAll.setAdapter(mAdapterServersAll);


                // Servers Favorites
                Button btnServersFavorites = layout.findViewById(R.id.btnServersFavorites);
                btnServersFavorites.setTypeface(typefaceRoboto_Regular);
                btnServersFavorites.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        updateServersPopupVisibility(ServerList.ServerListFavorites);
                    }
                });
                mPopupServersFavorites = layout.findViewById(R.id.lvServersFavorites);
                mAdapterServersFavorites = new ServerArrayAdapter(ConnectActivity.this, mServersFavorites);
                mPopupServersFavorites.setAdapter(mAdapterServersFavorites);

                // Servers Recommended
                Button btnServersRecommended = layout.findViewById(R.id.btnServersRecommended);
                btnServersRecommended.setTypeface(typefaceRoboto_Regular);
                btnServersRecommended.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        updateServersPopupVisibility(ServerList.ServerListRecommended);
                    }
                });
                mPopupServersRecommended = layout.findViewById(R.id.lvServersRecommended);
                mAdapterServersRecommended = new ServerArrayAdapter(ConnectActivity.this, mServers);
                mPopupServersRecommended.setAdapter(mAdapterServersRecommended);

                // Servers Search
                Button btnServersSearch = layout.findViewById(R.id.btnServersSearch);
                btnServersSearch.setTypeface(typefaceRoboto_Regular);
                btnServersSearch.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        updateServersPopupVisibility(ServerList.ServerListSearch);
                    }
                });
                metSearch = layout.findViewById(R.id.etSearch);
                metSearch.addTextChangedListener(new TextWatcher() {

                    public void onTextChanged(CharSequence c, int start, int before, int count) {
                    }

                    public void beforeTextChanged(CharSequence c, int start, int count, int after) {
                    }

                    // Rebuilds the results with a case-insensitive substring match on the server
                    // name. For example, "ber" matches "Berlin". An empty query matches every
                    // server, because contains("") is true.
                    public void afterTextChanged(Editable c) {
                        mServersSearch.clear();
                        for (int i = 0; i < mServers.size(); ++i)
                        {
                            Server server = mServers.get(i);
                            if (server.getName().toLowerCase().contains(c.toString().toLowerCase()))
                            {
                                mServersSearch.add(server);
                            }
                        }
                        mAdapterServersSearch.notifyDataSetChanged();
                    }
                });
                mPopupServersSearch = layout.findViewById(R.id.lvServersSearch);
                mAdapterServersSearch = new ServerArrayAdapter(ConnectActivity.this, mServersSearch);
                mPopupServersSearch.setAdapter(mAdapterServersSearch);

                // The popup always opens on the All tab, which also keeps the search box hidden.
                updateServersPopupVisibility(ServerList.ServerListAll);

                final PopupWindow pwSelectServer = new PopupWindow(ConnectActivity.this);

                mPopupServersAll.setOnItemClickListener(new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        setActiveServer(position);
                        pwSelectServer.dismiss();
                    }
                });
                mPopupServersFavorites.setOnItemClickListener(new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Maps the favorites row back to its mServers index. This works because
                        // the list holds the same instances.
                        setActiveServer(mServers.indexOf( mServersFavorites.get(position) ) );
                        pwSelectServer.dismiss();
                    }
                });
                mPopupServersRecommended.setOnItemClickListener(new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The Recommended list shares mServers, so the row position is used
                        // directly, just as for the All list.
                        setActiveServer(position);
                        pwSelectServer.dismiss();
                    }
                });
                mPopupServersSearch.setOnItemClickListener(new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        setActiveServer( mServers.indexOf( mServersSearch.get(position) ) );
                        pwSelectServer.dismiss();
                    }
                });

                pwSelectServer.setContentView(layout);

                // set height and width of PopupWindow
                pwSelectServer.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                pwSelectServer.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

                // Closes the popup window when touch outside.
                pwSelectServer.setFocusable(true);

                // offset of the popup relative to the servers button
                int OFFSET_X = -20;
                int OFFSET_Y = 50;

                //get the top left corner of the view
                int[] location = new int[2];
                v.getLocationOnScreen(location);

                // Places the popup relative to the button's top-left corner on screen. A button at
                // (100, 300) puts the popup at (80, 350).
                pwSelectServer.showAtLocation(layout, Gravity.NO_GRAVITY, location[0] + OFFSET_X, location[1] + OFFSET_Y);
            }
        });

        TextView tvServersLabel = findViewById(R.id.tvServersLabel);
        tvServersLabel.setTypeface(typefaceRoboto_Regular);

        ImageButton btnSettings = findViewById(R.id.btnSettings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(ConnectActivity.this, SettingsActivity.class);
                ConnectActivity.this.startActivity(myIntent);
            }
        });

        ImageButton btnLogout = findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ConnectActivity.this.finish();
            }
        });

        TextView tvSelectedLocationLabel = findViewById(R.id.tvSelectedLocationLabel);
        tvSelectedLocationLabel.setTypeface(typefaceRoboto_Regular);

        mSelectedLocation = findViewById(R.id.tvSelectedLocation);
        mSelectedLocation.setTypeface(typefaceRoboto_Bold);

        mMap = findViewById(R.id.ivMap);


        mConnect = findViewById(R.id.btnConnect);
        mConnect.setTypeface(typefaceRoboto_Bold);
        mConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the exact state "CONNECTED" leads to a disconnect. Any other state,
                // including null before the first callback, starts a connection attempt.
                if ("CONNECTED".equals(mLastOpenVPNStatus)) {
                    disconnectServer();
                    mConnect.setText(R.string.connect_btn_connect_text_disconnect);
                } else {
                    connectServer();
                    mConnect.setText(R.string.connect_btn_connect_text_connect);
                }
            }
        });

        mLog = findViewById(R.id.tvLog);
        mLog.setTypeface(typefaceRoboto_Regular);

        TextView tvPublicIPLabel = findViewById(R.id.tvPublicIPLabel);
        tvPublicIPLabel.setTypeface(typefaceRoboto_Regular);

        mPublicIP = findViewById(R.id.tvPublicIP);
        mPublicIP.setTypeface(typefaceRoboto_Regular);

        TextView tvTimeConnectedLabel = findViewById(R.id.tvTimeConnectedLabel);
        tvTimeConnectedLabel.setTypeface(typefaceRoboto_Regular);

        mTimeConnected = findViewById(R.id.tvTimeConnected);
        mTimeConnected.setTypeface(typefaceRoboto_Regular);

        TextView tvStatusLabel = findViewById(R.id.tvStatusLabel);
        tvStatusLabel.setTypeface(typefaceRoboto_Regular);

        mStatus = findViewById(R.id.tvStatus);
        mStatus.setTypeface(typefaceRoboto_Regular);

        TextView tvProtocolLabel = findViewById(R.id.tvProtocolLabel);
        tvProtocolLabel.setTypeface(typefaceRoboto_Regular);

        mProtocol = findViewById(R.id.tvProtocol);
        mProtocol.setTypeface(typefaceRoboto_Regular);

        // A Handler created on the main thread posts the refresh to the main looper, so it runs
        // after onCreate has returned.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshListOfServers();
            }
        });

    }

    public void onStart() {
        super.onStart();
        // The handler is built before binding so that it exists when the status callback is
        // registered after the service connects.
        mHandler= new Handler(this);
        bindService();
    }

    public void onStop() {
        super.onStop();
        // Pairs with the bind in onStart, so the service is bound only while the activity is
        // started.
        unbindService();
    }

    public void onDestroy() {
        super.onDestroy();
        // Stops the elapsed-time ticks and cancels any pending public IP request once the activity
        // is gone.
        if (mConnectedTimer != null)
            mConnectedTimer.cancel();
        if (mRequestQueue != null)
            mRequestQueue.stop();
    }


    /**
     * Shows one list and hides the other three. The search box is visible only on the Search tab,
     * where it takes focus and the soft keyboard is forced open.
     */
    void updateServersPopupVisibility(ServerList list)
    {
        mPopupServersAll.setVisibility(list==ServerList.ServerListAll ? View.VISIBLE : View.GONE);
        mPopupServersFavorites.setVisibility(list==ServerList.ServerListFavorites ? View.VISIBLE : View.GONE);
        mPopupServersRecommended.setVisibility(list==ServerList.ServerListRecommended ? View.VISIBLE : View.GONE);
        mPopupServersSearch.setVisibility(list==ServerList.ServerListSearch ? View.VISIBLE : View.GONE);

        metSearch.setVisibility(list==ServerList.ServerListSearch ? View.VISIBLE : View.GONE);
        if (list== ServerList.ServerListSearch) {
            metSearch.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(metSearch , InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Builds a new spinner dialog before starting the task, because onPreExecute and onPostExecute
     * use mProgressDialog.
     */
    void refreshListOfServers()
    {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        RefreshListOfServersTask refreshListOfServersTask = new RefreshListOfServersTask(this);
        refreshListOfServersTask.execute(getIntent().getExtras().getString(mPARAM_USERNAME));
    }

    /**
     * Selects the server by its mServers index, saves its IP as "servers_active", updates the
     * location label and redraws the map. Passing -1 stores null and clears the label.
     */
    private void setActiveServer(int idx)
    {
        mActiveServerIdx = idx;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplication());
        SharedPreferences.Editor pe = p.edit();
        if (mActiveServerIdx>-1)
            pe.putString("servers_active", mServers.get(mActiveServerIdx).getIPAddress());
        else
            pe.putString("servers_active", null);
        pe.commit();

        if (mActiveServerIdx>-1)
            mSelectedLocation.setText(mServers.get(mActiveServerIdx).getName());
        else
            mSelectedLocation.setText("");

        // Copies the map resource into a mutable ARGB_8888 bitmap so the pin and flag can be drawn
        // on top of it.
        Bitmap bmpMap = BitmapFactory.decodeResource(getResources(), R.drawable.map_img);
        Bitmap bmpFinal = Bitmap.createBitmap(bmpMap.getWidth(), bmpMap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bmpFinal);
        canvas.drawBitmap(bmpMap, 0f, 0f, null);

        if (mActiveServerIdx>-1)
        {
            Bitmap bmpPin = BitmapFactory.decodeResource(getResources(), R.drawable.pin_icon);
            int iFlagID = getFlagIdFromCountry( mServers.get(mActiveServerIdx).getCountry() );

            // Integer division happens before the value becomes a float. For a 1000x600 map and a
            // 40x60 pin, the pin lands at (480, 270).
            float fPinLeft = (bmpMap.getWidth() - bmpPin.getWidth()) / 2;
            float fPinTop = (bmpMap.getHeight() - bmpPin.getHeight()) / 2;
            canvas.drawBitmap(bmpPin, fPinLeft, fPinTop, null);

            if (iFlagID != -1) {
                Bitmap bmpFlag = BitmapFactory.decodeResource(getResources(), iFlagID);

                // Both offsets are computed from the widths. With a 40-wide pin at (480, 270) and
                // a 20-wide flag, the flag is drawn at (490, 280).
                float fFlagLeft = fPinLeft + (bmpPin.getWidth() - bmpFlag.getWidth()) / 2;
                float fFlagTop = fPinTop + (bmpPin.getWidth() - bmpFlag.getWidth()) / 2;
                canvas.drawBitmap(bmpFlag, fFlagLeft, fFlagTop, null);
            }
        }

        mMap.setImageBitmap(bmpFinal);
    }

    /**
     * Shows a toast if the OpenVPN service is not bound. Otherwise it asks for VPN consent, and
     * the profile download starts only after onActivityResult receives RESULT_OK for
     * START_PROFILE.
     */
    private void connectServer(){
        if (mOpenVPNService == null) {
            // Not bound to the OpenVPN app (yet, or its bind failed)
            Toast.makeText(this, getString(R.string.connect_server_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            prepareStartProfile(START_PROFILE);
        } catch (RemoteException e) {
            Toast.makeText(this, getString(R.string.connect_server_failed), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * A remote disconnect of the current VPN. Failures are reported through a toast.
     */
    private void disconnectServer(){
        try {
            mOpenVPNService.disconnect();
        } catch (RemoteException e) {
            Toast.makeText(this, getString(R.string.disconnect_server_failed), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        Log.d("handleMessage", msg.toString());
        String sMsg = msg.obj.toString();
        mLog.setText(sMsg);
        String[] parts = sMsg.split("\\|");

        mLastOpenVPNStatus = parts[0];
        Log.d("handleMessage", "mLastOpenVPNStatus=" + mLastOpenVPNStatus);

        switch (mLastOpenVPNStatus) {
            case "CONNECTED":
                mConnect.setText(R.string.connect_btn_connect_text_disconnect);
                mStatus.setText(R.string.connect_tv_status_value_connected);

                // The start time resets on every CONNECTED message, but only one Timer is created.
                // Its task runs on the timer thread, so it sends a message to
                // mConnectedTimerHandler to update the label on the main thread, once right away
                // and then every 1000 ms.
                mStartTime=System.nanoTime();
                if (mConnectedTimer==null) {
                    mConnectedTimer = new Timer();
                    mConnectedTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            mConnectedTimerHandler.obtainMessage().sendToTarget();
                        }
                    }, 0, 1000);
                }

                updatePublicIPInfo();

                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplication());
                // Uses the same long preference as the tcp/udp choice, cast to int, as an index
                // into the protocol names array.
                mProtocol.setText(getResources().getStringArray(R.array.settings_vpn_protocols)[(int)p.getLong("protocol", 0)]);

                break;
            case "NOPROCESS":
                mConnect.setText(R.string.connect_btn_connect_text_connect);
                mStatus.setText(R.string.connect_tv_status_value_disconnected);

                if (mConnectedTimer!=null) {
                    // A cancelled java.util.Timer cannot be scheduled again, so the field is
                    // nulled and the next CONNECTED creates a new one.
                    mConnectedTimer.cancel();
                    mConnectedTimer = null;
                }

                mPublicIP.setText("");
                mProtocol.setText("");
                break;
        }

        return true;
    }

    /**
     * Created during field initialization on the main thread, so it is bound to the main looper
     * and may touch views.
     */
    private Handler mConnectedTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            long passedTimeNS = System.nanoTime() - mStartTime;
            // Whole seconds split into hours, minutes and seconds. For example, 3725 s gives h=1,
            // m=(3725-3600)/60=2 and s=5, which is shown as "01 : 02 : 05".
            long passedTimeS = passedTimeNS/1000000000;

            long h = passedTimeS / 3600;
            long m = (passedTimeS - h * 3600) / 60;
            long s = (passedTimeS) % 60;

            mTimeConnected.setText(String.format("%1$02d : %2$02d : %3$02d", h, m, s));
        }
    };

    /**
     * Maps the country field of a server row to a flag drawable and returns -1 for any code not
     * listed. A null country throws, because switch on a String dereferences it.
     */
    private static int getFlagIdFromCountry(String country)
    {
        int iFlagID = -1;

        switch(country)
        {
            case "US": iFlagID = R.drawable.usa_flag; break;
            case "AT": iFlagID = R.drawable.austria_flag; break;
            case "AU": iFlagID = R.drawable.australia_flag; break;
            case "BE": iFlagID = R.drawable.belgium_flag; break;
            case "BG": iFlagID = R.drawable.bulgaria_flag; break;
            case "BR": iFlagID = R.drawable.brazil_flag; break;
            case "CA": iFlagID = R.drawable.canada_flag; break;
            case "CH": iFlagID = R.drawable.switzerland_flag; break;
            case "CL": iFlagID = R.drawable.chile_flag; break;
            case "CZ": iFlagID = R.drawable.czech_flag; break;
            case "DE": iFlagID = R.drawable.germany_flag; break;
            case "DK": iFlagID = R.drawable.denmark_flag; break;
            case "EE": iFlagID = R.drawable.estonia_flag; break;
            case "ES": iFlagID = R.drawable.spain_flag; break;
            case "FI": iFlagID = R.drawable.finland_flag; break;
            case "FR": iFlagID = R.drawable.france_flag; break;
            case "HK": iFlagID = R.drawable.hongkong_flag; break;
            case "HU": iFlagID = R.drawable.hungary_flag; break;
            case "IE": iFlagID = R.drawable.ireland_flag; break;
            case "IL": iFlagID = R.drawable.israel_flag; break;
            case "IM": iFlagID = R.drawable.isle_ofman_flag; break;
            case "IN": iFlagID = R.drawable.india_flag; break;
            case "IS": iFlagID = R.drawable.iceland_flag; break;
            case "IT": iFlagID = R.drawable.italy_flag; break;
            case "JP": iFlagID = R.drawable.japan_flag; break;
            case "LT": iFlagID = R.drawable.lithuania_flag; break;
            case "LU": iFlagID = R.drawable.luxembourg_flag; break;
            case "LV": iFlagID = R.drawable.latvia_flag; break;
            case "MX": iFlagID = R.drawable.mexico_flag; break;
            case "MY": iFlagID = R.drawable.malaysia_flag; break;
            case "NL": iFlagID = R.drawable.netherland_flag; break;
            case "NO": iFlagID = R.drawable.norway_flag; break;
            case "NZ": iFlagID = R.drawable.newzeland_flag; break;
            case "PA": iFlagID = R.drawable.panama_flag; break;
            case "PL": iFlagID = R.drawable.poland_flag; break;
            case "PT": iFlagID = R.drawable.portugal_flag; break;
            case "RO": iFlagID = R.drawable.romania_flag; break;
            case "RU": iFlagID = R.drawable.russia_flag; break;
            case "SE": iFlagID = R.drawable.sweden_flag; break;
            case "SG": iFlagID = R.drawable.singapore_flag; break;
            case "SI": iFlagID = R.drawable.slovenia_flag; break;
            case "TR": iFlagID = R.drawable.turkey_flag; break;
            case "TW": iFlagID = R.drawable.taiwan_flag; break;
            case "UA": iFlagID = R.drawable.ukraine_flag; break;
            case "UAE": iFlagID = R.drawable.uae_flag; break;
            case "UK": iFlagID = R.drawable.uk_flag; break;
            case "ZA": iFlagID = R.drawable.south_africa_flag; break;
        }

        return iFlagID;
    }

    /**
     * Binds by the API interface name restricted to the OpenVPN package. BIND_AUTO_CREATE starts
     * the service if needed, and the boolean result of bindService is not checked.
     */
    private void bindService() {
        Intent icsopenvpnService = new Intent(IOpenVPNAPIService.class.getName());
        icsopenvpnService.setPackage(mPACKAGE_OPENVPN);
        bindService(icsopenvpnService, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindService() {
        unbindService(mConnection);
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        // Called on the main thread. If prepare returns an Intent, this app still needs approval
        // inside OpenVPN. Otherwise onActivityResult is called directly so the status callback is
        // registered at once.
        public void onServiceConnected(ComponentName className, IBinder service) {
            mOpenVPNService = IOpenVPNAPIService.Stub.asInterface(service);
            try
            {
                Intent i = mOpenVPNService.prepare(getPackageName());
                if(i != null) {
                    startActivityForResult(i, ICS_OPENVPN_PERMISSION);
                } else {
                    onActivityResult(ICS_OPENVPN_PERMISSION, Activity.RESULT_OK, null);
                }
            } catch (RemoteException e) {
                Toast.makeText(ConnectActivity.this, getString(R.string.connect_prepare_openvpn_failed), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }

        // Runs only when the service connection is lost, not on unbindService.
        public void onServiceDisconnected(ComponentName className) {
            mOpenVPNService = null;
        }
    };

    /**
     * prepareVPNService returns null when VPN consent is already granted. Either way the same
     * requestCode ends up in onActivityResult, directly or through the system dialog.
     */
    private void prepareStartProfile(int requestCode) throws RemoteException {
        Intent requestpermission = mOpenVPNService.prepareVPNService();
        if(requestpermission == null) {
            // Already prepared, start connection
            onActivityResult(requestCode, Activity.RESULT_OK, null);
        } else {
            // VPN not prepared, show the dialog
            startActivityForResult(requestpermission, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == START_PROFILE) {
                downloadAndStartProfile();
            }
            else if (requestCode == ICS_OPENVPN_PERMISSION) {
                try {
                    mOpenVPNService.registerStatusCallback(mCallback);
                } catch (RemoteException e) {
                    Toast.makeText(this, getString(R.string.connect_openvpn_permissions_failed), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
    }

    private void downloadAndStartProfile(){
        // Does nothing, without a toast, when no server is selected.
        if (mActiveServerIdx!=-1) {
            OpenVPNDownloadAndStartTask openVPNDownloadAndStartTask = new OpenVPNDownloadAndStartTask(this);
            openVPNDownloadAndStartTask.execute(mServers.get(mActiveServerIdx));
        }
    }


    /**
     * newStatus runs on a binder thread. It joins state and message into "state|message", drops
     * uuid and level, and posts the result to mHandler so handleMessage runs on the main thread.
     */
    private IOpenVPNStatusCallback mCallback = new IOpenVPNStatusCallback.Stub() {
        @Override
        public void newStatus(String uuid, String state, String message, String level) throws RemoteException {
            Message msg = Message.obtain(mHandler, MSG_UPDATE_STATE, state + "|" + message);
            msg.sendToTarget();
        }
    };

    private void updatePublicIPInfo(){
        // Shows placeholder text until the response arrives. The queue is created on first use and
        // reused afterwards, and Volley delivers the listeners on the main thread, so they can set
        // the view directly.
        mPublicIP.setText(R.string.connect_tv_publicip_value_temporary_text);

        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(this);
        String url = "https://ipinfo.io/ip";

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mPublicIP.setText(response);
                        Log.d("updatePublicIPInfo", "IP Address=" + response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mPublicIP.setText("");
            }
        });
        // Add the request to the RequestQueue.
        mRequestQueue.add(stringRequest);
    }

}
