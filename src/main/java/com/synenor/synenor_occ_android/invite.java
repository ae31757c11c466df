/*
 * Sends an invite for the visitor with the given id to the API in the background, optionally with
 * a message, then re-enables the invite button and shows a confirmation toast. The two
 * constructors differ only in the message; without one, no message parameter is added to the URL.
 * doInBackground returns the reply body, or null on any failure, and onPostExecute checks for that
 * null before showing the toast. The context must be an Activity, because onPostExecute casts it
 * to look up the button.
 */
package com.synenor.synenor_occ_android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class invite extends AsyncTask<String, Integer, String>
{
    Context context;
    SharedPreferences sharedpreferences;
    String id;
    /**
     * Stays null when the three-argument constructor is used, which leaves the message parameter
     * out of the request.
     */
    String message = null;

    invite(Context cont, SharedPreferences sp, String id)
    {
        context = cont;
        sharedpreferences = sp;
        this.id = id;
    }
    invite(Context cont, SharedPreferences sp, String id, String message)
    {
        context = cont;
        sharedpreferences = sp;
        this.id = id;
        this.message = message;
    }

    protected String doInBackground(String... params) {
        String retreiver = new String();
        BufferedReader reader = null;
        try
        {
            StringBuilder logoutUrl = new StringBuilder();
            logoutUrl.append(context.getString(R.string.api_url));
            logoutUrl.append("?_id=");
            logoutUrl.append(sharedpreferences.getString(context.getString(R.string._id), null));
            logoutUrl.append("&_sid=");
            logoutUrl.append(sharedpreferences.getString(context.getString(R.string._sid), null));
            logoutUrl.append("&action=");
            logoutUrl.append("invite");
            // The id is appended as given, without URL encoding, unlike the message.
            logoutUrl.append("&id=");logoutUrl.append(id);
            // URLEncoder uses form encoding, so a message of "hi there" is sent as "hi+there".
            if(message != null) logoutUrl.append("&message=").append(URLEncoder.encode(message, "UTF-8"));
            URL url = new URL(logoutUrl.toString());
            URLConnection uc =  url.openConnection();
            uc.connect();

            reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            int read;
            char[] chars = new char[1024];
            while ((read = reader.read(chars)) != -1)
                buffer.append(chars, 0, read);

            retreiver = buffer.toString();
        }
        catch(Exception e)
        {
            Log.d(context.getString(R.string.occ_log), e.getMessage());
            e.printStackTrace();
            // Null rather than "" marks failure, and onPostExecute checks this before showing the
            // toast.
            retreiver = null;
        }
        finally
        {
            try { if (reader != null) reader.close(); }
            catch (Exception e)
            {Log.d(context.getString(R.string.occ_log), e.getMessage());e.printStackTrace();}
        }
        return retreiver;
    }

    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // result is null when the call failed.
        Log.d(context.getString(R.string.occ_log), result+"");
        // The lookup returns null when the activity's layout has no invite button, and in that
        // case nothing else happens.
        Button inviteButton = (Button) ((Activity) context).findViewById(R.id.visitorInviteHeaderButton);
        if(inviteButton != null) {
            // Re-enabled whatever the server replied; the toast shows only when a reply arrived.
            inviteButton.setClickable(true);
            if(result != null) Toast.makeText(context, R.string.visitor_invite_notification, Toast.LENGTH_SHORT).show();
        }
    }
}
