/*
 * Shows the details of one visitor request, read from intent extras, and lets the operator open
 * the visitor's city and country in Google Maps or start an email to the visitor. Two flags record
 * whether the header status menu and the visitor menu are open. The two header buttons close one
 * menu before toggling the other. While the screen is in the foreground, it receives local
 * broadcasts sent through gcmUpdateActivity, which start a list data refresh and pass the
 * notification to Utility.
 */
package com.synenor.synenor_occ_android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class RequestActivity extends AppCompatActivity {
    Utility utility;
    SharedPreferences sharedpreferences;
    /**
     * True while the header status menu is open; statusChange and requsetMenu also copy it into
     * the header view so both see the same state.
     */
    boolean headerListViewState = false; //menu visibility
    /**
     * True while the visitor menu is open. Every listener calls toggleListAnmiation with the
     * current value and then flips it, so the flag always holds the state after the animation.
     */
    boolean visitorHeadelList = false; //menu visibility
    private String name;
    private String email;
    private String city;
    private String country;
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //get preferences
        sharedpreferences = getSharedPreferences("OCCPREFERENCES", Context.MODE_PRIVATE);
        // Utility gets this activity and the shared preferences, and the later lifecycle and click
        // code relies on it.
        utility = new Utility(this,sharedpreferences);
        //set view
        setContentView(R.layout.activity_request);
        utility.loader(true);
        //get passed variables from intent
        Intent intent = getIntent();
        // These five values are kept in fields because the map and email listeners read them after
        // onCreate has returned; the other extras are only shown and not stored.
        this.name = intent.getStringExtra(getString(R.string.requestNameString));
        this.email = intent.getStringExtra(getString(R.string.requestEmailString));
        this.city = intent.getStringExtra(getString(R.string.requestCityString));
        this.country = intent.getStringExtra(getString(R.string.requestCountryString));
        this.id = intent.getStringExtra(getString(R.string.requestIdString));
        //set elements
        ((TextView)findViewById(R.id.request_id_text)).setText(id);
        ((TextView)findViewById(R.id.request_name_text)).setText(name);
        ((TextView)findViewById(R.id.request_email_text)).setText(email);
        ((TextView)findViewById(R.id.request_language_text)).setText(intent.getStringExtra(getString(R.string.requestLanguageString)));
        ((TextView)findViewById(R.id.request_country_text)).setText(country);
        ((TextView)findViewById(R.id.request_city_text)).setText(city);
        ((TextView)findViewById(R.id.request_region_text)).setText(intent.getStringExtra(getString(R.string.requestStateString)));
        ((TextView)findViewById(R.id.request_landing_page_text)).setText(intent.getStringExtra(getString(R.string.requestRefererString)));
        ((TextView)findViewById(R.id.request_browser_text)).setText(intent.getStringExtra(getString(R.string.requestBrowserString)));
        ((TextView)findViewById(R.id.request_topic_text)).setText(intent.getStringExtra(getString(R.string.requestTopicString)));

        //define onclick listeners
        findViewById(R.id.headerRightButtonImage).setOnClickListener(requsetMenu);
        // The header image and the header button share one listener, so tapping either opens or
        // closes the status menu.
        findViewById(R.id.headerLeftButtonImage).setOnClickListener(statusChange);
        findViewById(R.id.headerLeftButton).setOnClickListener(statusChange);
        Button geoLocButton = (Button) findViewById(R.id.requestGeoHeaderButton);
        geoLocButton.setClickable(true);
        geoLocButton.setOnClickListener(requestMap);
        Button emailButton = (Button) findViewById(R.id.requestEmailHeaderButton);
        emailButton.setClickable(true);
        emailButton.setOnClickListener(requestEmail);

    }
    @Override
    protected void onResume() {
        super.onResume();
        utility.restoreViewData(sharedpreferences,this);
        utility.setQtyLabels(this,sharedpreferences);
        // Registered here and unregistered in onPause, so updates reach this screen only while it
        // is in the foreground. Keep the two calls paired.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("gcmUpdateActivityRequest"));
        // The offline toast is checked on every resume, not only on the first start.
        if(utility.isOffline()){
            Toast.makeText(utility.context.getApplicationContext(),utility.context.getString(R.string.offline_error), Toast.LENGTH_LONG).show();
        }
        // Paired with activityPaused in onPause, so OccApplication is told about each visible
        // period.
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
    /**
     * Fires only between onResume and onPause. Its extra keys "id", "type", "name" and "message"
     * must match the ones gcmUpdateActivity writes.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            utility.loader(true);
            new getListData(utility.context,sharedpreferences).execute();
            utility.NotificationBroadcastReciver(intent.getStringExtra("id"), intent.getStringExtra("type"), intent.getStringExtra("name"), intent.getStringExtra("message"));
        }
    };
    private View.OnClickListener requestMap=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            utility.toggleListAnmiation(visitorHeadelList,false);
            visitorHeadelList=!visitorHeadelList;
            String  url = "https://www.google.com/maps/place/"+RequestActivity.this.city+",+"+ RequestActivity.this.country;
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);

        }
    };
    private View.OnClickListener requestEmail=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            utility.toggleListAnmiation(visitorHeadelList,false);
            visitorHeadelList=!visitorHeadelList;
            // ACTION_SEND with a plain text type lets any mail app take the message; EXTRA_EMAIL
            // must be a String array, so the single address is wrapped in one.
            Intent emailIntent = new Intent(
                    android.content.Intent.ACTION_SEND);
            // Set type to plain text
            emailIntent.setType("text/plain");
            // Add data to the intent, the receiving app will decide
            // what to do with it.
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                    new String[] { RequestActivity.this.email });
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    getString(R.string.requestEmailSubject));
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    getString(R.string.requestEmailText));
            // The chooser lets the user pick the sending app each time instead of using a default.
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        }
    };

    private View.OnClickListener requsetMenu=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes the status menu first if it is open, so only the visitor menu is toggled
            // after the click.
            if (headerListViewState){
                utility.toggleListAnmiation(headerListViewState,true);
                headerListViewState=!headerListViewState;
                ((header)findViewById(R.id.header)).headerListViewState=headerListViewState;
            }
            utility.toggleListAnmiation(visitorHeadelList,false);
            visitorHeadelList=!visitorHeadelList;
        }
    };
    private View.OnClickListener statusChange=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Mirrors requsetMenu: closes the visitor menu if open, then toggles the status menu
            // and copies its state to the header view.
            if (visitorHeadelList){
                utility.toggleListAnmiation(visitorHeadelList,false);
                visitorHeadelList=!visitorHeadelList;
            }
            utility.toggleListAnmiation(headerListViewState,true);
            headerListViewState=!headerListViewState;
            ((header)findViewById(R.id.header)).headerListViewState=headerListViewState;
        }
    };

    //update Activity
    static void gcmUpdateActivity(Context context, String type,String msg, String id, String name){
        // The action string must equal the filter registered in onResume. RequestsActivity uses
        // "gcmUpdateActivityRequests", with a trailing s, so each broadcast reaches only its own
        // screen.
        Intent intent = new Intent("gcmUpdateActivityRequest");
        intent.putExtra("type",type);
        intent.putExtra("message",msg);
        intent.putExtra("id",id);
        intent.putExtra("name",name);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
