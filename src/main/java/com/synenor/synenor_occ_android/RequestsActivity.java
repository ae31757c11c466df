/*
 * Lists visitor requests in two tabs, missed requests and offline messages, and reloads the
 * current tab on start, on resume and on some broadcasts. doMissedRequests and doOfflineRequests
 * each set the left and offline flags and the intent extra, then start a requests task, restyle
 * the tab labels and hide the footer menu. Every start also launches a getListData task. The
 * footer menu's height depends on whether the operator is a supervisor. Its hidden, zero-height
 * state also decides whether a missed_request broadcast reloads the list.
 */
package com.synenor.synenor_occ_android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

public class RequestsActivity extends AppCompatActivity {
    SharedPreferences sharedpreferences;
    /**
     * True for the missed requests tab, false for offline messages; passed to each requests task
     * and to toggleMenu.
     */
    public boolean left=true;
    /**
     * Always the opposite of left once a do method has run.
     */
    boolean offline=false;
    Utility utility;
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedpreferences = getSharedPreferences("OCCPREFERENCES", Context.MODE_PRIVATE);
        utility = new Utility(this,sharedpreferences);
        setContentView(R.layout.activity_requests);
        utility.loader(true);
        intent=getIntent();
        // With no extra the default is false, so the missed requests tab opens.
        offline=intent.getBooleanExtra(getString(R.string.doBolean),false);
        // onResume repeats this load, so the tab is also reloaded each time the screen returns.
        if(offline){
            doOfflineRequests(null);
        }else {
            doMissedRequests(null);
        }
        new getListData(utility.context,sharedpreferences).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        utility.restoreViewData(sharedpreferences,this);
        utility.setQtyLabels(this,sharedpreferences);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("gcmUpdateActivityRequests"));
        if(utility.isOffline()){
            Toast.makeText(utility.context.getApplicationContext(),utility.context.getString(R.string.offline_error), Toast.LENGTH_LONG).show();
        }
        if(offline){
            doOfflineRequests(null);
        }else {
            doMissedRequests(null);
        }
        OccApplication.activityResumed();


    }
    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        OccApplication.activityPaused();
    }
    @Override
    protected void onStop(){
        super.onStop();
        utility.delayInacitve();
    }
    @Override
    protected void onDestroy() {
        utility.doDeytroy();
        super.onDestroy();
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new getListData(utility.context,sharedpreferences).execute();
            String type= intent.getStringExtra("type");
            // Because && binds before ||, an offline_message broadcast always reloads the tab,
            // while a missed_request broadcast reloads it only when the footer menu's measured
            // height is 0, as toggleFooterMenuVisibility(false) leaves it.
            if(type.equals("offline_message") || type.equals("missed_request") && findViewById(R.id.requestsFooterMenu).getHeight()==0){
                if(offline){
                    doOfflineRequests(null);
                }else {
                    doMissedRequests(null);
                }
            }
            utility.NotificationBroadcastReciver(intent.getStringExtra("id"), intent.getStringExtra("type"), intent.getStringExtra("name"), intent.getStringExtra("message"));
        }
    };

    /**
     * The View parameter is unused, so code calls it with null; the signature fits a layout
     * onClick handler. Writing the extra keeps the intent in step with the chosen tab.
     */
    public void doMissedRequests (View view){
        left=true;
        intent.putExtra(getString(R.string.doBolean),false);
        utility.loader(true);
        new requests(this, sharedpreferences,left).execute();
        toggleMenu(left);
        toggleFooterMenuVisibility(false);
        offline=false;
    }
    public void doOfflineRequests (View view){
        left=false;
        intent.putExtra(getString(R.string.doBolean),true);
        utility.loader(true);
        new requests(this, sharedpreferences,left).execute();
        toggleMenu(left);
        // Switching tabs hides the footer menu and resets its label and list padding.
        toggleFooterMenuVisibility(false);
        offline=true;
    }

    /**
     * The active tab gets the light color and is made unclickable, so tapping it again does
     * nothing; the other tab gets the unfocused color and stays clickable.
     */
    private void toggleMenu(boolean left){
        if(left) {
            TextView textMissed = (TextView) findViewById(R.id.requestsMenuMissed);
            textMissed.setTextColor(getResources().getColor(R.color.text_light_color));
            textMissed.setClickable(false);
            TextView textOffline = (TextView) findViewById(R.id.requestsMenuOffline);
            textOffline.setTextColor(getResources().getColor(R.color.text_light_color_nofocus));
            textOffline.setClickable(true);
        }else {
            TextView textOffline = (TextView) findViewById(R.id.requestsMenuOffline);
            textOffline.setTextColor(getResources().getColor(R.color.text_light_color));
            textOffline.setClickable(false);
            TextView textMissed = (TextView) findViewById(R.id.requestsMenuMissed);
            textMissed.setTextColor(getResources().getColor(R.color.text_light_color_nofocus));
            textMissed.setClickable(true);
        }
    }

    protected void toggleFooterMenuVisibility(boolean is){
        TableLayout tb = (TableLayout) findViewById(R.id.requestsFooterMenu);
        LinearLayout requestsListWraper = (LinearLayout) findViewById(R.id.requestsListWraper);
        if (is){
            Resources r = getResources();
            // 55 dp for regular operators, 110 dp for supervisors. On a screen with density 2.0,
            // 110 dp becomes 220 px; the float from applyDimension is truncated by the cast.
            int px = (!sharedpreferences.getBoolean(this.getString(R.string.user_supervisor), false) ? 55 : 110); //footer height in dp
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px,r.getDisplayMetrics());
            tb.setVisibility(View.VISIBLE);
            tb.getLayoutParams().height = height;
            tb.bringToFront();
            // Bottom padding equal to the footer height keeps the last rows of the list from
            // sitting under the footer.
            requestsListWraper.setPadding(0,0,0,height);
        } else {
            tb.setVisibility(View.INVISIBLE);
            // The zero height here is what the broadcast receiver checks through getHeight.
            tb.getLayoutParams().height = 0;
            ((TextView) findViewById(R.id.selectAll)).setText("Select all");
            requestsListWraper.setPadding(0,0,0,0);
        }
    }

    static void gcmUpdateActivity(Context context, String type,String msg, String id, String name){
        // Must match the filter registered in onResume, or the broadcast is dropped.
        Intent intent = new Intent("gcmUpdateActivityRequests");
        intent.putExtra("type",type);
        intent.putExtra("message",msg);
        intent.putExtra("id",id);
        intent.putExtra("name",name);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
