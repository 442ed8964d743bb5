/*
 * Shows a single switch that is on when recommendations are allowed. The stored flag records the
 * opposite ("disabled"), so the screen negates it both when reading and when writing.
 */
package com.taldarel.mcpeaddons;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * Notification settings: the recommended add-on notification can be switched off. AlarmReceiver
 * reads the same NOTIFICATIONS/OVERVIEW_DISABLE setting before it shows one.
 */
public class NotificationsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        final SharedPreferences settings = getSharedPreferences("NOTIFICATIONS", Context.MODE_PRIVATE);
        Switch recommendSwitch = findViewById(R.id.switch_recommend);
        // An empty store reads as false, so the switch starts on.
        recommendSwitch.setChecked(!settings.getBoolean("OVERVIEW_DISABLE", false));
        recommendSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // For example, turning the switch off stores OVERVIEW_DISABLE = true. commit
                // writes synchronously, so the value is saved before the listener returns.
                settings.edit().putBoolean("OVERVIEW_DISABLE", !isChecked).commit();
            }
        });
    }
}
