/*
 * Keeps a list of the other operators and their statuses current by fetching an XML list from the
 * API every five seconds while the activity is resumed, and again whenever a local broadcast
 * arrives. getOperators downloads the text on a worker thread and hands it, on the UI thread, to
 * parseOperators, which builds operator objects and skips the signed-in operator's own id. The
 * first non-empty result creates an OperatorsArrayAdapter for the ListView. Later results change
 * status icons and texts in place and append newcomers. onResume starts the polling loop and
 * registers the receiver, and onPause undoes both.
 */
package com.synenor.synenor_occ_android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OperatorsActivity extends AppCompatActivity {

    SharedPreferences sharedpreferences;
    /**
     * Null until the first parse; after the first non-empty result it is the same list the adapter
     * shows.
     */
    ArrayList<operator> operators = null;
    /**
     * Id of the signed-in operator, read from preferences in onCreate; items carrying this id are
     * left out of the list.
     */
    String operatorId = "";
    Utility utility;
    private Handler mHandler;
    /**
     * Delay in milliseconds before mStatusChecker runs again.
     */
    private int mInterval = 5000; // 5 seconds
    /**
     * Starts a fetch and then queues itself on mHandler again, so fetches repeat every mInterval
     * until stopRepeatingTask removes the pending run; each fetch uses a new task object because
     * an AsyncTask can execute only once.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            getOperators go = new getOperators();
            go.execute();
            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    };

    ListView mListView;
    ArrayAdapter ada;

    /**
     * Sends the four values as extras on a local broadcast with the action mMessageReceiver
     * listens for; it reaches this activity only between onResume and onPause, while the receiver
     * is registered.
     */
    static void gcmUpdateActivity(Context context, String incomingType, String incomingMsg, String incomingId, String incomingName)
    {
        Intent intent = new Intent("gcmUpdateActivityOperators");
        intent.putExtra("type", incomingType);
        intent.putExtra("message", incomingMsg);
        intent.putExtra("id", incomingId);
        intent.putExtra("name", incomingName);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * Handles that broadcast by starting one fetch on top of the timed ones and passing the extras
     * on to utility.NotificationBroadcastReciver.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            utility.loader(true);
            new getOperators().execute();
            utility.NotificationBroadcastReciver(intent.getStringExtra("id"), intent.getStringExtra("type"), intent.getStringExtra("name"), intent.getStringExtra("message"));
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedpreferences = getSharedPreferences("OCCPREFERENCES", Context.MODE_PRIVATE);
        utility = new Utility(this, sharedpreferences);
        // Null when the key is absent, in which case no item id equals it and no item is skipped.
        operatorId = sharedpreferences.getString(getString(R.string._id), null);

        setContentView(R.layout.activity_operators);

        // The matching utility.loader(false) call is at the end of parseOperators, after the list
        // has been built or updated.
        utility.loader(true);
    }


    /**
     * Runs the checker directly rather than posting it, so the first fetch starts right away;
     * mHandler must already exist, which onResume ensures before calling this.
     */
    void startRepeatingTask() {
        mStatusChecker.run();
    }

    /**
     * Removes only the pending run; a fetch already executing still finishes and its result is
     * still parsed.
     */
    void stopRepeatingTask() {
        if(mHandler != null) {
            mHandler.removeCallbacks(mStatusChecker);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        utility.restoreViewData(sharedpreferences, this);
        utility.setQtyLabels(this, sharedpreferences);

        // Registered here and unregistered in onPause, so broadcasts are handled only while the
        // activity is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("gcmUpdateActivityOperators"));

        // MAKE TOAST
        if (utility.isOffline()) {
            Toast.makeText(utility.context.getApplicationContext(), utility.context.getString(R.string.offline_error), Toast.LENGTH_LONG).show();
        }

        // CREATE LOOP
        if (mHandler == null) {
            mHandler = new Handler();
        }
        startRepeatingTask();
        OccApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // Stops the loop so no fetch is scheduled while paused; onResume restarts it with an
        // immediate fetch.
        stopRepeatingTask();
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







    /**
     * One row of the list, built from an item element's attributes; non-static because it reads a
     * string resource from the activity.
     */
    public class operator {

        public String name;
        public String id;
        public String status;
        public String avatar = null;

        public operator(String id, String name, String satatus, String ava) {
            this.id = id;
            this.name = name;
            this.status = satatus;
            // A relative avatar path is made absolute by prefixing app_home_url; with no avatar
            // attribute the field stays null and the row loads no picture.
            if(ava != null) {
                this.avatar = getString(R.string.app_home_url) + ava;
            }
        }
    }






    class OperatorsArrayAdapter extends ArrayAdapter {

        Context con;
        List<operator> obj;

        public OperatorsArrayAdapter(Context context, int resource, List<operator> objects) {
            super(context, resource, objects);
            con = context;
            obj = objects;
        }

        /**
         * Inflates a new row on every call instead of reusing convertView, fills the name and
         * status text, and picks the status icon.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            final LayoutInflater li = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = li.inflate(R.layout.operators_list_item, null);
            final TextView textView = (TextView) view.findViewById(R.id.textViewItem);
            final TextView smallTextView = (TextView) view.findViewById(R.id.smallTextViewItem);
            final ImageView iv = (ImageView) view.findViewById(R.id.buttonItemStatus);

            final operator model = obj.get(position);

            final String status = model.status;
            textView.setText(model.name);
            smallTextView.setText(status);
            // Only online, away and hidden have icons; any other status leaves the image the
            // layout declares.
            if(status.equals("online")) {
                iv.setImageResource(R.drawable.online);
            }
            else if(status.equals("away")){
                iv.setImageResource(R.drawable.idle);
            }
            else if(status.equals("hidden")){
                iv.setImageResource(R.drawable.hidden);
            }

            if(model.avatar != null) {
                // Spaces are percent-encoded, so "img/a b.png" becomes "img/a%20b.png"; other
                // characters pass unchanged.
                final String url_val = model.avatar.replaceAll(" ", "%20");
                final ImageView btn = (ImageView) view.findViewById(R.id.buttonItem);

                // avatar is loaded on a worker thread and set when it arrives
                new AsyncTask<String, Integer, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(String... params) {
                        HttpURLConnection c = null;

                        try {
                            URL url = new URL(url_val);

                            c = (HttpURLConnection) url.openConnection();
                            c.setDoInput(true);
                            c.connect();

                            InputStream is = c.getInputStream();
                            // The decoded bitmap is null if the stream is not an image, and
                            // onPostExecute then keeps the default picture.
                            return BitmapFactory.decodeStream(is);
                        }
                        catch (IOException e) {
                            return null;
                        }
                        finally {
                            if (c != null)
                                c.disconnect();
                        }
                    }

                    @Override
                    protected void onPostExecute(Bitmap bmImg) {
                        if (bmImg != null)
                            btn.setImageBitmap(bmImg);
                    }
                }.execute();
            }

            return view;
        }
    }






    /**
     * Fetches the raw operator list off the UI thread and parses it in onPostExecute on the UI
     * thread, where parseOperators may touch views.
     */
    public class getOperators extends AsyncTask<String, Integer, String> {


        @Override
        protected String doInBackground(String... params) {
            // Stays empty if the download throws, and the empty string then goes on to
            // isSessionTimeout and the parser.
            String retreiver = new String();
            try {
                retreiver = getXMLs();
            }
            catch (Exception e) {
                Log.d(getString(R.string.occ_log), e.getMessage());
                e.printStackTrace();
            }
            return retreiver;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Parsing is skipped when utility.isSessionTimeout accepts the response; parse
            // exceptions are only printed.
            if(! utility.isSessionTimeout(result)) {

                try {
                    parseOperators(result);
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        private String getXMLs() throws Exception {
            String res = new String();
            BufferedReader reader = null;

            try {
                // The query carries the stored _id and _sid values and action=list; both are read
                // again on each call, so a changed session id is used from the next fetch on.
                String url = getString(R.string.api_url) + "?_id=" + sharedpreferences.getString(getString(R.string._id), null) + "&_sid=" + sharedpreferences.getString(getString(R.string._sid), null) + "&action=list";
                URL logoutUrl = new URL(url);
                URLConnection uc = logoutUrl.openConnection();
                uc.connect();

                reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));
                StringBuffer buf = new StringBuffer();
                int read;
                char[] chars = new char[1024];
                while ((read = reader.read(chars)) != -1) buf.append(chars, 0, read);

                res = buf.toString();
            }
            catch (Exception e) {
                Log.d(getString(R.string.occ_log), e.getMessage());
                e.printStackTrace();
            } finally {
                if (reader != null) reader.close();
            }

            return res;
        }

    }







    /**
     * Reads every qualifying item element into a fresh operators list, then merges that list with
     * what the list view already shows.
     */
    public void parseOperators(String xmlString) throws XmlPullParserException, IOException {

        // The quantity labels are refreshed from the same response before the operator list is
        // read.
        utility.parseQtyList(xmlString, this, sharedpreferences);

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();

        parser.setInput(new StringReader(xmlString));


        int eventType = parser.getEventType();
        boolean done = false;
        boolean oped = false;

        // oo keeps the previous result and operators gets a fresh list. Once the adapter is built,
        // oo is the list it shows: the update below writes the new statuses and rows into it and
        // keeps it as operators.
        ArrayList<operator> oo = operators;
        if(oo == null) {
            oo = new ArrayList<operator>();
        }
        operators = new ArrayList<operator>();

        // done is never set, so the loop runs to the end of the document.
        while (eventType != XmlPullParser.END_DOCUMENT && !done){
            String name = null;

            name = parser.getName();

            switch (eventType){
                case XmlPullParser.START_TAG:
                    // A list tag clears oped and an operator tag sets it, so an item counts only
                    // when an operator tag came after the last list tag.
                    if(name.equals("list")) {
                        oped = false;
                    }
                    else if(name.equals("operator")) {
                        oped = true;
                    }
                    else if(name.equals("item") && oped) {
                        // Drops the signed-in operator's own entry.
                        if(! (parser.getAttributeValue(null,"id")).equals(operatorId)) {
                            operators.add(new operator(parser.getAttributeValue(null, "id"), parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "status"), parser.getAttributeValue(null, "avatar")));
                        }
                    }
                    break;
            }
            eventType = parser.next();
        }





        // init list
        mListView = (ListView) findViewById(R.id.activity_operators_listview);

        // With an empty previous list the else branch builds a new adapter; otherwise each new
        // operator is matched to an old one by id with a linear search.
        if(oo.size() > 0) {
            // UPDATE
            for (int i = 0; i < operators.size(); i++) {
                boolean has = false;
                int j = 0;
                for (; j < oo.size(); j++) {
                    if (operators.get(i).id.equals(oo.get(j).id)) {
                        has = true;
                        // UPDATE
                        if(! oo.get(j).status.equals(operators.get(i).status)) {
                            // UPDATE VIEW
                            // Rows off the screen have no view; their adapter shows the status written below.
                            View v = mListView.getChildAt(j - mListView.getFirstVisiblePosition());
                            if (v != null) {
                                final ImageView iv = (ImageView) v.findViewById(R.id.buttonItemStatus);
                                String status = operators.get(i).status;
                                if (status.equals("online")) {
                                    iv.setImageResource(R.drawable.online);
                                }
                                else if (status.equals("away")) {
                                    iv.setImageResource(R.drawable.idle);
                                }
                                else if (status.equals("hidden")) {
                                    iv.setImageResource(R.drawable.hidden);
                                }

                                TextView smallText = (TextView) v.findViewById(R.id.smallTextViewItem);
                                smallText.setText(operators.get(i).status);
                            }
                            // The stored status changes whether or not a row view was found, so a
                            // later getView for that position shows the new value.
                            oo.get(j).status = operators.get(i).status;
                        }

                        break;
                    }
                }

                // ADD
                if (!has) {
                    // Appends to the list the adapter was built on, which is oo, and the adapter
                    // refreshes the ListView; entries of oo whose id is missing from the new
                    // result are kept.
                    ada.add(operators.get(i));
                }
            }
            operators = oo;
        }
        else {
            // The adapter holds this list, so the next parse, which takes it as oo, changes what
            // is shown.
            ada = new OperatorsArrayAdapter(this, 0, operators);
            mListView.setAdapter(ada);
        }

        // Not reached if parsing throws, because the exception leaves the method before this call.
        utility.loader(false);
    }
}
