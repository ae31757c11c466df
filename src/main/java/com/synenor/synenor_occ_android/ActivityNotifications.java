package com.synenor.synenor_occ_android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

/**
 * Notification settings screen with four switches (chat, missed, offline, message), each stored as
 * a boolean in OCCPREFERENCES under the key from its string resource.
 */
public class ActivityNotifications extends AppCompatActivity {

    SharedPreferences sharedpreferences;

    //instance of Utility class for doing actives based on Sessions and if OFFLINE
    Utility utility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options_notifications);

        //we will use this to get stored settings
        sharedpreferences = getSharedPreferences("OCCPREFERENCES", Context.MODE_PRIVATE);

        //instance of Utility class for doing actives based on Sessions and if OFFLINE
        utility = new Utility(this, sharedpreferences);



        //set the chat notification switch based on how user had it
        final Switch mySwitch = (Switch) findViewById(R.id.notificationsChatSwitch);

        // A missing key reads as true, so on a fresh install every switch starts on. This only
        // ever turns the switch on; a stored false leaves it as the layout declares it.
        if(sharedpreferences.getBoolean(ActivityNotifications.this.getString(R.string.notificationChat), true)){
            mySwitch.setChecked(true);
        }
        // The listener is attached after the stored state is applied, so setting the switch above
        // does not write the value back.
        mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean(ActivityNotifications.this.getString(R.string.notificationChat), isChecked);
                // commit() writes to disk synchronously, so the new value is stored before this
                // handler returns.
                editor.commit();

            }
        });


        final Switch mySwitch1 = (Switch) findViewById(R.id.notificationsMissedSwitch);
        // Same pattern as the chat switch: the default is on, and the listener is attached after
        // the state is set.
        if(sharedpreferences.getBoolean(ActivityNotifications.this.getString(R.string.notificationMissed), true)){
            mySwitch1.setChecked(true);
        }
        mySwitch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean(ActivityNotifications.this.getString(R.string.notificationMissed), isChecked);
                editor.commit();

            }
        });


        final Switch mySwitch2 = (Switch) findViewById(R.id.notificationsOfflineSwitch);
        if(sharedpreferences.getBoolean(ActivityNotifications.this.getString(R.string.notificationOffline), true)){
            mySwitch2.setChecked(true);
        }
        mySwitch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean(ActivityNotifications.this.getString(R.string.notificationOffline), isChecked);
                editor.commit();

            }
        });


        final Switch mySwitch3 = (Switch) findViewById(R.id.notificationsMessageSwitch);
        if(sharedpreferences.getBoolean(ActivityNotifications.this.getString(R.string.notificationMessage), true)){
            mySwitch3.setChecked(true);
        }
        mySwitch3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean(ActivityNotifications.this.getString(R.string.notificationMessage), isChecked);
                editor.commit();

            }
        });

    }

    // Fired at the END of onCreate or when Activity Returns to the front/top
    @Override
    protected void onResume() {
        super.onResume();

        //if offline then tell them in popup
        if (utility.isOffline()) {
            Toast.makeText(utility.context.getApplicationContext(), utility.context.getString(R.string.offline_error), Toast.LENGTH_LONG).show();
        }


        //let the app know that this is the current resumed activity
        OccApplication.activityResumed();
    }

    // Fired when Activity is NO LONGER on the screen in front of user and another activity is the top of the current task.
    @Override
    protected void onPause() {
        super.onPause();

        //let the app know that this activity is no longer resumed
        OccApplication.activityPaused();
    }


    // Fired when the activity is in the process of being stopped(CLOSING)
    @Override
    protected void onStop() {
        super.onStop();
        utility.delayInacitve();
    }


    // Fired when the activity is in the process of being destroyed.
    @Override
    protected void onDestroy() {
        utility.doDeytroy();
        super.onDestroy();
    }

    //Function for the BACK button(<-)
    public void doOptionsBack(View view) {
        finish();
    }


}
