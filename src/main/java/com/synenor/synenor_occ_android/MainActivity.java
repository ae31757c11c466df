/*
 * Runs the operator's entry screen. It first shows a loading layout, then either repeats a stored
 * login in the background or shows the login form with any remembered details filled in. While
 * loggedIn is true, resuming restores the dashboard through Utility, listens for local
 * "gcmUpdateActivityMain" broadcasts and starts a 5-second polling loop; pausing stops both. Push
 * updates reach the activity through the static gcmUpdateActivity, and the receiver then refreshes
 * list data and passes the payload to Utility. The "OCCPREFERENCES" store is shared with the push
 * service.
 */
package com.synenor.synenor_occ_android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MainActivity extends AppCompatActivity {

    //Class global variables
    private Utility utility;
    /**
     * The "OCCPREFERENCES" store is opened in onCreate and passed to Utility, getListData and
     * login.
     */
    private SharedPreferences sharedpreferences;
    /**
     * Nothing in this class sets this flag; while it is false, onResume skips the view restore,
     * the receiver and polling.
     */
    public boolean loggedIn = false;
    /**
     * The receiver is registered in onResume and removed in onPause, so it only fires while the
     * activity is in the foreground.
     */
    public BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent){
            new getListData(utility.context,sharedpreferences).execute();
            // The extra keys match the ones that gcmUpdateActivity puts into the intent.
            utility.NotificationBroadcastReciver(intent.getStringExtra("id"),intent.getStringExtra("type"),intent.getStringExtra("name"),intent.getStringExtra("message"));
        }
    };
    /**
     * The push service calls this static method. It packs the payload into an intent with action
     * "gcmUpdateActivityMain", limited to this package, and sends it through
     * LocalBroadcastManager. That delivers only to receivers registered at that moment, so an
     * update sent while the activity is paused reaches nothing.
     */
    static void gcmUpdateActivity(Context context,String type,String msg, String id, String name){
        Intent intent = new Intent("gcmUpdateActivityMain");
        intent.setPackage(context.getPackageName());
        intent.putExtra("type", type);
        intent.putExtra("message", msg);
        intent.putExtra("id", id);
        intent.putExtra("name", name);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    private Handler mHandler;
    /**
     * Polling period in milliseconds.
     */
    private int mInterval = 5000;
    /**
     * The poll reschedules itself: it fetches list data now, then posts itself again after
     * mInterval, repeating until stopRepeatingTask removes it.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            new getListData(utility.context,sharedpreferences).execute();
            // mHandler must exist before the first run, so startRepeatingTask creates it before
            // calling run.
            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    };
    @Override
    protected void onStop() {
        super.onStop();
        // On stop, control passes to Utility's inactive-delay handling.
        utility.delayInacitve();
    }
    @Override
    protected void onDestroy() {
        // Utility's teardown runs before the framework's onDestroy.
        utility.doDeytroy();
        super.onDestroy();
    }

    //Class core methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Set loading view
        setContentView(R.layout.loading);
        //Create and send analytics
        Tracker mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        // Sends one analytics event each time the activity is created.
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Activity-Load").setAction("Login").build());
        //Setup global variables
        sharedpreferences = getSharedPreferences("OCCPREFERENCES", Context.MODE_PRIVATE);
        utility = new Utility(MainActivity.this,sharedpreferences);
        // Auto-login runs only when online and the stored login flag is true. Otherwise the form
        // is shown, with a toast added when offline.
        boolean offline = utility.isOffline();
        if(!offline && sharedpreferences.getBoolean(getString(R.string.login), false))
            new login(this,sharedpreferences,true).execute();
        else{
            goToLoginActivity();
            if(offline)
                loginError(getString(R.string.offline_error));
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        if(loggedIn) {
            utility.restoreViewData(sharedpreferences, this);
            utility.setQtyLabels(this,sharedpreferences);
            // This registration is paired with the unregister call in onPause.
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("gcmUpdateActivityMain"));
            startRepeatingTask();
        }
        // The offline check runs on every resume, whether or not the user is logged in.
        if(utility.isOffline())
            loginError(utility.context.getString(R.string.offline_error));
        // The push service reads this visibility flag to choose between a system notification and
        // in-app broadcasts.
        OccApplication.activityResumed();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Any exception from unregistering is ignored, so onPause still clears the visibility flag
        // and stops polling.
        try { LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver); } catch (Exception ex){}
        OccApplication.activityPaused();
        stopRepeatingTask();
    }
    /**
     * Creates the Handler lazily and runs the first poll at once instead of after a delay.
     */
    void startRepeatingTask() {
        if(mHandler == null)
            mHandler = new Handler();
        mStatusChecker.run();
    }
    void stopRepeatingTask() {
        // Does nothing if polling was never started.
        if(mHandler != null)
            mHandler.removeCallbacks(mStatusChecker);
    }

    //Activity call methods
    public void doVisitorsActivity(View v){
        Intent intent = new Intent(this, VisitorsActivity.class);
        startActivity(intent);
    }
    public void doChatActivity(View v){
        Intent intent = new Intent(this, ChatsActivity.class);
        startActivity(intent);
    }
    public void doOfflineActivity(View v){
        Intent intent = new Intent(this, RequestsActivity.class);
        startActivity(intent);
    }
    public void doOperatorActivity(View v){
        Intent intent = new Intent(this, OperatorsActivity.class);
        startActivity(intent);
    }

    //Login methods
    public void goToLoginActivity(){
        // Switches to the login layout. It fills in the id, name and password when stored, and
        // ticks remember-me when that flag is true.
        setContentView(R.layout.login);
        TextView tv = (TextView)findViewById(R.id.login_operator_id);
        TextView tv1 = (TextView)findViewById(R.id.login_operator_name);
        TextView tv2 = (TextView)findViewById(R.id.login_operator_password);
        String tmp = sharedpreferences.getString(getString(R.string.operator_id), null);
        if(tmp!=null && tmp!=""){
            tv.setText(tmp);
        }
        tmp = sharedpreferences.getString(getString(R.string.operator_name), null);
        if(tmp!=null && tmp!=""){
            tv1.setText(tmp);
        }
        tmp = sharedpreferences.getString(getString(R.string.operator_password), null);
        if(tmp!=null && tmp!=""){
            tv2.setText(tmp);
        }
        CheckBox ctv = (CheckBox)findViewById(R.id.rememberMe);
        if(sharedpreferences.getBoolean(getString(R.string.operator_remember_me), false)){
            ctv.setChecked(true);
        }
    }
    public void doLoginClick(View v){
        utility.hideKeyboard();
        if(!utility.isOffline()) {
            TextView tv = (TextView) findViewById(R.id.login_operator_id);
            TextView tv1 = (TextView) findViewById(R.id.login_operator_name);
            TextView tv2 = (TextView) findViewById(R.id.login_operator_password);
            CheckBox ctv = (CheckBox) findViewById(R.id.rememberMe);

            // The remember-me choice is always saved. The three fields are saved only when it is
            // ticked and are cleared otherwise.
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putBoolean(getString(R.string.operator_remember_me),ctv.isChecked());
            if (ctv.isChecked()){
                editor.putString(getString(R.string.operator_id), tv.getText().toString());
                editor.putString(getString(R.string.operator_name), tv1.getText().toString());
                editor.putString(getString(R.string.operator_password), tv2.getText().toString());
            }
            else{
                // Putting null through the editor removes the key, so goToLoginActivity later
                // finds nothing to fill in.
                editor.putString(getString(R.string.operator_id), null);
                editor.putString(getString(R.string.operator_name), null);
                editor.putString(getString(R.string.operator_password), null);
            }
            // commit writes synchronously, so the values are stored before the login task starts.
            editor.commit();

            final Button btn = (Button) findViewById(R.id.loginButton);
            // Disabling the button blocks repeat taps while the login task runs.
            btn.setEnabled(false);
            new login(tv.getText().toString(), tv1.getText().toString(), tv2.getText().toString(), this,sharedpreferences).execute();
        }
        else
            loginError(getString(R.string.offline_error));
    }
    public void rememberMeCheck(View v){
        CheckBox ctv = (CheckBox)findViewById(R.id.rememberMe);
        boolean checked = ctv.isChecked();
        // Flips the remember-me box's current checked state.
        ctv.setChecked(!checked);
    }
    public void loginError(String error){
        // Uses the application context for a short toast.
        Toast toast = Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT);
        toast.show();
    }
}
