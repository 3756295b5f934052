/*
 * Shows the VPN protocols as a single-choice list and keeps the chosen row in the default shared
 * preferences under "protocol", which is read back to check that row whenever the screen is
 * created.
 */
package com.melnerio.cybersilentvpn;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplication());

        // VPN protocol: the index into settings_vpn_protocols, kept as a long
        ListView lvProtocol = findViewById(R.id.lvProtocol);
        lvProtocol.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.settings_vpn_protocols)));
        // With nothing stored yet, getLong gives 0L, so the first protocol starts checked; the
        // cast back to int undoes the long that the click stores.
        lvProtocol.setItemChecked((int) p.getLong("protocol", 0L), true);
        lvProtocol.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                p.edit().putLong("protocol", position).commit();
            }
        });
    }
}
