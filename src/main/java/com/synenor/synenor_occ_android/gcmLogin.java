/*
 * Registers the device with Google Cloud Messaging, stores the registration token, then sends that
 * token to the server API with flags that request missed-request, offline-message and chat-request
 * notifications. Both steps run in doInBackground. If registration fails it is logged, and
 * whatever token an earlier run stored, or null, is sent instead. When the context is a
 * MainActivity, its push receiver is re-registered for "gcmUpdateActivityMain". onPostExecute does
 * the same again when main is set and the session has not timed out.
 */
package com.synenor.synenor_occ_android;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class gcmLogin extends AsyncTask<String, Integer, String>{
    public GoogleCloudMessaging gcm;
    String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";
    String regid;
    Context context;
    SharedPreferences sharedpreferences;
    Utility utility ;
    /**
     * Set only by the three-argument constructor. When true, context must be a MainActivity,
     * because onPostExecute casts it without a check.
     */
    boolean main;
    gcmLogin(Context ct, SharedPreferences sp){
        context = ct;
        sharedpreferences = sp;
        utility = new Utility(context, sharedpreferences);
        main = false;
    }
    gcmLogin(Context ct, SharedPreferences sp, boolean mn){
        context = ct;
        sharedpreferences = sp;
        utility = new Utility(context, sharedpreferences);
        main = mn;
    }
    @Override
    protected String doInBackground(final String... params) {
        try {
            // Created on first use and kept on this task object.
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(context.getApplicationContext());
            }
            // register blocks on network I/O, which is why it runs here rather than on the main
            // thread.
            regid = gcm.register(PROJECT_NUMBER);
            try {
                // The cast throws when context is not a MainActivity. The empty catch then skips
                // re-registration, and the token is still stored.
                MainActivity main = (MainActivity) context;
                // login registered it already; it is registered once.
                LocalBroadcastManager.getInstance(main).unregisterReceiver(main.mMessageReceiver);
                LocalBroadcastManager.getInstance(main).registerReceiver(main.mMessageReceiver, new IntentFilter("gcmUpdateActivityMain"));
            }catch(Exception ebd){
            }
            // commit writes synchronously, and doLogin reads the token back from preferences right
            // after, so the write must come first.
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString(context.getString(R.string.gcm_registration_id), regid);
            editor.commit();

        } catch (IOException ex) {
            Log.d(context.getString(R.string.occ_log), "Error :" + ex.getMessage());
        }
        String retreiver = new String();
        try {
            retreiver = doLogin();
        } catch (Exception e) {
            Log.d(context.getString(R.string.occ_log), e.getMessage());
            e.printStackTrace();
        }
        return retreiver;
    }

    private String doLogin() throws Exception {
        String res = new String();
        BufferedReader input = null;
        try {
            // Sends the stored token with action=gcm_token, plus three flags set to 1 for the
            // notification kinds to receive.
            String logoutUrl = context.getString(R.string.api_url) + "?_id=" + sharedpreferences.getString(context.getString(R.string._id), null) + "&_sid="+sharedpreferences.getString(context.getString(R.string._sid), null) + "&action=gcm_token&token="+sharedpreferences.getString(context.getString(R.string.gcm_registration_id), null) + "&missed_requests=1&offline_messages=1&chat_requests=1";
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
        return res;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Runs on the main thread. A timed-out session skips re-registration.
        if(!utility.isSessionTimeout(result)) {
            if(main){
                // Unregistering first keeps the same receiver from being added twice for this
                // filter.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(((MainActivity)context).mMessageReceiver);
                LocalBroadcastManager.getInstance(context).registerReceiver(((MainActivity)context).mMessageReceiver, new IntentFilter("gcmUpdateActivityMain"));
            }
        }
    }
}
