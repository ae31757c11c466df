/*
 * Shows one website visitor's details, taken from the launching Intent and optionally refreshed
 * from the server, and offers invite, custom chat invite and map actions from a header menu.
 * onCreate copies the extras into the public fields, starts getVisitor when only an id was passed,
 * fills the TextViews through updateVisitor, starts getListData and registers mMessageReceiver.
 * Push messages sent through gcmUpdateActivity arrive at that receiver as local broadcasts, which
 * reload the list data and pass the message to Utility. Two booleans record whether the visitor
 * menu and the status list are open. Each listener animates using the current flag and then flips
 * it, so flag and view stay matched only while every toggle goes through these listeners.
 */
package com.synenor.synenor_occ_android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitorActivity extends AppCompatActivity {

    /**
     * Visitor fields, first filled from the Intent extras and later overwritten by getVisitor. A
     * null value means updateVisitor leaves the matching TextView untouched.
     */
    public String id = null;
    public String time = null;
    public String department = null;
    public String language = null;
    public String city = null;
    public String state = null;
    public String country = null;
    public String pagelanding = null;
    public String page = null;
    /**
     * No extra is read for browser, so it stays null until getVisitor fills it from the server
     * reply.
     */
    public String browser = null;
    /**
     * Opened in onCreate from the "OCCPREFERENCES" store; it supplies the session _id and _sid
     * used in the visitor request URL.
     */
    SharedPreferences sharedpreferences;
    Utility utility = null;

    /**
     * True while the header status list is open; the listeners copy it onto the header view's own
     * headerListViewState field.
     */
    boolean headerListViewState = false;
    /**
     * True while the visitor action menu is open; each menu action closes it by animating with the
     * current value and then negating it.
     */
    boolean visitorHeadelList = false;

    /**
     * Wraps the push fields in a local broadcast with the action "gcmUpdateActivityVisitor". Only
     * a registered mMessageReceiver gets it, which after the first onPause means only while this
     * screen is resumed.
     */
    static void gcmUpdateActivity(Context context, String type, String msg, String id, String name)
    {
        Intent intent = new Intent("gcmUpdateActivityVisitor");
        intent.putExtra("type", type);
        intent.putExtra("message", msg);
        intent.putExtra("id", id);
        intent.putExtra("name", name);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // Handler for received Intents for the gcmUpdateActivity event
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads the list data first and then hands the id, type, name and message extras to
            // Utility for its notification handling.
            new getListData(utility.context, sharedpreferences).execute();
            utility.NotificationBroadcastReciver(intent.getStringExtra("id"), intent.getStringExtra("type"), intent.getStringExtra("name"), intent.getStringExtra("message"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences must exist before Utility is built, because Utility receives them in its
        // constructor.
        sharedpreferences = getSharedPreferences("OCCPREFERENCES", Context.MODE_PRIVATE);
        utility = new Utility(this, sharedpreferences);
        // The layout must be set before the findViewById calls below, which would otherwise find
        // nothing.
        setContentView(R.layout.activity_visitor);

        //Load data from Bundle
        Intent intent = getIntent();
        id = intent.getStringExtra(getString(R.string.visitorIdString));
        time = intent.getStringExtra(getString(R.string.visitorTimeString));
        department = intent.getStringExtra(getString(R.string.visitorDepartmentString));

        language = intent.getStringExtra(getString(R.string.visitorLanguageString));
        city = intent.getStringExtra(getString(R.string.visitorCityString));
        state = intent.getStringExtra(getString(R.string.visitorStateString));
        country = intent.getStringExtra(getString(R.string.visitorCountryString));
        pagelanding = intent.getStringExtra(getString(R.string.visitorPagelandingString));
        page = intent.getStringExtra(getString(R.string.visitorPageString));
        // When idOnly is true the other extras may be missing, so the full record is fetched from
        // the server.
        Boolean idOnly = intent.getBooleanExtra(getString(R.string.visitorIdOnly), false);

        // getVisitor runs asynchronously, so updateVisitor below first shows whatever the extras
        // held. The task calls updateVisitor again once the reply is parsed.
        if(idOnly)
        {
            //Load visitor based on id
            new getVisitor(this, sharedpreferences).execute();
        }

        //Update Visitor
        updateVisitor();

        //Request list data
        new getListData(this, sharedpreferences).execute();

        //Set Broadcas Reviever
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("gcmUpdateActivityVisitor"));

        //Set check on header list
        CheckBox listCheckbox = (CheckBox) findViewById(R.id.headerHiddenCheckbox);
        listCheckbox.setChecked(true);

        //Add Bottons Listeners
        Button visitorGeoLocationHeaderButton = (Button) findViewById(R.id.visitorGeoLocationHeaderButton);
        visitorGeoLocationHeaderButton.setClickable(true);
        visitorGeoLocationHeaderButton.setOnClickListener(visitorMap);

        Button visitorCustomInviteHeaderButton = (Button) findViewById(R.id.visitorCustomInviteHeaderButton);
        visitorCustomInviteHeaderButton.setClickable(true);
        visitorCustomInviteHeaderButton.setOnClickListener(visitorCustomInvite);

        Button visitorInviteHeaderButton = (Button) findViewById(R.id.visitorInviteHeaderButton);
        visitorInviteHeaderButton.setClickable(true);
        visitorInviteHeaderButton.setOnClickListener(visitorInvite);

        //Set On Click to toggle the visitor menu
        ImageButton visitorHeaderButton = (ImageButton) findViewById(R.id.headerRightButtonImage);
        visitorHeaderButton.setOnClickListener(visitorMenu);

        //Set On click to change status
        View visitorImage = findViewById(R.id.headerLeftButtonImage);
        // The left header image and the left header button both open the same status list.
        visitorImage.setOnClickListener(statusChange);

        //Set On click to change status
        View visitorButton = findViewById(R.id.headerLeftButton);
        visitorButton.setOnClickListener(statusChange);

    }

    /**
     * Only non-null fields are written, so a second call after getVisitor overwrites the values it
     * received and keeps the rest. time and department are read in onCreate but not shown here.
     */
    public void updateVisitor()
    {
        //Update TextViews
        if(id != null)
        {
            TextView text = (TextView) findViewById(R.id.visitor_id_text);
            text.setText(id);
        }
        if(language != null)
        {
            TextView text = (TextView) findViewById(R.id.visitor_language_text);
            text.setText(language);
        }
        if(city != null)
        {
            TextView text = (TextView) findViewById(R.id.visitor_city_text);
            text.setText(city);
        }
        if(state != null)
        {
            TextView text = (TextView) findViewById(R.id.visitor_region_text);
            text.setText(state);
        }
        if(country != null)
        {
            TextView text = (TextView) findViewById(R.id.visitor_country_text);
            text.setText(country);
        }
        if(pagelanding != null)
        {
            TextView text = (TextView) findViewById(R.id.visitor_landing_page_text);
            text.setText(pagelanding);
        }
        if(page != null)
        {
            TextView text = (TextView) findViewById(R.id.visitor_page_text);
            text.setText(page);
        }
        if(browser != null)
        {
            TextView text = (TextView) findViewById(R.id.visitor_browser_text);
            text.setText(browser);
        }
    }

    /**
     * Inner, not static, so the task can assign the activity's visitor fields and call
     * updateVisitor. doInBackground runs off the UI thread and onPostExecute runs back on it.
     */
    public class getVisitor extends AsyncTask<String, Integer, String> {
        Context context;
        Activity activity;
        SharedPreferences sharedpreferences;
        getVisitor(Context con, SharedPreferences sp) {
            this.context = con;
            this.sharedpreferences = sp;
            this.activity = (Activity) con;
        }

        @Override
        protected String doInBackground(String... params) {
            String retreiver = new String();
            try
            {
                // getXMLs catches its own request errors, so only a failure while closing the
                // reader reaches this catch. In that case the empty string is returned.
                retreiver = this.getXMLs();
            } catch (Exception e) {
                Log.d(getString(R.string.occ_log), e.getMessage());
                e.printStackTrace();
            }
            return retreiver;
        }

        private String getXMLs() throws Exception {
            BufferedReader input = null;
            String content = new String();

            try {
                // Builds a GET query from api_url, the stored _id and _sid, action
                // info_visitor_json and the visitor id. For id "42" the query ends in
                // "&action=info_visitor_json&id=42". A missing preference is concatenated as the
                // text null.
                String url = getString(R.string.api_url)+"?_id="+sharedpreferences.getString(getString(R.string._id),null)+"&_sid="+sharedpreferences.getString(getString(R.string._sid), null)+"&action=info_visitor_json"+"&id="+ id;
                URL link = new URL(url);
                URLConnection connection = link.openConnection();
                connection.connect();
                input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuffer buffer = new StringBuffer();
                // Reads in 1024-char chunks until read returns -1, appending only the l chars
                // actually read. A 2500-char reply arrives as 1024, 1024 and 452.
                char[] buff = new char[1024];
                int l = 0;
                while ((l = input.read(buff)) != -1) {
                    buffer.append(buff, 0, l);
                }
                content = buffer.toString();
            } catch (Exception e) {
                Log.d(this.context.getString(R.string.occ_log), e.getMessage());
                e.printStackTrace();
            } finally {
                if (input != null) {
                    input.close();
                }
            }
            return content;
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            // The fields are parsed only when Utility does not report a session timeout for this
            // body.
            if(!utility.isSessionTimeout(result)) {

                try {
                    // An empty or non-JSON body throws JSONException, which is caught, so the
                    // fields stay as they were.
                    JSONObject jObj = new JSONObject(result);

                    //Update the visitor obj
                    language = jObj.getString("language");
                    // getString throws for a missing key. Fields assigned before that key keep
                    // their new values, the later ones keep their old values, and updateVisitor is
                    // skipped.
                    city = jObj.getString("city");
                    state = jObj.getString("state");
                    country = jObj.getString("country");
                    pagelanding = jObj.getString("landing");
                    page = jObj.getString("current");
                    browser = jObj.getString("browser");

                    //Update ui
                    updateVisitor();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores saved view data and the quantity labels each time the screen comes back to the
        // front.
        utility.restoreViewData(sharedpreferences, this);
        utility.setQtyLabels(this, sharedpreferences);
        // Paired with the unregister in onPause, so pushed updates reach this screen only while it
        // is in the foreground. onCreate registered it too, so that registration is dropped first.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("gcmUpdateActivityVisitor"));
        //check if app should be offline
        if(utility.isOffline()) {
            // The toast uses the application context taken from Utility's context.
            Context context = utility.context.getApplicationContext();
            CharSequence text =  utility.context.getString(R.string.offline_error);
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }
        // Paired with activityPaused in onPause.
        OccApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        OccApplication.activityPaused();
    }

    @Override
    protected void onStop() {
        super.onStop();
        utility.delayInacitve();
    }


    @Override
    protected void onDestroy() {
        // Utility's cleanup runs before the superclass teardown.
        utility.doDeytroy();
        super.onDestroy(); // Always call the superclass
    }

    private View.OnClickListener visitorInvite = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //Disable the buttton
            Button visitorInviteHeaderButton = (Button) findViewById(R.id.visitorInviteHeaderButton);
            // Disables the invite button before the task starts, so another tap cannot start a
            // second invite. Nothing in this class enables it again.
            visitorInviteHeaderButton.setClickable(false);
            // The invite is sent for the current visitor id; closing the menu below does not wait
            // for the task.
            new invite(utility.context, sharedpreferences, id).execute();
            utility.toggleListAnmiation(visitorHeadelList, false);
            visitorHeadelList = !visitorHeadelList;
        }
    };

    private View.OnClickListener visitorCustomInvite = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //Disable the button
            Button visitorInviteHeaderButton = (Button) findViewById(R.id.visitorInviteHeaderButton);
            // The custom invite also disables visitorInviteHeaderButton before leaving for the
            // chat screen.
            visitorInviteHeaderButton.setClickable(false);
            utility.toggleListAnmiation(visitorHeadelList, false);
            visitorHeadelList = !visitorHeadelList;

            Intent i = new Intent(VisitorActivity.this, ChatActivity.class);
            // Chat id "0" together with type "chat" and the visitor id, city and country is what
            // ChatActivity receives for this new chat.
            i.putExtra(getString(R.string.chatIdString), "0");
            i.putExtra(getString(R.string.chatIdVisitorString), id);
            i.putExtra(getString(R.string.chatCityString), city);
            i.putExtra(getString(R.string.chatCountryString), country);
            i.putExtra(getString(R.string.chatTypeString), "chat");
            startActivity(i);
        }
    };

    private View.OnClickListener visitorMap = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            utility.toggleListAnmiation(visitorHeadelList, false);
            visitorHeadelList = !visitorHeadelList;
            // For city "Paris" and country "France" this opens ".../maps/place/Paris,+France"; a
            // null field appears as null in the URL.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/place/" + city + ",+" + country));
            VisitorActivity.this.startActivity(browserIntent);
        }
    };

    private View.OnClickListener visitorMenu = new View.OnClickListener() {
        // Closes the status list first if it is open, keeping the header view's flag in step, then
        // toggles the visitor menu. With both flags false, only the menu opens and
        // visitorHeadelList becomes true.
        @Override
        public void onClick(View v) {
            //If status view open close
            if(headerListViewState) {
                utility.toggleListAnmiation(headerListViewState, true);
                headerListViewState = !headerListViewState;
                header myheader =(header) findViewById(R.id.header);
                myheader.headerListViewState = headerListViewState;
            }
            utility.toggleListAnmiation(visitorHeadelList, false);
            visitorHeadelList = visitorHeadelList ? false : true;
        }
    };

    private View.OnClickListener statusChange = new View.OnClickListener() {
        // Mirror of visitorMenu: closes the visitor menu if open, then toggles the status list and
        // copies the new state onto the header view.
        @Override
        public void onClick(View v) {

            //If menu open close
            if(visitorHeadelList)
            {
                utility.toggleListAnmiation(visitorHeadelList, false);
                visitorHeadelList = !visitorHeadelList;
            }

            utility.toggleListAnmiation(headerListViewState, true);
            headerListViewState = headerListViewState ? false : true;
            header myheader =(header) findViewById(R.id.header);
            myheader.headerListViewState = headerListViewState;
        }
    };

}
