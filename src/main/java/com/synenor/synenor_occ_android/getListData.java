/*
 * Fetches the list data from the API in the background and hands the reply to Utility for parsing
 * once back on the main thread. doInBackground builds a GET URL from the api_url string resource
 * plus the _id and _sid values stored in the shared preferences, reads the whole response body as
 * text and returns it. onPostExecute first asks Utility whether the reply signals a session
 * timeout and, if not, passes it to parseQtyList with the same context and preferences. Both steps
 * share the context, preferences and Utility instance set in the constructor.
 */
package com.synenor.synenor_occ_android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.xmlpull.v1.XmlPullParserException;

public class getListData extends AsyncTask<String, Integer, String>
{
    Context context;
    SharedPreferences sharedPreferences;
    Utility utility;

    getListData(Context cont, SharedPreferences sp)
    {
        context = cont;
        sharedPreferences = sp;
        utility = new Utility(context, sharedPreferences);
    }

    protected String doInBackground(String... params) {
        // On any failure this empty string is what gets returned, so onPostExecute still runs,
        // with "" rather than null.
        String res = new String();
        BufferedReader reader = null;
        try
        {
            String logoutUrl = context.getString(R.string.api_url);
            // A missing _id or _sid preference is appended as the literal text "null"; neither
            // value is URL-encoded.
            logoutUrl = logoutUrl + "?_id=" + sharedPreferences.getString(context.getString(R.string._id), null);
            logoutUrl = logoutUrl + "&_sid=" + sharedPreferences.getString(context.getString(R.string._sid), null);
            logoutUrl = logoutUrl + "&action=list";
            URL url = new URL(logoutUrl);
            URLConnection uc =  url.openConnection();
            uc.connect();

            reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            int read;
            char[] chars = new char[1024];
            // Reads in 1024-char chunks until read returns -1 at end of stream; only the first
            // read characters of each chunk are appended.
            while ((read = reader.read(chars)) != -1)
                buffer.append(chars, 0, read);

            res = buffer.toString();
        }
        catch(Exception e)
        {
            Log.d(context.getString(R.string.occ_log), e.getMessage());
            e.printStackTrace();
        }
        finally
        {
            try { if (reader != null) reader.close(); }
            catch (Exception e)
            {Log.d(context.getString(R.string.occ_log), e.getMessage());e.printStackTrace();}
        }
        return res;
    }

    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // A reply recognised as a session timeout stops here, so it is never parsed as a list.
        if (utility.isSessionTimeout(result)) return;

        try {
            utility.parseQtyList(result, context, sharedPreferences);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
