/*
 * Loads a list of offline messages or missed requests as JSON and lets the user select, mark read,
 * process or delete them, each as its own background HTTP GET. The outer task fetches the list in
 * doInBackground, parses it in onPostExecute into the shared requests list and rebuilds the
 * ListView adapter through updateList. Row checkboxes and the select-all control change the
 * checked flag on those same objects, and the footer menu is shown or hidden to match. The action
 * tasks build their URL from the checked ids and, once a reply arrives, change the local rows,
 * hide the menu, redraw and start a getListData task.
 */
package com.synenor.synenor_occ_android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor must run on the UI thread with an Activity whose current layout holds the list,
 * the footer buttons and the menu views. The task then fetches through execute(); its params are
 * ignored.
 */
public class requests extends AsyncTask<String, Integer, String>{
    Context context;
    SharedPreferences sharedpreferences;
    Utility utility;
    /**
     * Shared by the adapter, the click listeners and every action task, so they all work on the
     * same request objects. onPostExecute replaces this list outright instead of clearing it.
     */
    protected ArrayList<request> requests = new ArrayList<request>();
    /**
     * Picks the server action for the fetch and for every action task: missed_requests_json when
     * true, offline_messages_json when false.
     */
    boolean doMissed;
    /**
     * Tracks whether the footer menu is shown. toggleFooterMenuVisibility reads it so that asking
     * for the state the menu is already in does nothing.
     */
    protected boolean requestsMenuVisible = false;
    Activity activity;
    protected ListView mListView;
    ArrayAdapter ada;

    /**
     * Flipped only by the select-all control, not by single checkbox taps, so it can disagree with
     * the real checked flags.
     */
    boolean allSelected = false;


    requests(Context con, SharedPreferences sharedPref, boolean missed){
        context = con;
        // The cast throws ClassCastException if the context is not an Activity, and the views
        // found next must be in the current layout or setOnClickListener throws
        // NullPointerException.
        activity = (Activity) con;
        sharedpreferences = sharedPref;
        utility = new Utility(context, sharedpreferences);
        doMissed = missed;
        
        mListView = (ListView) activity.findViewById(R.id.activity_requests_listview);

        TextView txt = (TextView) activity.findViewById(R.id.selectAll);
        txt.setOnClickListener(selectAll);

        TextView txt1 = (TextView) activity.findViewById(R.id.deleteRequests);
        txt1.setOnClickListener(deleteRequest);

        TextView txt2 = (TextView) activity.findViewById(R.id.markReadRequests);
        txt2.setOnClickListener(markRequestsRead);

        TextView txt3 = (TextView) activity.findViewById(R.id.professRequests);
        txt3.setOnClickListener(processRequests);
    }

    @Override
    protected String doInBackground(String... params) {
        // Stays empty if any step below throws, so onPostExecute then receives an empty string.
        String res = new String();
        try {

            // Example with action missed: api_url?_id=ID&_sid=SID&action=missed_requests_json. The
            // id and session come from shared preferences under the keys named by the _id and _sid
            // string resources.
            StringBuilder logoutUrl = new StringBuilder();
            logoutUrl.append(context.getString(R.string.api_url))
                .append("?_id=")
                .append(sharedpreferences.getString(context.getString(R.string._id), null))
                .append("&_sid=")
                .append(sharedpreferences.getString(context.getString(R.string._sid), null));
            
            if(doMissed){
                logoutUrl.append("&action=missed_requests_json");
            }else{
                logoutUrl.append("&action=offline_messages_json");
            }

            URL url = new URL(logoutUrl.toString());
            URLConnection uc = url.openConnection();
            uc.connect();
            BufferedReader reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));
            StringBuffer buffer = new StringBuffer();

            int read;
            char[] chars = new char[1024];

            // Reads the body in 1024-character chunks until end of stream, appending only the
            // chars actually read each time.
            while ((read = reader.read(chars)) != -1) {
                buffer.append(chars, 0, read);
            }

            res = buffer.toString();
            reader.close();
        }catch(Exception ex){
            Log.d(context.getString(R.string.occ_log), ex.getMessage());
            ex.printStackTrace();
        }
        return res;
    }

    @Override
    protected void onPostExecute(String s){
        super.onPostExecute(s);
        // When isSessionTimeout reports true, neither the list nor the loader is touched here.
        if(!utility.isSessionTimeout(s)){
            // A new list is made before parsing, so if parsing fails partway the adapter shows
            // only the rows parsed before the failure.
            requests = new ArrayList<request>();
            try{
                JSONObject req = new JSONObject(s);
                // The loop trusts this count rather than items.length(); if count is larger,
                // getJSONObject throws JSONException, which the catch logs, and the rows already
                // added are kept.
                int count = Integer.parseInt(req.getString("count"));
                Log.d(context.getString(R.string.occ_log), String.valueOf(count));
                JSONArray items = req.getJSONArray("items");
                for(int i = 0; i < count; i++){
                    JSONObject tmp = items.getJSONObject(i);
                    request r = new request();
                    r.id = tmp.getString("id");
                    r.department = tmp.getString("department");
                    r.date = tmp.getString("date");
                    r.topic = tmp.getString("topic");
                    r.processed = tmp.getString("processed");
                    r.isNew = tmp.getString("new");
                    // Visitor details sit in a nested info object; a missing key in it throws and
                    // ends parsing at this item.
                    JSONObject tp = tmp.getJSONObject("info");
                    r.name = tp.getString("name");
                    r.email = tp.getString("email");
                    r.language = tp.getString("language");
                    r.city = tp.getString("city");
                    r.state = tp.getString("state");
                    r.country = tp.getString("country");
                    r.referer = tp.getString("referer");
                    r.browser = tp.getString("browser");

                    requests.add(r);
                }
            }catch(JSONException e){
                Log.d(context.getString(R.string.occ_log), e.getMessage());
                e.printStackTrace();
            }

            // Runs after the catch, so the list is redrawn and the loader turned off even when
            // parsing failed.
            this.updateList();
            utility.loader(false);
        }
    }
    /**
     * Builds a new adapter over the shared list each time instead of notifying the old one, which
     * redraws every row from the current checked and status values.
     */
    protected void updateList(){
        if(mListView!=null) {
            ada = new RequestsArrayAdapter(this.context, 0, this.requests);
            mListView.setAdapter(ada);
        }
    }

    /**
     * Resource 0 is passed because getView inflates requests_list_item itself and does not use the
     * base class's layout.
     */
    class RequestsArrayAdapter extends ArrayAdapter{
        Context con;
        List<request> obj;
        public RequestsArrayAdapter(Context context, int resource, List<request> objects) {
            super(context, resource, objects);
            con = context;
            obj = objects;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View vv = inflater.inflate(R.layout.requests_list_item, null);
            TextView tv = (TextView)vv.findViewById(R.id.textViewItem);
            TextView tv1 = (TextView)vv.findViewById(R.id.smallTextViewItem);
            TextView tv2 = (TextView)vv.findViewById(R.id.footerTextViewItem);

            CheckBox ck = (CheckBox)vv.findViewById(R.id.requestCheckBox);
            
            request request = obj.get(position);
            tv.setText(request.name);
            tv1.setText(request.department);
            tv2.setText(request.topic);

            ImageView iv = (ImageView)vv.findViewById(R.id.procesedIcon);
            // An empty processed string hides the processed icon; any other value, such as the
            // "processed" set by the process task, shows it.
            if(request.processed.equals(""))
                iv.setVisibility(View.INVISIBLE);
            else
                iv.setVisibility(View.VISIBLE);

            ImageView iv1 = (ImageView)vv.findViewById(R.id.newIcon);
            // The new icon is hidden only for the exact string "0", which is what the mark-read
            // task writes.
            if(request.isNew.equals("0"))
                iv1.setVisibility(View.INVISIBLE);
            else
                iv1.setVisibility(View.VISIBLE);
            
            ck.setChecked(request.checked);
            // The listener is shared by all rows; it finds its row from the checkbox's parent view
            // rather than from the position of this call.
            ck.setOnClickListener(toggleCheck);

            if(request.date != null){
                String rtn = utility.getDate(request.date);
                TextView txx = (TextView)vv.findViewById(R.id.rightTextViewItem);
                txx.setText(rtn);
            }

            RelativeLayout lay = (RelativeLayout)vv.findViewById(R.id.relativeLayout5);
            lay.setClickable(true);
            lay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position comes from the clicked layout's parent, and the item is read
                    // from the outer requests list, which is the same list this adapter was built
                    // on.
                    int position = mListView.getPositionForView((View)v.getParent());
                    Intent intent = new Intent(context, RequestActivity.class);
                    // Passes the row's fields to RequestActivity as string extras under keys from
                    // string resources; the visitor id extra is always "0" from this screen.
                    intent.putExtra(context.getString(R.string.requestIdString), requests.get(position).id.toString());
                    intent.putExtra(context.getString(R.string.requestIdVisitorString), "0");
                    intent.putExtra(context.getString(R.string.requestCityString), requests.get(position).city);
                    intent.putExtra(context.getString(R.string.requestCountryString), requests.get(position).country);
                    intent.putExtra(context.getString(R.string.requestStateString), requests.get(position).state);
                    intent.putExtra(context.getString(R.string.requestNameString), requests.get(position).name);
                    intent.putExtra(context.getString(R.string.requestEmailString), requests.get(position).email);
                    intent.putExtra(context.getString(R.string.requestBrowserString), requests.get(position).browser);
                    intent.putExtra(context.getString(R.string.requestLanguageString), requests.get(position).language);
                    intent.putExtra(context.getString(R.string.requestRefererString), requests.get(position).referer);
                    intent.putExtra(context.getString(R.string.requestTopicString), requests.get(position).topic);
                    context.startActivity(intent);
                }
            });

            return vv;
        }
        private View.OnClickListener toggleCheck = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Flips the model flag and then the box, so the checked state survives the next
                // updateList redraw.
                int position = mListView.getPositionForView((View)v.getParent());
                boolean is = !requests.get(position).checked;
                requests.get(position).checked = is;
                ((CheckBox)v).setChecked(is);
                // Shows the menu on the first check; hides it once the last checked row is
                // unchecked, using hasChecked to scan the whole list.
                if(is && !requestsMenuVisible){
                    toggleFooterMenuVisibility(true);
                }else if(requestsMenuVisible&&!hasChecked()){
                    toggleFooterMenuVisibility(false);
                }
            }
        };
    }
    class request{
        public String id;
        public String department;
        public String date;
        public String topic;
        public String processed;
        public String isNew;
        public String name;
        public String email;
        public String language;
        public String city;
        public String state;
        public String country;
        public String referer;
        public String browser;
        public boolean checked = false;
    }
    /**
     * Stops at the first checked row; returns false for an empty list.
     */
    private boolean hasChecked(){
        boolean z = false;
        for(int i = 0; i < requests.size(); i++){
            if(requests.get(i).checked){
                z = true;
                break;
            }
        }
        return z;
    }
    /**
     * Callers pass the state they want; the menu changes only when requestsMenuVisible differs
     * from it, and the flag flips only in those two branches.
     */
    protected void toggleFooterMenuVisibility(boolean is){
        TableLayout tb = (TableLayout)activity.findViewById(R.id.requestsFooterMenu);
        LinearLayout requestsListWraper = (LinearLayout)activity.findViewById(R.id.requestsListWraper);

        if(is && requestsMenuVisible == false){
            Resources r = context.getResources();
            // supervisors get a taller footer menu
            int hei = 110;
            if(!sharedpreferences.getBoolean(context.getString(R.string.user_supervisor), false)){
                hei = 55;
            }
            // Converts dp to pixels for the current screen; for example a non-supervisor at
            // density 2.0 gets 55 dp = 110 px.
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, hei, r.getDisplayMetrics());
            tb.setVisibility(View.VISIBLE);
            tb.getLayoutParams().height = height;
            tb.bringToFront();
            requestsMenuVisible = !requestsMenuVisible;
            // Bottom padding equal to the menu height keeps the last rows reachable above the
            // menu, which is brought to the front of the list.
            requestsListWraper.setPadding(0, 0, 0, height);
        }else if(requestsMenuVisible && !is){
            tb.setVisibility(View.INVISIBLE);
            // Height 0 as well as INVISIBLE, so the hidden menu takes no space.
            tb.getLayoutParams().height = 0;
            requestsMenuVisible = !requestsMenuVisible;
            requestsListWraper.setPadding(0, 0, 0, 0);
        }
    }

    private View.OnClickListener deleteRequest = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            // Each tap makes a new task, since an AsyncTask instance can be executed only once.
            new deleteRequest().execute();
        }
    };

    private View.OnClickListener processRequests = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            new processRequests().execute();
        }
    };

    private View.OnClickListener markRequestsRead = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            new markAllRead().execute();
        }
    };

    private View.OnClickListener selectAll = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            // Sets every row to the new value, so a second tap clears every row, including ones
            // checked by hand.
            allSelected = !allSelected;

            for(int i = 0; i < requests.size(); i++)
                requests.get(i).checked = allSelected;

            TableLayout tb = (TableLayout)activity.findViewById(R.id.requestsFooterMenu);
            // The menu is shown first even when clearing, then hidden again in the else branch
            // below.
            if(!requestsMenuVisible)
                toggleFooterMenuVisibility(true);

            // Redraws so the checkboxes reflect the flags just set.
            updateList();

            if(allSelected)
                ((TextView)v).setText("Clear all");
            else{
                ((TextView) v).setText("Select all");
                toggleFooterMenuVisibility(false);
            }
        }
    };

    /**
     * Marks every row read on the server; no ids are sent, so it covers the whole list regardless
     * of which rows are checked.
     */
    class markAllRead extends AsyncTask<String, Integer, String>{
        @Override
        protected String doInBackground(String... params) {
            String res = new String();
            try {

                StringBuilder logoutUrl = new StringBuilder();
                logoutUrl.append(context.getString(R.string.api_url))
                        .append("?_id=")
                        .append(sharedpreferences.getString(context.getString(R.string._id), null))
                        .append("&_sid=")
                        .append(sharedpreferences.getString(context.getString(R.string._sid), null));

                if(doMissed){
                    logoutUrl.append("&action=missed_requests_json");
                }else{
                    logoutUrl.append("&action=offline_messages_json");
                }
                // Same URL as the fetch, plus act=readAll.
                logoutUrl.append("&act=readAll");

                URL url = new URL(logoutUrl.toString());
                URLConnection uc = url.openConnection();
                uc.connect();
                BufferedReader reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));
                StringBuffer buffer = new StringBuffer();

                int read;
                char[] chars = new char[1024];

                while ((read = reader.read(chars)) != -1) {
                    buffer.append(chars, 0, read);
                }

                res = buffer.toString();
                reader.close();
            }catch(Exception ex){
                Log.d(context.getString(R.string.occ_log), ex.getMessage());
                ex.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(String s){
            super.onPostExecute(s);
            // An empty reply from a failed call still passes this check if isSessionTimeout
            // rejects it, so local rows are then marked read anyway.
            if(!utility.isSessionTimeout(s)){
                for(int i = 0; i < requests.size(); i++){
                    // Sets isNew to "0" so getView hides the new icon, and unchecks every row.
                    requests.get(i).isNew = "0";
                    requests.get(i).checked = false;
                    toggleFooterMenuVisibility(false);
                }
                updateList();
                // Starts a getListData task using the Utility's context once the local update is
                // drawn.
                new getListData(utility.context, sharedpreferences).execute();
            }
        }
    }

    /**
     * Sends the ids of the checked rows with act=process; doInBackground reads the checked flags
     * on the worker thread, so they are those at the moment the URL is built.
     */
    class processRequests extends AsyncTask<String, Integer, String>{
        @Override
        protected String doInBackground(String... params) {
            String res = new String();
            try {

                StringBuilder logoutUrl = new StringBuilder();
                logoutUrl.append(context.getString(R.string.api_url))
                        .append("?_id=")
                        .append(sharedpreferences.getString(context.getString(R.string._id), null))
                        .append("&_sid=")
                        .append(sharedpreferences.getString(context.getString(R.string._sid), null));

                if(doMissed){
                    logoutUrl.append("&action=missed_requests_json");
                }else{
                    logoutUrl.append("&action=offline_messages_json");
                }
                logoutUrl.append("&act=process");

                ArrayList<String> checkedRequests = new ArrayList<String>();
                for(int i =0; i < requests.size(); i++){
                    if(requests.get(i).checked){
                        checkedRequests.add(requests.get(i).id);
                    }
                }
                // One id is sent as id=ID; several are sent as repeated id[] pairs, for example
                // ids 5 and 7 give &id[]=5&id[]=7.
                if(checkedRequests.size() == 1){
                    logoutUrl.append("&id=");
                    logoutUrl.append(String.valueOf(checkedRequests.get(0)));
                }else if(checkedRequests.size() > 1){
                    for(int i = 0; i < checkedRequests.size(); i++){
                        logoutUrl.append("&id[]=");
                        logoutUrl.append(String.valueOf(checkedRequests.get(i)));
                    }
                }else{
                    // Nothing checked means no request is made.
                    return null;
                }
                URL url = new URL(logoutUrl.toString());
                URLConnection uc = url.openConnection();
                uc.connect();
                BufferedReader reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));
                StringBuffer buffer = new StringBuffer();

                int read;
                char[] chars = new char[1024];

                while ((read = reader.read(chars)) != -1) {
                    buffer.append(chars, 0, read);
                }

                res = buffer.toString();
                reader.close();
            }catch(Exception ex){
                Log.d(context.getString(R.string.occ_log), ex.getMessage());
                ex.printStackTrace();
                // A failed call leaves the rows as they were.
                res = null;
            }
            return res;
        }

        @Override
        protected void onPostExecute(String s){
            super.onPostExecute(s);
            Log.d(context.getString(R.string.occ_log), s+"");
            // s is null when nothing was checked, so no request was made, or when the call failed.
            if(s != null && !utility.isSessionTimeout(s)){
                // Only rows still checked are changed: each is unchecked and its processed field
                // set to a non-empty string so the processed icon appears.
                for(int i = 0; i < requests.size(); i++){
                    if(requests.get(i).checked){
                        requests.get(i).checked = false;
                        requests.get(i).processed = "processed";
                    }
                }
                toggleFooterMenuVisibility(false);
                updateList();
                new getListData(utility.context, sharedpreferences).execute();
            }
        }
    }

    /**
     * Sends the checked ids with act=delete, using the same one-or-many id format as the process
     * task, and on a reply drops those rows from the shared list.
     */
    class deleteRequest extends AsyncTask<String, Integer, String>{
        @Override
        protected String doInBackground(String... params) {
            String res = new String();
            try {

                StringBuilder logoutUrl = new StringBuilder();
                logoutUrl.append(context.getString(R.string.api_url))
                        .append("?_id=")
                        .append(sharedpreferences.getString(context.getString(R.string._id), null))
                        .append("&_sid=")
                        .append(sharedpreferences.getString(context.getString(R.string._sid), null));
                if(doMissed){
                    logoutUrl.append("&action=missed_requests_json");
                }else{
                    logoutUrl.append("&action=offline_messages_json");
                }
                logoutUrl.append("&act=delete");

                ArrayList<String> checkedRequests = new ArrayList<String>();
                for(int i =0; i < requests.size(); i++){
                    if(requests.get(i).checked){
                        checkedRequests.add(requests.get(i).id);
                    }
                }
                // Example: a single checked id 12 gives &id=12, while ids 12 and 15 give
                // &id[]=12&id[]=15.
                if(checkedRequests.size() == 1){
                    logoutUrl.append("&id=");
                    logoutUrl.append(String.valueOf(checkedRequests.get(0)));
                }else if(checkedRequests.size() > 1){
                    for(int i = 0; i < checkedRequests.size(); i++){
                        logoutUrl.append("&id[]=");
                        logoutUrl.append(String.valueOf(checkedRequests.get(i)));
                    }
                }else{
                    // Nothing checked means no request is made, and onPostExecute leaves the list
                    // alone.
                    return null;
                }
                URL url = new URL(logoutUrl.toString());
                URLConnection uc = url.openConnection();
                uc.connect();
                BufferedReader reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));
                StringBuffer buffer = new StringBuffer();

                int read;
                char[] chars = new char[1024];

                while ((read = reader.read(chars)) != -1) {
                    buffer.append(chars, 0, read);
                }

                res = buffer.toString();
                reader.close();
            }catch(Exception ex){
                Log.d(context.getString(R.string.occ_log), ex.getMessage());
                ex.printStackTrace();
                // A failed call leaves the rows as they were.
                res = null;
            }
            return res;
        }

        @Override
        protected void onPostExecute(String s){
            super.onPostExecute(s);
            // Null covers both a failed call and an empty selection; either way the list is not
            // changed.
            if(s != null && !utility.isSessionTimeout(s)){
                for(int i = 0; i < requests.size(); i++){
                    if(requests.get(i).checked){
                        // step back so the element shifted into this slot is checked too
                        requests.remove(i--);
                    }
                }
                // The menu is hidden because no checked rows remain once the checked ones are
                // removed.
                toggleFooterMenuVisibility(false);
                updateList();
                new getListData(utility.context, sharedpreferences).execute();
            }
        }
    }

}
