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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

/**
 * Lists open chats and chat requests. It polls the API every mInterval ms while resumed and also
 * refreshes when a local broadcast arrives.
 */
public class ChatsActivity extends AppCompatActivity {


    //the chats that are returned from the API
    List<chat> chats;
    //configuration to allow for the listview
    ArrayAdapter ada;
    //the listview that shows the chats
    ListView mListView;

    //Sharedpreferences instance for storeing the user information
    SharedPreferences sharedpreferences;

    //instance of Utility class for doing actives based on Sessions and if OFFLINE
    Utility utility;

    //the handler Instance for access to the Timer
    private Handler mHandler;
    //the ms that refresh happens. 1000 = 1 second.
    private int mInterval = 5000;


    //Timer like object that runs the getChats process every mInterval ms
    Runnable mStatusChecker = new Runnable() {
        // Each run starts a request and then reposts itself, so polling continues until
        // stopRepeatingTask removes the callback. Requests are not awaited, so with a slow server
        // several can be in flight at once.
        @Override
        public void run() {
            //Call the Async process >> getXMLs()
            new getChats().execute();
            //Set the Handler(Timer)
            mHandler.postDelayed(mStatusChecker, mInterval);


        }
    };

    //Recives the broadcast sent by gcmUpdateActivity when the Notification pops in
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // This only receives while registered, that is between onResume and onPause.
        @Override
        public void onReceive(Context context, Intent intent) {

            //Variables from the Bundle passed in.
            String id = intent.getStringExtra("id");
            String type = intent.getStringExtra("type");
            String name = intent.getStringExtra("name");
            String message = intent.getStringExtra("message");

            //Logic flow depending on the Notification Type that came in
            utility.NotificationBroadcastReciver(id, type, name, message);

            //Check for updates to the List
            new getListData(utility.context, sharedpreferences).execute();

        }
    };


    //sends the broadcast that the receiver above picks up
    static void gcmUpdateActivity(Context context, String type, String msg, String id, String name) {

        //Create the Intent
        Intent intent = new Intent("gcmUpdateActivityChats");
        //Add needed information
        intent.putExtra("type", type);
        intent.putExtra("message", msg);
        intent.putExtra("id", id);
        intent.putExtra("name", name);
        // then SEND IT(This is the call to the BroadcastReceiver above)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //we will use this to get stored settings
        sharedpreferences = getSharedPreferences("OCCPREFERENCES", Context.MODE_PRIVATE);

        //instance of Utility class for doing actives based on Sessions and if OFFLINE
        utility = new Utility(this, sharedpreferences);

        //Show the needed layout/paged
        setContentView(R.layout.activity_chats);
    }

    // Fired at the END of onCreate or when Activity Returns to the front/top
    @Override
    protected void onResume() {
        super.onResume();

        utility.restoreViewData(sharedpreferences, this);

        //this sets the labels with the number of items in each category
        utility.setQtyLabels(this, sharedpreferences);

        // Registered here and unregistered in onPause, so broadcasts are handled only while this
        // screen is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("gcmUpdateActivityChats"));

        //if offline then tell them in popup
        if (utility.isOffline()) {
            Toast.makeText(utility.context.getApplicationContext(), utility.context.getString(R.string.offline_error), Toast.LENGTH_LONG).show();
        }


        //let the app know that this is the current resumed activity
        OccApplication.activityResumed();

        //This section makes sure that on resume the repeat Timer is restarted
        if (mHandler == null) {
            mHandler = new Handler();
        }
        //show loading widget
        utility.loader(true);
        //start the time based refresh call(Timer). based on top from ms(mInterval)
        startRepeatingTask();

    }

    // Fired when Activity is NO LONGER on the screen in front of user and another activity is the top of the current task.
    @Override
    protected void onPause() {
        super.onPause();
        //Since no longer visable we stop listing for broadcasts
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        //let the app know that this activity is no longer resumed
        OccApplication.activityPaused();

        //Removes the Timer so that the Process stops
        stopRepeatingTask();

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

    //Runs the Repeater in the Thread using Handler method
    void startRepeatingTask() {
        // Calling run() directly sends the first request at once, and later requests follow every
        // mInterval ms.
        mStatusChecker.run();
    }

    //stops the Repeater
    void stopRepeatingTask() {
        if (mHandler != null) {
            // This removes only the pending repost. A getChats task that is already running still
            // reaches onPostExecute and parseOperators.
            mHandler.removeCallbacks(mStatusChecker);
        }
    }

    //Callback from onPostExcute from the getChats() Async call
    public void parseOperators(String xmlString) throws XmlPullParserException, IOException {

        //calls the Utility class parseQtyList function to parse and process the Qty stats
        utility.parseQtyList(xmlString, this, sharedpreferences);


        //code for parsing and processing the XML that came from the API
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(xmlString));
        //end of XML parser

        boolean run = true;
        int eventType = parser.getEventType();

        //array for all elements that will be returned.
        chats = new ArrayList<chat>();

        //set while inside operator elements so their items are skipped
        boolean doOperators = false;

        //loop warper for parser GO!!!
        while (eventType != XmlPullParser.END_DOCUMENT && run) {
            //next Tags
            String tagname = parser.getName();

            //check the type of element, start tag, end tag, etc. in the xml doc
            switch (eventType) {
                //this fires when a new element start found
                case XmlPullParser.START_TAG:
                    if (tagname.equals("list")) {
                        //items that follow are chat items
                        doOperators = false;
                    } else if (tagname.equals("operator")) {
                        //items that follow belong to operators
                        doOperators = true;
                    } else if (tagname.equals("item") && !doOperators) {
                        //WE ARE GOING ONLY GET THE CHATS NEEDED------------------
                        if (parser.getAttributeValue(null, "type").equals("chat") || parser.getAttributeValue(null, "type").equals("request")) {
                            //for each one found add to the chat class
                            chats.add(new chat(
                                    parser.getAttributeValue(null, "id"),
                                    parser.getAttributeValue(null, "idVisitor"),
                                    parser.getAttributeValue(null, "name"),
                                    parser.getAttributeValue(null, "topicReferred"),
                                    parser.getAttributeValue(null, "time"),
                                    parser.getAttributeValue(null, "city"),
                                    parser.getAttributeValue(null, "country"),
                                    parser.getAttributeValue(null, "type")
                            ));
                        }

                    }

                    break;
            }
            //Next element
            eventType = parser.next();

        }


        //set the reference to its ID in the listview
        mListView = (ListView) findViewById(R.id.activity_operators_listview);


        //set the Adapter, based on chatsArrayAdapter method below
        ada = new ChatsArrayAdapter(this, 0, chats);

        //set the Adapter too the list
        mListView.setAdapter(ada);

        //Click even to the list items
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //jump to the Chat View page...
                Intent it = new Intent(ChatsActivity.this, ChatActivity.class);
                //add the current conversation ID data, and other information needed to get the conversation
                //and enable Chat interface to function
                it.putExtra(ChatsActivity.this.getString(R.string.chatIdString), chats.get(position).id.toString());
                it.putExtra(ChatsActivity.this.getString(R.string.chatIdVisitorString), chats.get(position).idVisitor.toString());

                it.putExtra(ChatsActivity.this.getString(R.string.chatCityString), chats.get(position).city);
                it.putExtra(ChatsActivity.this.getString(R.string.chatCountryString), chats.get(position).country);
                it.putExtra(ChatsActivity.this.getString(R.string.chatTypeString), chats.get(position).type);
                //launches the Chat activity with the extras
                startActivity(it);
            }
        });

        //hide the loader widget
        utility.loader(false);
    }

    //CHATS Class Adapter for the ListView, getView edits the view for each entry
    class ChatsArrayAdapter extends ArrayAdapter {

        Context con;
        List<chat> obj;

        public ChatsArrayAdapter(Context context, int resource, List<chat> objects) {
            super(context, resource, objects);
            con = context;
            obj = objects;
        }

        //The function that is called for each entry, edits the layout view to show entries data
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //Inflate the layout,  This is the layout set in the layout folders/pages. Each entry will use this
            LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View vv = inflater.inflate(R.layout.chats_list_item, null);
            //Get the ID's
            TextView tv = (TextView) vv.findViewById(R.id.textViewItem);
            TextView tv1 = (TextView) vv.findViewById(R.id.smallTextViewItem);
            TextView tv2 = (TextView) vv.findViewById(R.id.rightTextViewItem);

            //Get the chat data
            chat chat1 = obj.get(position);

            //Update the theses ID's based on the list item data
            tv.setText(chat1.name);
            tv1.setText(chat1.message);
            tv2.setText(chat1.time);

            return vv;

        }
    }

    //data for each chat from the Chat List
    public class chat {
        /**
         * message holds the topicReferred attribute, not the chat text.
         */
        public String id, name, message, idVisitor, time;
        public String city, country;

        //chat Type, chat, or request
        public String type;


        public chat(String id, String idVisitor, String name, String message, String time, String city, String country, String type) {
            this.id = id;
            this.name = name;
            this.message = message;
            this.idVisitor = idVisitor;
            this.time = time;

            this.city = city;
            this.country = country;

            this.type = type;

        }


    }


    //This handles connecting to the API server and getting the list of chats from it
    //it does NOT parse the result, it just gets it, then calls parseOperators
    public class getChats extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            // On failure an empty string is returned and still passed on to onPostExecute.
            String retreiver = new String();

            try {
                retreiver = getXMLs();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return retreiver;
        }

        //code for connecting to the API server
        private String getXMLs() throws Exception {

            //create the instance
            BufferedReader reader = null;
            //create the empty string to recive the data
            String res = new String();

            try {

                // this is the url we connect to get data
                String logoutUrl = ChatsActivity.this.getString(R.string.api_url) + "?_id=" + sharedpreferences.getString(ChatsActivity.this.getString(R.string._id), null) + "&_sid=" + sharedpreferences.getString(ChatsActivity.this.getString(R.string._sid), null) + "&action=list";

                //create the url
                URL url = new URL(logoutUrl);
                //open the conection
                URLConnection uc = url.openConnection();
                //connect
                uc.connect();
                // Get the response
                reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));
                //the temp variable
                int read;
                // The response is read in chunks of up to 1024 chars until read returns -1.
                final char[] buffer = new char[1024];

                //build it here until its done
                StringBuffer buff = new StringBuffer();
                //use the reader to read in the file
                while ((read = reader.read(buffer)) != -1) {
                    //take in the data
                    buff.append(buffer, 0, read);
                }
                //set to the OUT variable
                res = buff.toString();
            } catch (Exception e) {
                //if error spit out error message
                e.printStackTrace();
            } finally {
                //close the reader if it was opened
                if (reader != null) {
                    // close() can throw IOException. It leaves getXMLs and is caught in
                    // doInBackground.
                    reader.close();
                }
            }
            //reurn the data
            return res;
        }

        //parse the XML now that getChats has returned
        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            //before we parse we check if are session has ended in the API
            if (!utility.isSessionTimeout(result)) {
                try {
                    parseOperators(result);
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }


    }


}
