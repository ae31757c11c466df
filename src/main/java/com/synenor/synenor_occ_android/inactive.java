/*
 * Sends the "inactive" action to the API in the background, passing the offline, idle and hidden
 * times stored in preferences, and only logs the server's reply. doInBackground delegates to
 * getXMLs, which builds the GET URL from the api_url resource and the stored _id and _sid, reads
 * the full response and returns it. onPostExecute only logs the result, and nothing in the UI
 * changes.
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

public class inactive extends AsyncTask<String, Integer, String>
{
    Context context;
    SharedPreferences sharedpreferences;

    inactive(Context cont, SharedPreferences sp)
    {
        context = cont;
        sharedpreferences = sp;
    }

    protected String doInBackground(String... params) {
        String retreiver = new String();
        try
        {
            // getXMLs catches its own connection and read errors and then returns "", so this
            // catch only sees failures while the URL string is being assembled, such as a
            // preference stored under one of these keys with a non-String type.
            retreiver = getXMLs();
        }
        catch(Exception e)
        {
            Log.d(context.getString(R.string.occ_log), e.getMessage());
            e.printStackTrace();
        }
        return retreiver;
    }

    private String getXMLs() throws Exception
    {
        String res = new String();
        URL url;
        String urll = context.getString(R.string.api_url) ;
        urll += "?_id=" + sharedpreferences.getString(context.getString(R.string._id), null);
        urll += "&_sid=" + sharedpreferences.getString(context.getString(R.string._sid), null);
        urll += "&action=" + "inactive";
        // When unset, time defaults to "86400" and away and hidden default to "0"; all three are
        // read as strings and appended without encoding.
        urll += "&time=" + sharedpreferences.getString(context.getString(R.string.offlineTime), "86400");
        urll += "&away=" + sharedpreferences.getString(context.getString(R.string.idleTime), "0");
        urll += "&hidden=" + sharedpreferences.getString(context.getString(R.string.hiddenTime), "0");

        BufferedReader reader = null;
        try
        {

            // Only the base API URL is logged, not the full URL with the session values.
            Log.d("OCC LOG", "INACTIVE BG " + context.getString(R.string.api_url));
            url = new URL(urll);

            URLConnection uc =  url.openConnection();
            uc.connect();
            reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));

            StringBuffer buffer = new StringBuffer();
            int read;
            char[] chars = new char[1024];
            while ((read = reader.read(chars)) != -1)
                buffer.append(chars, 0, read);

            // If any step above throws, res keeps its empty value and that is what is returned.
            res = buffer.toString();
            Log.d("OCC LOG", "INACTIVE DONE " + res);
        }
        catch(Exception e)
        {
            Log.d("OCC LOG", "ERROR  " +e.getMessage());
            e.printStackTrace();
        }
        finally
        {
            try { if (reader != null) reader.close(); }
            catch (Exception e)
            {Log.d("OCC LOG", "ERROR  " + e.getMessage());e.printStackTrace();}
        }
        return res;
    }

    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        Log.d("OCC LOG", "INACTIVE OVER " + s);
    }
}
