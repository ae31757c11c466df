/*
 * Sends the operator's chosen status to the server API on a background thread and stores the
 * status the server reports back. The URL carries the session _id and _sid from shared
 * preferences, plus action=status and the requested value. getXMLs reduces the reply to online,
 * away or hidden when its text contains that word. onPostExecute, on the main thread, writes the
 * result to preferences unless it is empty or Utility flags a session timeout.
 */
package com.synenor.synenor_occ_android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class changeStatus extends AsyncTask<String, Integer, String>{
    Context context;
    String status;
    SharedPreferences sharedpreferences;
    Utility utility;
    /**
     * Set before the request and cleared in onPostExecute. As an instance field, it guards only
     * this one task object.
     */
    boolean changingStatus = false;
    changeStatus(Context cont, String stat, SharedPreferences sp){
        context = cont;
        status = stat;
        sharedpreferences = sp;
        utility = new Utility(context, sharedpreferences);
    }

    @Override
    protected String doInBackground(final String... params) {
        String retreiver = new String();
        if(!changingStatus) {
            changingStatus = true;
            try {
                retreiver = getXMLs();
            } catch (Exception e) {
                Log.d(context.getString(R.string.occ_log), e.getMessage());
                e.printStackTrace();
            }
        }
        return retreiver;
    }

    private String getXMLs() throws Exception {
        String res = new String();
        BufferedReader input = null;
        try {
            String logoutUrl = context.getString(R.string.api_url) + "?_id=" + sharedpreferences.getString(context.getString(R.string._id), null) + "&_sid="+sharedpreferences.getString(context.getString(R.string._sid), null) + "&action=status&value="+status;
            URL url = new URL(logoutUrl);
            URLConnection uc = url.openConnection();
            uc.connect();
            input = new BufferedReader(new InputStreamReader(uc.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            char[] chars = new char[1024];
            int read;
            while ((read = input.read(chars)) != -1) {
                buffer.append(chars, 0, read);
            }
            res = buffer.toString();
        } catch (Exception e) {
            Log.d(context.getString(R.string.occ_log), e.getMessage());
            e.printStackTrace();
        } finally {
            if (input != null) {
                input.close();
            }
        }
        // The order of tests matters: a reply containing both "online" and "away" maps to online.
        // Any other non-empty reply is returned unchanged and is still stored.
        if(res.toLowerCase().contains("online")){
            res = "online";
        }else if(res.toLowerCase().contains("away") ){
            res = "away";
        }else if(res.toLowerCase().contains("hidden")){
            res = "hidden";
        }
        return res;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        changingStatus = false;

        // An empty result is a failed call, which leaves the stored status as it was.
        if(!utility.isSessionTimeout(result) && !result.equals("")) {
            sharedpreferences.edit().putString(context.getString(R.string.user_status), result).commit();
        }
    }
}
