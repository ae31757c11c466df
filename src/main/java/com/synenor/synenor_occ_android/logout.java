/*
 * Signs the operator out on a background thread by sending a logout request that carries the
 * stored session id and access key. Afterwards it clears those values and the login flag and opens
 * MainActivity. That local sign-out sits in a finally block, so it runs whether the request
 * succeeds or fails.
 */
package com.synenor.synenor_occ_android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class logout extends AsyncTask<String, Integer, String> {

    Context context;
    SharedPreferences sharedpreferences;

    logout(Context cont,SharedPreferences sp){
        this.context = cont;
        this.sharedpreferences = sp;
    }

    @Override
    protected String doInBackground(String... params) {
        String retreiver = new String();
        try{
            retreiver = this.getXMLs();
        }catch(Exception e){
            Log.d(context.getString(R.string.occ_log),e.getMessage());
            e.printStackTrace();
        }
        // Stays empty if getXMLs throws; a failed request caught inside getXMLs also returns empty
        // text.
        return retreiver;
    }

    private String getXMLs() throws Exception {
        BufferedReader reader = null;
        String text = new String();
        try{
            // The session values are read here, before the finally block below clears them.
            String logoutUrl = context.getString(R.string.api_url) + "?_id=" + this.sharedpreferences.getString(context.getString(R.string._id),null) + "&" + "_sid=" + this.sharedpreferences.getString(context.getString(R.string._sid),null) + "&" + "action=logout";
            URL url = new URL(logoutUrl);
            URLConnection uc = url.openConnection();
            uc.connect();
            reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            int read;
            char[] chars = new char[1024];
            while ((read = reader.read(chars)) != -1)
                buffer.append(chars, 0, read);
            text = buffer.toString();
        } catch(Exception e){
            Log.d(context.getString(R.string.occ_log),e.getMessage());
            e.printStackTrace();
        } finally {
            if (reader != null)
                reader.close();
            // Runs even after a failed request, so a network error still signs the operator out
            // locally.
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putBoolean(context.getString(R.string.login), false);
            editor.putString(context.getString(R.string._id),null);
            editor.putString(context.getString(R.string._sid),null);
            editor.commit();
            Intent intent = new Intent(context.getApplicationContext(),MainActivity.class);
            // CLEAR_TOP finishes activities above an existing MainActivity in the task, bringing
            // the operator back to it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
        return text;
    }
}
