/*
 * Signs an operator in on a background thread. A GET request carries the login id, login name and
 * password to the API, and the response text is handed to User, whose parsed error code decides
 * the outcome. On success the session id, access key and profile fields go to shared preferences,
 * the UI is either switched to the main layout in place or the current activity is restarted, and
 * gcmLogin and getListData tasks start. On failure, or with no response, the operator is sent to
 * the login screen with a toast.
 */
package com.synenor.synenor_occ_android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.net.URLConnection;

import org.xmlpull.v1.XmlPullParserException;

public class login extends AsyncTask <String, Integer, String> {

    SharedPreferences sharedpreferences;
    Context context;
    /**
     * When true, a successful login rebuilds the calling MainActivity in place instead of
     * restarting it, so the context must then be a MainActivity.
     */
    boolean main = false;
    Utility utility;
    private User user;

    /**
     * Uses stored credentials; the field main is still false when passed here, so this form never
     * takes the in-place path.
     */
    public login(Context ct,SharedPreferences sp){
        doLogin(ct,sp,main);
    }

    public login(Context ct,SharedPreferences sp,boolean mn){
        doLogin(ct,sp,mn);
    }

    /**
     * Takes credentials given directly, such as from the login form, and always takes the in-place
     * MainActivity path on success.
     */
    public login(String id,String name,String password,Context ct,SharedPreferences sp){
        this.main = true;
        this.context = ct;
        this.sharedpreferences = sp;
        this.utility = new Utility(ct,sp);
        this.user = new User(id,name,password);
    }

    private void doLogin(Context ct,SharedPreferences sp,boolean main){
        this.main = main;
        this.context = ct;
        this.sharedpreferences = sp;
        this.utility = new Utility(ct,sp);
        // Missing preferences become empty strings rather than null.
        this.user = new User(sharedpreferences.getString(context.getString(R.string.operator_id),"").toString()
                            ,sharedpreferences.getString(context.getString(R.string.operator_name),"").toString()
                            ,sharedpreferences.getString(context.getString(R.string.operator_password),"").toString());
    }

    @Override
    protected String doInBackground(String... params) {
        // If getXMLs throws, which only reader.close can do past its own catch, the result stays
        // an empty string rather than null.
        String retreiver = new String();
        try{
            retreiver = this.getXMLs();
        }catch(Exception e){
            e.printStackTrace();
        }
        return retreiver;
    }

    private String getXMLs() throws Exception {
        BufferedReader reader = null;
        String text = new String();
        try{
            // Id and login name are URL-encoded; the password is sent as the output of
            // Utility.getMD5EncryptedString rather than as given, and locale and version are
            // fixed.
            URL url = new URL(context.getString(R.string.api_url)+"?action=login&id=" + URLEncoder.encode(this.user.getOperatorLoginId(), "UTF-8") + "&" + "login=" + URLEncoder.encode(this.user.getOperatorLoginName(), "UTF-8") + "&" + "password=" + Utility.getMD5EncryptedString(this.user.getOperatorLoginPassword()) + "&locale=en&version=OCC-Android-test");
            URLConnection uc = url.openConnection();
            uc.connect();
            reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            int read;
            // Reads the whole body in 1024-char chunks, appending only the count actually read
            // each time.
            char[] chars = new char[1024];
            while ((read = reader.read(chars)) != -1)
                buffer.append(chars, 0, read);
            text = buffer.toString();
        } catch(Exception e){
            Log.d(context.getString(R.string.occ_log),e.getMessage()+"");
            e.printStackTrace();
            // Null marks a failed request; onPostExecute treats it as no response from the server.
            text = null;
        } finally {
            if (reader != null)
                reader.close();
        }
        return text;
    }

    // Off the home screen, the login form is a new MainActivity, signed out so that it does not sign in again.
    private void goToLoginActivity(){
        // On the home screen, MainActivity performs the switch itself.
        if(context instanceof MainActivity){
            ((MainActivity)context).goToLoginActivity();
        } else {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putBoolean(context.getString(R.string.login), false);
            editor.commit();
            Intent intent = new Intent(context.getApplicationContext(),MainActivity.class);
            // The service's application context starts a screen only in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | (context instanceof Activity ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK));
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCancelled(String string){
        super.onCancelled(string);
        goToLoginActivity();
        Toast toast = Toast.makeText(context.getApplicationContext(), "No response from server" , Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    protected void onPostExecute(String result){
        super.onPostExecute(result);
        // Re-enables the login button before parsing so it is usable again whatever the outcome;
        // contexts that are not Activities, or screens without the button, skip this.
        Button btn = context instanceof Activity ? (Button) ((Activity) context).findViewById(R.id.loginButton) : null;
        if(btn != null)
            btn.setEnabled(true);
        try {
            if(result != null){
                        // Parses the response into the user; an error code of 0 means success, and
                        // any other code shows the server's error message.
                        this.user.login(result);
                        if(this.user.getErrorCode().equals("0")) {
                            // commit writes the session and profile values synchronously, before
                            // any of the UI changes or follow-up tasks below.
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            editor.putBoolean(context.getString(R.string.login), true);
                            editor.putString(context.getString(R.string._id), this.user.getOperatorId());
                            editor.putString(context.getString(R.string._sid), this.user.getAccessKey());
                            editor.putString(context.getString(R.string.user_name), this.user.getOperatorName());
                            editor.putString(context.getString(R.string.user_status), this.user.getOperatorStatus());
                            editor.putString(context.getString(R.string.user_email), this.user.getOperatorEmail());
                            editor.putString(context.getString(R.string.user_avatar), this.user.getOperatorAvatar());
                            editor.putBoolean(context.getString(R.string.user_supervisor), this.user.getSupervisor());
                            editor.putString(context.getString(R.string.user_knowledgebase), this.user.getKnowledgebase());
                            editor.commit();

                            // In-place path: replaces the login form with the main layout, marks
                            // the activity signed in, starts its repeating task and listens for
                            // gcmUpdateActivityMain broadcasts.
                            if (main) {
                                ((Activity) context).setContentView(R.layout.activity_main);
                                ((MainActivity)context).loggedIn = true;
                                ((MainActivity)context).startRepeatingTask();
                                LocalBroadcastManager.getInstance(context).registerReceiver(((MainActivity)context).mMessageReceiver, new IntentFilter("gcmUpdateActivityMain"));
                                TextView homeuserName = (TextView) ((Activity) context).findViewById(R.id.homeUserName);
                                homeuserName.setText(this.user.getOperatorName());

                                // Hides the soft keyboard left open by the login form, if a view
                                // still has focus.
                                View view = ((Activity)context).getCurrentFocus();
                                if (view != null) {
                                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                }
                                // Refills the new layout's views from the preferences just
                                // written.
                                utility.restoreViewData(sharedpreferences,((Activity)context));

                            } else {
                                // Restarts the current activity with its own intent so it reloads
                                // with the new session; a context that is not an Activity gets no
                                // UI change.
                                if (context instanceof Activity) {
                                    Intent intent = ((Activity) context).getIntent();
                                    ((Activity) context).finish();
                                    context.startActivity(intent);
                                }
                            }

                            // Started only on success, after the commit above.
                            new gcmLogin(context, sharedpreferences, main).execute();
                            new getListData(context, sharedpreferences).execute();

                        }else{
                            goToLoginActivity();
                            Toast toast = Toast.makeText(context.getApplicationContext(), this.user.getErrorMessage() , Toast.LENGTH_SHORT);
                            toast.show();
                        }

            } else {
                goToLoginActivity();
                Toast toast = Toast.makeText(context.getApplicationContext(), "No response from server" , Toast.LENGTH_SHORT);
                toast.show();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
