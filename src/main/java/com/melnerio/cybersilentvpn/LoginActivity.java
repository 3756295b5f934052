/*
 * Signs the user in before handing off to ConnectActivity. On start, onCreate restores saved
 * checkbox states and credentials from the default shared preferences, and calls logIn at once if
 * auto-login was saved. logIn saves the current choices and checks that a required package is
 * installed. If it is not, logIn offers to open its store page. If it is, logIn runs LoginTask,
 * which posts the credentials to the auth endpoint off the UI thread. A successful reply starts
 * ConnectActivity with the credentials and the auto-connect flag. mProgressDialog is built in
 * logIn and is then shown and dismissed by the task, so the task must only be started from logIn.
 * The remaining buttons open account pages through ACTION_VIEW intents.
 */
package com.melnerio.cybersilentvpn;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class LoginActivity extends AppCompatActivity {
    //Web URLs
    private static final String mURL_NEW_ACCOUNT = "https://www.account-portal.example/myaccount/cart/a/";
    /**
     * Endpoint that LoginTask posts the form to; the result is judged only from the text of the
     * response body.
     */
    private static final String mURL_LOGIN = "https://auth-server.example/checkauth.php";
    private static final String mURL_FORGOT_PASSWORD = "https://www.account-portal.example/myaccount/clientarea/";

    //UI Elements
    private EditText mUsername;
    private EditText mPassword;
    private CheckBox mAutoLogin;
    private CheckBox mAutoConnect;
    private Button mLogin;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Television devices are fixed to landscape and all others to portrait.
        setRequestedOrientation (Helpers.isTVDevice(this) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        Typeface typefaceRoboto_Regular = FontHelper.get(this, getString(R.string.asset_font_roboto_regular));
        Typeface typefaceRoboto_Bold = FontHelper.get(this, getString(R.string.asset_font_roboto_bold));
        Typeface typefaceRoboto_Italic = FontHelper.get(this, getString(R.string.asset_font_roboto_italic));

        //Username and Password Input
        mUsername = findViewById(R.id.etUsername);
        mUsername.setTypeface(typefaceRoboto_Italic);
        mPassword = findViewById(R.id.etPassword);
        mPassword.setTypeface(typefaceRoboto_Italic);

        //Forgot Password Button
        Button btnForgot = findViewById(R.id.btnForgot);
        btnForgot.setTypeface(typefaceRoboto_Regular);
        btnForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forgotPassword();
            }
        });

        //Checkboxes
        mAutoLogin = findViewById(R.id.cbAutoLogin);
        mAutoLogin.setTypeface(typefaceRoboto_Regular);
        mAutoConnect = findViewById(R.id.cbAutoConnect);
        mAutoConnect.setTypeface(typefaceRoboto_Regular);

        //Login Button
        mLogin = findViewById(R.id.btnLogin);
        mLogin.setTypeface(typefaceRoboto_Bold);
        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logIn();
            }
        });

        //Create New Account Button
        Button btnCreateNewAccount = findViewById(R.id.btnCreateNewAccount);
        btnCreateNewAccount.setTypeface(typefaceRoboto_Regular);
        btnCreateNewAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createNewAccount();
            }
        });

        // Reads the values that logIn wrote, defaulting to unchecked and empty text. Credentials
        // are kept only while auto-login was on, so the logIn call below always runs with the
        // restored username and password.
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplication());
        mAutoLogin.setChecked(p.getBoolean("autologin", false));
        mAutoConnect.setChecked(p.getBoolean("autoconnect", false));
        mUsername.setText(p.getString("username", ""));
        mPassword.setText(p.getString("password", ""));
        if(mAutoLogin.isChecked())
            logIn();
    }

    /**
     * Saves preferences first, so the next launch sees these choices even if the network check
     * fails, and then either starts the check or asks to install the dependency.
     */
    private void logIn () {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplication());
        SharedPreferences.Editor pe = p.edit();

        pe.putBoolean("autologin", mAutoLogin.isChecked());
        // Auto-connect and credentials are stored only with auto-login checked; unchecking it
        // removes them, so nothing is restored on the next start.
        if (mAutoLogin.isChecked()) {
            pe.putBoolean("autoconnect", mAutoConnect.isChecked());
            pe.putString("username", mUsername.getText().toString());
            pe.putString("password", mPassword.getText().toString());
        } else {
            pe.remove("autoconnect");
            pe.remove("username");
            pe.remove("password");
        }
        // commit writes synchronously, so the values are on disk before the task starts.
        pe.commit();
        PackageManager pm = getPackageManager();
        if (isPackageInstalled(ConnectActivity.mPACKAGE_OPENVPN, pm)) {
            // The dialog must exist before execute, because LoginTask.onPreExecute shows it and
            // onPostExecute dismisses it through this field.
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            LoginTask loginTask = new LoginTask(this);
            loginTask.execute(mUsername.getText().toString(),mPassword.getText().toString());
        }
        else {
            // Only the positive button acts; the negative button matches no case, and the dialog
            // simply closes.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            try {
                                // The market scheme opens a store app; if no activity handles it,
                                // the ActivityNotFoundException falls back to the same page over
                                // https in a browser.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.blinkt.openvpn")));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=de.blinkt.openvpn")));
                            }
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.login_question_install_dependancy).setPositiveButton(android.R.string.yes, dialogClickListener)
                    .setNegativeButton(android.R.string.no, dialogClickListener).show();
        }
    }

    /**
     * Opens the account portal page in whatever app handles the https link; unlike the store link,
     * no fallback is tried.
     */
    private void forgotPassword() {
        Uri uri = Uri.parse(mURL_FORGOT_PASSWORD);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivity(intent);
    }

    private void createNewAccount() {
        Uri uri = Uri.parse(mURL_NEW_ACCOUNT);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Takes the username and then the password as its two parameters, in that order, and returns
     * true only when the server reply contains the expected marker text.
     */
    private class LoginTask extends AsyncTask<String, Void, Boolean> {
        private Context mContext;
        public LoginTask(Context context){
            mContext = context;
        }
        protected void onPreExecute() {
            mProgressDialog.show();
        }
        @Override
        protected Boolean doInBackground(String... string) {
            // The account goes in a form in the request's body, not in its URL
            Uri.Builder builder = new Uri.Builder();
            // The builder percent-encodes each value, e.g. username "a b" and password "x&y"
            // become "username=a%20b&password=x%26y", so characters like & cannot split the form
            // fields.
            builder.appendQueryParameter("username", string[0]);
            builder.appendQueryParameter("password", string[1]);

            HttpURLConnection urlc = null;
            try {
                URL url = new URL(mURL_LOGIN);
                urlc = (HttpURLConnection) url.openConnection();
                urlc.setRequestMethod("POST");
                urlc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlc.setDoOutput(true);
                OutputStream os = urlc.getOutputStream();
                // The encoded query is ASCII-safe after percent-encoding, so UTF-8 here yields the
                // same bytes the server would parse as the form body.
                os.write(builder.build().getEncodedQuery().getBytes("UTF-8"));
                os.close();
                // HttpURLConnection throws IOException here for error status codes, so such
                // replies end in the catch blocks and the method returns false.
                InputStream is = new BufferedInputStream(urlc.getInputStream());
                // No charset is given, so the platform default charset decodes the body.
                InputStreamReader isr = new InputStreamReader(is);
                StringBuilder sb=new StringBuilder();
                int read = -1;
                // Reads one char at a time until end of stream (-1), building the whole body in
                // memory before checking it.
                while(( read = isr.read()) != -1){
                    sb.append((char)read);
                }
                isr.close();
                // Success is decided by the substring appearing anywhere in the body; the status
                // code and any structure of the reply are not examined.
                if(sb.toString().contains("correct"))
                    return true;
            }
            catch (MalformedURLException e) {
                Log.d("LogIn", "Problem fetching data " + e.getMessage());
            }
            catch (IOException e) {
                Log.d("LogIn", "Problem fetching data " + e.getMessage());
            }
            finally{
                // Runs on every path, including the early return true, so the connection is always
                // released once opened.
                if(urlc != null)
                    urlc.disconnect();
            }
            // Reached on any exception or when the marker text is absent.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread, so touching the dialog, views and toast here is allowed.
            mProgressDialog.dismiss();
            // Show Toast and skip connect activity if login failed
            if(result){
                Intent myIntent = new Intent(LoginActivity.this, ConnectActivity.class);
                // Credentials are read again from the fields at completion time, not from the task
                // parameters, and passed on as extras together with the auto-connect checkbox
                // state.
                myIntent.putExtra(ConnectActivity.mPARAM_USERNAME, mUsername.getText().toString())
                        .putExtra(ConnectActivity.mPARAM_PASSWORD, mPassword.getText().toString())
                        .putExtra(ConnectActivity.mPARAM_AUTOCONNECT, mAutoConnect.isChecked());
                LoginActivity.this.startActivity(myIntent);
            }
            else {
                Toast.makeText(mContext,getString(R.string.login_msg_failed), Toast.LENGTH_SHORT).show();
                // The button label switches to the retry text; the stored preferences are left as
                // logIn wrote them.
                mLogin.setText(R.string.login_btn_login_tryagain_text);
            }
        }
    }

    /**
     * Flags of 0 request only basic package info; NameNotFoundException is the sole signal that
     * the package is absent.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) { return false; }
    }
}
