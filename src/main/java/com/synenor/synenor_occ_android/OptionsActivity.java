/*
 * Shows twelve switches that turn in-app notices, vibration and sound on or off for four kinds of
 * event: chat, message, missed and offline. setOptions reads each switch's boolean from the
 * "OCCPREFERENCES" store, where a missing key counts as on, and attaches a listener that writes
 * every change back at once. onCreate must set the layout before setOptions looks up the switches,
 * and it creates the Utility that onResume, onStop and onDestroy use. The remaining methods close
 * the screen or open the notifications and status screens.
 */
package com.synenor.synenor_occ_android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

public class OptionsActivity extends AppCompatActivity {

    private SharedPreferences sharedpreferences;
    Utility utility;

    /**
     * onResume runs after onCreate, so utility is already set when it is read here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // MAKE TOAST
        if (utility.isOffline()) {
            Toast.makeText(utility.context.getApplicationContext(), utility.context.getString(R.string.offline_error), Toast.LENGTH_LONG).show();
        }
        // Paired with OccApplication.activityPaused in onPause, so each resume is matched by a
        // pause.
        OccApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        OccApplication.activityPaused();
    }


    @Override
    protected void onStop() {
        super.onStop();
        utility.delayInacitve();
    }

    @Override
    protected void onDestroy() {
        utility.doDeytroy();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, or findViewById in setOptions finds no switches.
        setContentView(R.layout.activity_options);
        // Same store name that OperatorsActivity opens, so values saved here are visible to code
        // reading that store.
        sharedpreferences = getSharedPreferences("OCCPREFERENCES", Context.MODE_PRIVATE);
        utility = new Utility(this, sharedpreferences);

        setOptions();
    }


    /**
     * Each switch is handled in the same three steps: look it up, show the saved value, attach a
     * listener that saves changes under the same key.
     */
    private void setOptions() {
        Switch inAppChatSwitch = (Switch) findViewById(R.id.inAppChatSwitch);
        // Default true means a key that was never saved shows as on; when the stored value is
        // false setChecked is not called and the switch keeps the state the layout gives it.
        if (sharedpreferences.getBoolean(getString(R.string.notificationInAppChat), true)) {
            inAppChatSwitch.setChecked(true);
        }
        // The listener is attached after the initial setChecked, so showing the saved value does
        // not write it back.
        inAppChatSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                // The key here must match the one read above, or the switch would show one value
                // and save another.
                editor.putBoolean(getString(R.string.notificationInAppChat), isChecked);
                // commit writes synchronously on the UI thread, and its boolean result is ignored.
                editor.commit();
            }
        });
        // In-app message notices, stored under notificationInAppMessage and read with the same
        // default of true.
        Switch inAppMessageSwitch = (Switch) findViewById(R.id.inAppMessageSwitch);
        if (sharedpreferences.getBoolean(getString(R.string.notificationInAppMessage), true)) {
            inAppMessageSwitch.setChecked(true);
        }
        inAppMessageSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean(getString(R.string.notificationInAppMessage), isChecked);
                editor.commit();
            }
        });
        // In-app missed notices, stored under notificationInAppMissed.
        Switch inAppMissedSwitch = (Switch) findViewById(R.id.inAppMissedSwitch);
        if (sharedpreferences.getBoolean(getString(R.string.notificationInAppMissed), true)) {
            inAppMissedSwitch.setChecked(true);
        }
        inAppMissedSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean(getString(R.string.notificationInAppMissed), isChecked);
                editor.commit();
            }
        });
        // In-app offline notices, stored under notificationInAppOffline; this ends the four in-app
        // switches.
        Switch inAppOfflineSwitch = (Switch) findViewById(R.id.inAppOfflineSwitch);
        if (sharedpreferences.getBoolean(getString(R.string.notificationInAppOffline), true)) {
            inAppOfflineSwitch.setChecked(true);
        }
        inAppOfflineSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean(getString(R.string.notificationInAppOffline), isChecked);
                editor.commit();
            }
        });

        // The four vibration switches follow, one for each of the same event kinds, stored under
        // the notificationVibrate keys.
        Switch vibrateChatSwitch = (Switch) findViewById(R.id.vibrateChatSwitch);
        if (sharedpreferences.getBoolean(getString(R.string.notificationVibrateChat), true)) {
            vibrateChatSwitch.setChecked(true);
        }
        vibrateChatSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean(getString(R.string.notificationVibrateChat), isChecked);
                editor.commit();
            }
        });
        // Vibration for messages; its read and write both use notificationVibrateMessage.
        Switch vibrateMessageSwitch = (Switch) findViewById(R.id.vibrateMessageSwitch);
        if (sharedpreferences.getBoolean(getString(R.string.notificationVibrateMessage), true)) {
            vibrateMessageSwitch.setChecked(true);
        }
        vibrateMessageSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean(getString(R.string.notificationVibrateMessage), isChecked);
                editor.commit();
            }
        });
        // Vibration for missed events, under notificationVibrateMissed.
        Switch vibrateMissedSwitch = (Switch) findViewById(R.id.vibrateMissedSwitch);
        if (sharedpreferences.getBoolean(getString(R.string.notificationVibrateMissed), true)) {
            vibrateMissedSwitch.setChecked(true);
        }
        vibrateMissedSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean(getString(R.string.notificationVibrateMissed), isChecked);
                editor.commit();
            }
        });
        // Vibration for offline events, under notificationVibrateOffline.
        Switch vibrateOfflineSwitch = (Switch) findViewById(R.id.vibrateOfflineSwitch);
        if (sharedpreferences.getBoolean(getString(R.string.notificationVibrateOffline), true)) {
            vibrateOfflineSwitch.setChecked(true);
        }
        vibrateOfflineSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean(getString(R.string.notificationVibrateOffline), isChecked);
                editor.commit();
            }
        });

        // The four sound switches follow the same pattern under the notificationSound keys.
        Switch soundChatSwitch = (Switch) findViewById(R.id.soundChatSwitch);
        if (sharedpreferences.getBoolean(getString(R.string.notificationSoundChat), true)) {
            soundChatSwitch.setChecked(true);
        }
        soundChatSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean(getString(R.string.notificationSoundChat), isChecked);
                editor.commit();
            }
        });
        // Sound for messages, under notificationSoundMessage.
        Switch soundMessageSwitch = (Switch) findViewById(R.id.soundMessageSwitch);
        if (sharedpreferences.getBoolean(getString(R.string.notificationSoundMessage), true)) {
            soundMessageSwitch.setChecked(true);
        }
        soundMessageSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean(getString(R.string.notificationSoundMessage), isChecked);
                editor.commit();
            }
        });
        // Sound for missed events, under notificationSoundMissed.
        Switch soundMissedSwitch = (Switch) findViewById(R.id.soundMissedSwitch);
        if (sharedpreferences.getBoolean(getString(R.string.notificationSoundMissed), true)) {
            soundMissedSwitch.setChecked(true);
        }
        soundMissedSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean(getString(R.string.notificationSoundMissed), isChecked);
                editor.commit();
            }
        });
        // Sound for offline events, under notificationSoundOffline; this is the last of the twelve
        // switches.
        Switch soundOfflineSwitch = (Switch) findViewById(R.id.soundOfflineSwitch);
        if (sharedpreferences.getBoolean(getString(R.string.notificationSoundOffline), true)) {
            soundOfflineSwitch.setChecked(true);
        }
        soundOfflineSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean(getString(R.string.notificationSoundOffline), isChecked);
                editor.commit();
            }
        });
    }


    /**
     * These handlers take a View so they fit the signature Android uses for click handlers named
     * in a layout's onClick attribute.
     */
    public void doBack(View v) {
        // Closes this screen and returns to the activity below it in the back stack; preferences
        // are already saved by the listeners.
        finish();
    }
    public void doNotifications(View v) {
        // Opens the notifications screen on top of this one, which stays in the back stack.
        Intent intent = new Intent(this, ActivityNotifications.class);
        startActivity(intent);
    }
    public void doStatus(View v) {
        // Opens the status screen on top of this one, which stays in the back stack.
        Intent intent = new Intent(this, ActivityStatus.class);
        startActivity(intent);
    }


}
