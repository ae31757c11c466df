package com.synenor.synenor_occ_android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Settings screen for three timeouts (idle, hidden, offline). Each is stored as a string of whole
 * seconds and edited through one shared hours/minutes picker box.
 */
public class ActivityStatus extends AppCompatActivity {

    //Sharedpreferences instance for storeing the user information
    SharedPreferences sharedpreferences;
    //instance of Utility class for doing actives based on Sessions and if OFFLINE
    Utility utility;
    //Stores the type of timer user is changing, 0 = NONE
    int timerMode = 0;
    //Box that is shown for user to set the timeout intervals
    RelativeLayout timerBox;
    //Timer labels on current settings screen
    TextView idleLabel, hiddenLabel, offlineLabel;
    //The hours and minutes Spinner's
    Spinner hours, minutes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options_status);
        //we will use this to get stored settings
        sharedpreferences = getSharedPreferences("OCCPREFERENCES", Context.MODE_PRIVATE);
        //instance of Utility class for doing actives based on Sessions and if OFFLINE
        utility = new Utility(this, sharedpreferences);

        //this is the Time Picker Box
        timerBox = (RelativeLayout) findViewById(R.id.timePickerBox);
        //Labels
        idleLabel = (TextView) findViewById(R.id.textView);
        hiddenLabel = (TextView) findViewById(R.id.textView6);
        offlineLabel = (TextView) findViewById(R.id.textView7);
        //get the current timers and display them, Idle defults to 1 day(86400 seconds)
        idleLabel.setText(getTimeForLabel(sharedpreferences.getString(getString(R.string.idleTime), "86400")));
        hiddenLabel.setText(getTimeForLabel(sharedpreferences.getString(getString(R.string.hiddenTime), "0")));
        offlineLabel.setText(getTimeForLabel(sharedpreferences.getString(getString(R.string.offlineTime), "0")));

        //Setting up the Spinner for hours
        ArrayList<String> arraySpinner = new ArrayList<String>();
        //Allows up to 48 hours
        for (int i = 0; i <= 48; i++) {
            arraySpinner.add(String.valueOf(i));
        }
        hours = (Spinner) findViewById(R.id.timerHours);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arraySpinner);
        hours.setAdapter(adapter);
        hours.setSelection(0);

        //Setting up the Spinner for minutes
        ArrayList<String> arraySpinner1 = new ArrayList<String>();
        //minutes are only 1 hour deep array, anything over 60 minutes adds onto the hours
        for (int i = 0; i <= 59; i++) {
            arraySpinner1.add(String.valueOf(i));
        }
        minutes = (Spinner) findViewById(R.id.timerMinutes);
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arraySpinner1);
        minutes.setAdapter(adapter1);
        minutes.setSelection(0);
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

    public void doOptionsBack(View view) {
        finish();
    }


    public void closePicker(View view){
        timerBox.setVisibility(View.INVISIBLE);
    }
    public void savePicker(View view){
        //this is where the apps storage to remember the settings is
        SharedPreferences.Editor editor = sharedpreferences.edit();
        //get the value selected by the user, in sconds them store them
        String tm = String.valueOf((hours.getSelectedItemPosition()*3600) + (minutes.getSelectedItemPosition()*60));
        //save for the proper mode, Idle, Hidden, or Offline
        if(timerMode == 1){
            //storing value
            editor.putString(getString(R.string.idleTime), tm);
            //Redoing the lable to display this now just selected time
            idleLabel.setText(getTimeForLabel(tm));
        }else if(timerMode == 2){
            editor.putString(getString(R.string.hiddenTime), tm);
            hiddenLabel.setText(getTimeForLabel(tm));
        }else if(timerMode == 3){
            //if below 300 seconds then reset it to 300
            if(Integer.parseInt(tm)<300){
                tm = "300";
            }
            editor.putString(getString(R.string.offlineTime), tm);
            offlineLabel.setText(getTimeForLabel(tm));
        }
        Log.d("OCC", tm.toString());
        // This runs even when timerMode is 0; the editor then has nothing put, and only the box is
        // closed.
        editor.commit();
        //close out the popup
        timerBox.setVisibility(View.INVISIBLE);
        //reset the mode
        timerMode = 0;
        //set back to default
        hours.setSelection(0);
        minutes.setSelection(0);
    }

    //the Edit Idle Timer was pressed
    public void doIdleTime(View view){
        // Mode 1 tells savePicker to write the idle key.
        timerMode = 1;
        //get the current timer
        int tm = Integer.valueOf(sharedpreferences.getString(getString(R.string.idleTime), "86400"));
        //as stored in seconds, convert to hrs and minutes
        int mins = (tm/60);
        int hrs = (mins/60);
        mins = mins-(hrs*60);
        //update the selection Spinner's
        hours.setSelection(hrs);
        minutes.setSelection(mins);
        //Show the Time Picker Box
        timerBox.setVisibility(View.VISIBLE);
    }

    //The Edit Hidden Time box was clicked
    public void doHiddenTime(View view){
        timerMode = 2;
        //get the current Timer
        int tm = Integer.valueOf(sharedpreferences.getString(getString(R.string.hiddenTime), "0"));
        //as stored in seconds, convert to hrs and minutes
        int mins = (tm/60);
        int hrs = (mins/60);
        mins = mins-(hrs*60);
        //update the selection Spinner's
        hours.setSelection(hrs);
        minutes.setSelection(mins);
        //Show the Time Picker Box
        timerBox.setVisibility(View.VISIBLE);
    }

    //The Edit Offline Time box was clicked
    public void doOfflineTime(View view){
        // Mode 3 makes savePicker apply the 300 second floor on save.
        timerMode = 3;
        //get the current Timer
        int tm = Integer.valueOf(sharedpreferences.getString(getString(R.string.offlineTime), "0"));
        //as stored in seconds, convert to hrs and minutes
        int mins = (tm/60);
        int hrs = (mins/60);
        mins = mins-(hrs*60);
        //update the selection Spinner's
        hours.setSelection(hrs);
        minutes.setSelection(mins);
        //Show the Time Picker Box
        timerBox.setVisibility(View.VISIBLE);
    }

    //Function that generates the label for the Timer text box on the settings page
    protected String getTimeForLabel(String time){
        String s = "";
        // Only the exact string "0" gives an empty label. Any other text goes to parseInt, which
        // throws NumberFormatException if it is not numeric.
        if(!time.equals("0")) {
            // Integer division truncates, so values under 60 seconds show "0 minutes".
            int tm = Integer.parseInt(time) / 60;

            // The label switches to hours only above 60 minutes, and leftover minutes follow. For
            // example, 3600 shows "60 minutes", 5400 shows "1 hour 30 minutes", and 7200 shows
            // "2 hours".
            if (tm > 60) {
                int mins = tm % 60;

                tm /= 60;

                if(tm == 1){
                    s = String.valueOf(tm) + " hour";
                }else {
                    s = String.valueOf(tm) + " hours";
                }
                if(mins > 0)
                    s += " " + getTimeForLabel(String.valueOf(mins * 60));
            }else{

                if(tm == 1) {
                    s = String.valueOf(tm) + " minute";
                }else {
                    s = String.valueOf(tm) + " minutes";
                }
            }

        }
        return s;
    }

}
