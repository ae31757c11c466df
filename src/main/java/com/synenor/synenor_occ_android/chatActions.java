/*
 * Runs one chat action for a given chat id against the server API, showing a short toast after
 * some successful actions. The constructor keeps the action, id and an optional extra parameter.
 * getXMLs builds the URL, adding extra query fields for transcript_email and hold, and reads the
 * whole reply. A failed request yields null, which onPostExecute treats as no result. The context
 * passed in must be an Activity, because the constructor casts it.
 */
package com.synenor.synenor_occ_android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class chatActions extends AsyncTask<String, Integer, String> {
    SharedPreferences sharedpreferences;
    Context context;
    Activity activity;
    String action;
    String param = "";
    String id;
    Utility utility;
    chatActions(Context con, SharedPreferences sp, String act, String id, String parameter){
        sharedpreferences = sp;
        context = con;
        activity = (Activity)con;
        action = act;
        param = parameter;
        this.id = id;
        utility = new Utility(con, sp);
    }

    @Override
    protected String doInBackground(final String... params) {
        String retreiver = new String();
        try {
            retreiver = getXMLs();
        } catch (Exception e) {
            Log.d(context.getString(R.string.occ_log), e.getMessage());
            e.printStackTrace();
        }
        return retreiver;
    }

    private String getXMLs() throws Exception {
        String res = new String();
        try {
            StringBuilder logoutUrl = new StringBuilder();
            logoutUrl.append(context.getString(R.string.api_url)).append("?_id=").append(sharedpreferences.getString(context.getString(R.string._id), null)).append("&_sid=").append(sharedpreferences.getString(context.getString(R.string._sid), null)).append("&action=").append(action).append("&id=").append(id);
            //run the following if it was an email transcript
            if(action.equals("transcript_email")){
                // The email is URL-encoded as UTF-8 so that characters such as @ or + reach the
                // server as query text. A null parameter is appended as the text "null".
                logoutUrl.append("&email=").append(param == null ? null : URLEncoder.encode(param, "UTF-8")).append("&web=0").append("&type=visitor").append("&translate=0");
            }
            //adjust here for hold
            else if(action.equals("hold")){
                // The hold state is appended as given, without encoding.
                logoutUrl.append("&state=").append(param);
            }
            URL url = new URL(logoutUrl.toString());
            URLConnection uc = url.openConnection();
            uc.connect();
            BufferedReader input = new BufferedReader(new InputStreamReader(uc.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            char[] chars = new char[1024];
            int read;
            while ((read = input.read(chars)) != -1) {
                buffer.append(chars, 0, read);
            }
            res = buffer.toString();
            input.close();
        } catch (Exception e) {
            Log.d(context.getString(R.string.occ_log), e.getMessage());
            e.printStackTrace();
            // null tells onPostExecute that the request failed, which differs from an empty but
            // successful reply.
            res = null;
        }
        return res;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Log.d("OCC", result+"");
        // A null result is a call that failed, which shows no toast.
        if(result != null && !utility.isSessionTimeout(result)) {
            // Only transcript_email and forward show a toast. Every other action finishes
            // silently.
            if(action.equals("transcript_email")){
                Toast.makeText(context, "Email sent to visitor", Toast.LENGTH_SHORT).show();
            }
            else if(action.equals("forward")){
                Toast.makeText(context, "Visitor forwarded", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
