/*
 * Shows the list of current visitors from the server API, refreshing it every five seconds while
 * the activity is in the foreground and again whenever a push update is broadcast locally.
 * onResume starts a Handler loop that runs a new getVisitors task and reposts itself, and onPause
 * removes that loop and unregisters the receiver, so the two always come in pairs. Each task
 * fetches XML using the session _id and _sid kept in shared preferences. On the main thread,
 * parseVisitors turns the XML into visitor objects and rebuilds the list adapter. Tapping a row
 * passes that visitor's fields to VisitorActivity and drops the row from the list.
 */
package com.synenor.synenor_occ_android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VisitorsActivity extends AppCompatActivity {
    //Various Visibile objects
    ListView mListView;
    ArrayAdapter ada;
    //Utility object. holds several methods that we use in various class in the app
    Utility utility;
    //Shared Preferences so we can store data localy on the app
    SharedPreferences sharedpreferences;
    /**
     * Replaced by a new list on every parse. The adapter is built on this same list object, so
     * removing a row through the adapter also removes it here, and the click listener's positions
     * stay in step with it.
     */
    List<visitor> visitors;
    boolean first = true;
    private Handler mHandler; //This handlre is used to refresh the data constanlty
    /**
     * Delay between polls in milliseconds: 5000 ms is five seconds.
     */
    private int mInterval =5000; //our interval for refreshing the data 5secends
    //this method will run every 5secends to check if new visitors where added
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            // A new task object is made on each tick because an AsyncTask instance can be executed
            // only once.
            new getVisitors().execute(); //Execute the AsynTask methods
            // Reposting itself keeps the loop going until stopRepeatingTask removes it. mHandler
            // must already exist, which onResume ensures before the first run.
            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Private preferences file holding the session _id and _sid that every request puts into
        // its URL.
        sharedpreferences = getSharedPreferences("OCCPREFERENCES", Context.MODE_PRIVATE);
        utility = new Utility(this, sharedpreferences);
        setContentView(R.layout.activity_visitors);

        // The loader stays up until parseVisitors finishes a parse, whose last step hides it.
        utility.loader(true); //show loader while getting data
    }

    @Override
    protected void onResume() {
        super.onResume();
        utility.restoreViewData(sharedpreferences, this);
        utility.setQtyLabels(this, sharedpreferences);
        // Registered here and unregistered in onPause, so push updates only trigger a fetch while
        // the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("gcmUpdateActivityVisitors")); //register push notification brodcasting

        if(utility.isOffline()) {
            Toast.makeText(utility.context.getApplicationContext(), utility.context.getString(R.string.offline_error), Toast.LENGTH_LONG).show();
        }

        if(first){
            first = false;
        }
        //start refreshing the data every 5secends
        if (mHandler == null) {
            // Created once and reused on later resumes, so onPause can remove its callbacks by the
            // same runnable.
            mHandler = new Handler();
        }
        // The first fetch starts immediately instead of waiting one interval.
        startRepeatingTask();
        OccApplication.activityResumed();
    }
    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver); //unregister push notification brodcasting
        OccApplication.activityPaused();
        // This removes only the pending repost. A task that has already started still finishes and
        // updates the list.
        stopRepeatingTask();
    }

    @Override
    protected void onStop() {
        super.onStop();
        utility.delayInacitve();
    }

    //This methods runs as the app closes.
    //It also calls the same onDestroy method of the parent class so any basic and important  logic in executed
    @Override
    protected void onDestroy() {
        utility.doDeytroy();
        super.onDestroy(); //call the onDestroy method from the parent class (important )
    }

    //get update and callback method for push notification
    static void gcmUpdateActivity(Context context, String type, String msg, String id, String name){
        // The action string must match the IntentFilter registered in onResume, or the receiver
        // never fires. LocalBroadcastManager delivers only inside this app's process.
        Intent intent = new Intent("gcmUpdateActivityVisitors");
        intent.putExtra("type",type);
        intent.putExtra("message", msg);
        intent.putExtra("id", id);
        intent.putExtra("name", name);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    //these two methods will run constanlty refresh the data
    void startRepeatingTask() {
        // Calls run directly on the caller's thread. That starts one fetch at once, and run itself
        // schedules the next one.
        mStatusChecker.run();
    }
    void stopRepeatingTask() {
        if(mHandler != null){
            mHandler.removeCallbacks(mStatusChecker);
        }
    }

    //receive update from the push notification handler
    //this receciver will update the activity when new data is pushed to the app
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fetches at once, without resetting the timed poll, so a push and a tick can both
            // fetch close together.
            new getVisitors().execute();
            utility.NotificationBroadcastReciver(intent.getStringExtra("id"), intent.getStringExtra("type"), intent.getStringExtra("name"), intent.getStringExtra("message"));
        }
    };

    //This is the main method we use to listen for data on our wrapper URL
    public class getVisitors extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(final String... params) {
            String retreiver = new String();
            try {
                retreiver = getXMLs();
            } catch (Exception e) {
                Log.d(getString(R.string.occ_log), e.getMessage());
                e.printStackTrace();
            }
            return retreiver;
        }

        private String getXMLs() throws Exception {
            String res = new String();
            BufferedReader input = null;
            try {
                // Builds a GET URL with action=list. A missing _id or _sid comes back as null from
                // the preferences, and the concatenation writes it as the text "null".
                String logoutUrl = getString(R.string.api_url) + "?_id=" + sharedpreferences.getString(getString(R.string._id), null) + "&_sid="+sharedpreferences.getString(getString(R.string._sid), null) + "&action=list";
                URL url = new URL(logoutUrl);
                URLConnection uc = url.openConnection();
                uc.connect();
                input = new BufferedReader(new InputStreamReader(uc.getInputStream()));
                StringBuffer buffer = new StringBuffer();
                char[] chars = new char[1024];
                int read;
                // Reads in 1024-char chunks until read returns -1 at end of stream. Only read
                // chars are appended, because the last chunk usually fills only part of the array.
                while ((read = input.read(chars)) != -1) {
                    buffer.append(chars, 0, read);
                }
                res = buffer.toString();
            } catch (Exception e) {
                Log.d(getString(R.string.occ_log), e.getMessage());
                e.printStackTrace();
            } finally {
                // Closing in finally releases the stream even when reading fails. Errors from
                // close itself pass up to doInBackground.
                if (input != null) {
                    input.close();
                }
            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread, so parseVisitors may touch views. No parse happens when
            // Utility reports a session timeout, and a parse error is only printed, leaving the
            // previous list on screen.
            if(!utility.isSessionTimeout(result)) {
                try {
                    parseVisitors(result);
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void parseVisitors(final String xmlString) throws XmlPullParserException, IOException{
        // The whole reply goes to Utility first for the quantity labels, then is parsed again here
        // for the visitor items.
        utility.parseQtyList(xmlString,this, sharedpreferences);
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput( new StringReader( xmlString ) );
        int eventType = xpp.getEventType();
        boolean flag = true;

        visitors = new ArrayList<visitor>();
        // The last list or operator start tag seen decides whether item tags count. For example,
        // <list><item type="visitor" id="7"/></list><operator><item type="visitor"
        // id="8"/></operator> yields only visitor 7.
        boolean doVisitors = true;
        while (eventType != XmlPullParser.END_DOCUMENT && flag) {
            String tagname = xpp.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (tagname.equals("list")) {
                        doVisitors = true;
                    } else if (tagname.equals("operator")) {
                        doVisitors = false;
                    } else if (tagname.equals("item") && doVisitors) {
                        // Only items whose type attribute is visitor become rows. Other item types
                        // inside a list are skipped.
                        if(xpp.getAttributeValue(null, "type").equals("visitor")) {

                            visitors.add(new visitor(
                                    xpp.getAttributeValue("", "id"),
                                    xpp.getAttributeValue("", "time"),
                                    xpp.getAttributeValue("", "department"),
                                    xpp.getAttributeValue("", "language"),
                                    xpp.getAttributeValue("", "city"),
                                    xpp.getAttributeValue("", "state"),
                                    xpp.getAttributeValue("", "country"),
                                    xpp.getAttributeValue("", "pageLanding"),
                                    xpp.getAttributeValue("", "page"),
                                    xpp.getAttributeValue("", "countryCode") == null ? null : xpp.getAttributeValue("", "countryCode").toLowerCase()
                            ));
                        }
                    }
                    break;
                default:
                    break;
            }
            eventType = xpp.next();
        }
        mListView = (ListView) findViewById(R.id.activity_visitors_listview);
        // The adapter and listener are rebuilt on every parse, so the view shows just the latest
        // reply. A row removed by a tap comes back if the server still lists that visitor.
        ada = new MyArrayAdapter(this, 0, visitors);
        mListView.setAdapter(ada);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                Intent visitorIntent = new Intent(VisitorsActivity.this, VisitorActivity.class);
                visitorIntent.putExtra(getString(R.string.visitorIdString), visitors.get(position).id);
                visitorIntent.putExtra(getString(R.string.visitorTimeString), visitors.get(position).time);
                visitorIntent.putExtra(getString(R.string.visitorDepartmentString), visitors.get(position).department);
                visitorIntent.putExtra(getString(R.string.visitorLanguageString), visitors.get(position).language);
                visitorIntent.putExtra(getString(R.string.visitorCityString), visitors.get(position).city);
                visitorIntent.putExtra(getString(R.string.visitorStateString), visitors.get(position).state);
                visitorIntent.putExtra(getString(R.string.visitorCountryString), visitors.get(position).country);
                visitorIntent.putExtra(getString(R.string.visitorPagelandingString), visitors.get(position).pagelanding);
                visitorIntent.putExtra(getString(R.string.visitorPageString), visitors.get(position).page);
                // Removal comes only after every field has been read by position, since removing
                // shifts the later items down.
                ada.remove(visitors.get(position)); //remove the visitor item from the list
                ada.notifyDataSetChanged(); //update the list when the visitor is picked up
                startActivity(visitorIntent);
            }
        });
        // Hides the loader shown in onCreate, once the first parse has filled the list.
        utility.loader(false);
    }

    /**
     * Holds the string attributes of one visitor item. Any field is null when its attribute was
     * absent from the XML.
     */
    public class visitor{
        public String id;

        public String department;
        public String language;
        public String city;
        public String state;
        public String country;
        public String pagelanding;
        public String page;
        public String time;
        public String countryCode;

        public visitor(String id, String time, String department, String language, String city, String state, String country, String pagelanding, String page, String countryCode){
            this.id=id;
            this.department = department;
            this.language = language;
            this.city = city;
            this.state = state;
            this.country = country;
            this.pagelanding = pagelanding;
            this.page = page;
            this.time = time;
            this.countryCode = countryCode;
        }
    }

    //Custom adapter that builds the rows of the visitors list view
    class MyArrayAdapter extends ArrayAdapter{
        Context con;
        List<visitor> obj;
        public MyArrayAdapter(Context context, int resource, List<visitor> objects) {
            // A resource of 0 is passed because getView inflates visitors_list_item itself and
            // never uses the superclass's default row view.
            super(context, resource, objects);
            con = context;
            obj = objects;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //Get the itwem for the current row from the list that was passed in
            View vv = inflater.inflate(R.layout.visitors_list_item, null);
            TextView tv = (TextView) vv.findViewById(R.id.textViewItem);
            TextView tv1 = (TextView) vv.findViewById(R.id.smallTextViewItem);
            TextView tv2 = (TextView) vv.findViewById(R.id.rightTextViewItem);
           visitor visitor1 = obj.get(position);
            tv.setText("Visitor " + visitor1.id);
            tv1.setText(visitor1.department);

            // With no time, the right-hand text keeps whatever the layout defines.
            if(visitor1.time != null){
                String rtn = visitor1.time;
                tv2.setText(rtn);
            }
            if(visitor1.country != null && !visitor1.country.equals("")){
                // Turns the country name into a drawable name by lowercasing it and replacing
                // whitespace runs with underscores, so "United States" becomes "united_states".
                String cntry = visitor1.country.toLowerCase().replaceAll("\\s+","_");
                Log.d("OCC", cntry);
                int drawableResourceId = con.getResources().getIdentifier(cntry, "drawable", con.getPackageName());
                // getIdentifier returns 0 when no drawable has that name, and the image then keeps
                // the layout's default.
                if(drawableResourceId != 0){
                    ImageView buttonItem = (ImageView) vv.findViewById(R.id.buttonItem);
                    buttonItem.setImageResource(drawableResourceId);
                }
            }
            return vv;
        }
    }
}
