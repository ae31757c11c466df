/*
 * Handles each push intent handed over by the wakeful receiver, choosing one of three routes in
 * order. A "doDestroy" extra sends an HTTP "inactive" report, a "disconnected" message with a name
 * repeats login, and anything else goes to notification handling. If no activity is visible, one
 * system notification is posted, gated per type by preferences for showing, sound and vibration.
 * Otherwise the payload is broadcast to every screen for in-app updates. Every intent finishes
 * with completeWakefulIntent, which releases the wake lock taken when the service was started.
 */
package com.synenor.synenor_occ_android;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class OccInstanceIDListenerService extends IntentService {

    /**
     * A fixed id means each new notification replaces the previous one instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    /**
     * These fields are state for one intent, written by doNotifications and read by
     * sendNotification. IntentService handles intents one at a time on its worker thread.
     */
    private String type = "";
    private String message = "";
    private String name = "Visitor";
    private String id = "";
    /**
     * Filled by doDestroy to build the inactive request.
     */
    String url;
    String sid;
    String idle;
    String hidden;
    String offline;
    SharedPreferences sharedpreferences;

    public OccInstanceIDListenerService() {
        // The name given to the IntentService worker thread.
        super("GcmIntentService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Preferences are reopened for every intent handled.
        sharedpreferences = getSharedPreferences("OCCPREFERENCES", Context.MODE_PRIVATE);
        // The doDestroy check comes first, so an intent carrying that extra never reaches login or
        // notification handling.
        if(intent.hasExtra("doDestroy"))
            doDestroy(intent.getStringExtra("doDestroy"));
        else if(intent.hasExtra("name") && intent.getStringExtra("type").equals("disconnected"))
            new login(getApplicationContext(), sharedpreferences).execute();
        else
            doNotifications(intent);
        // Releases the wake lock taken by startWakefulService in OccGcmListenerService.
        OccGcmListenerService.completeWakefulIntent(intent);
    }
    private void doNotifications(Intent intent){
        Bundle extras = intent.getExtras();
        id = intent.getStringExtra("id");
        type = intent.getStringExtra("type");
        // GCM's own deleted-messages and send-error messages carry no type.
        if(type==null)
            type="";
        name = intent.getStringExtra("name");
        // A missing or empty name is shown as "Visitor".
        if(name==null)
            name="Visitor";
        else if(name.equals(""))
            name="Visitor";
        // The message text comes from a different extra per type: "question" for chat_request,
        // offline_message and missed_request, "message" for chat_new_message, and "description"
        // for all other types.
        if(type.equals("chat_request") || type.equals("offline_message") || type.equals("missed_request")) {
            message = intent.getStringExtra("question");
        }
        else if(type.equals("chat_new_message")){
            message = intent.getStringExtra("message");
        }
        else
            message = intent.getStringExtra("description");
        Log.d("OCC",name);
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // GoogleCloudMessaging sorts the intent into send-error, deleted or regular message.
        String messageType = gcm.getMessageType(intent);
        // An intent with no extras leads to no action.
        if (!extras.isEmpty()) {
            // Send-error and deleted messages lead to no action.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType) && !OccApplication.isActivityVisible()) {
                // Builds a title such as "New chat request from Visitor". For an unlisted type
                // like "chat_ended" it yields "New  from Bob", but sendNotification then posts
                // nothing because checkNotification rejects that type.
                StringBuilder msg = new StringBuilder();
                msg.append("New ");
                if(type.equals("chat_request"))
                    msg.append("chat request");
                else if(type.equals("chat_new_message"))
                    msg.append("chat message");
                else if(type.equals("offline_message"))
                    msg.append("offline message");
                else if(type.equals("missed_request"))
                    msg.append("missed request");
                msg.append(" from ").append(name);
                sendNotification(msg.toString());
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType) && (checkInAppNotification(type) || type.equals("chat_ended") || type.equals("disconnected"))) {
                // Every screen gets the payload; only screens with a registered receiver actually
                // receive it.
                MainActivity.gcmUpdateActivity(getApplicationContext(),type,message,id,name);
                VisitorsActivity.gcmUpdateActivity(getApplicationContext(),type,message,id,name);
                VisitorActivity.gcmUpdateActivity(getApplicationContext(),type,message,id,name);
                OperatorsActivity.gcmUpdateActivity(getApplicationContext(),type,message,id,name);
                ChatsActivity.gcmUpdateActivity(getApplicationContext(),type,message,id,name);
                ChatActivity.gcmUpdateActivity(getApplicationContext(),type,message,id,name);
                RequestsActivity.gcmUpdateActivity(getApplicationContext(),type,message,id,name);
                RequestActivity.gcmUpdateActivity(getApplicationContext(),type,message,id,name);
            }
        }
    }
    /**
     * Sends a GET request such as "?_id=A&_sid=B&action=inactive&time=86400&away=0&hidden=0". The
     * response is read only so it can be logged.
     */
    private void doDestroy(String doDelay){
        url = getResources().getString(R.string.api_url);
        id = sharedpreferences.getString(getResources().getString(R.string._id), null);
        sid = sharedpreferences.getString(getResources().getString(R.string._sid), null);
        idle = sharedpreferences.getString(getResources().getString(R.string.idleTime),"0");
        hidden = sharedpreferences.getString(getResources().getString(R.string.hiddenTime),"0");
        // Unset preferences default to "0" for idle and hidden, and to "86400" for offline.
        offline = sharedpreferences.getString(getResources().getString(R.string.offlineTime), "86400");
        String done = new String();
        String urll = url + "?"
                + "_id=" + sharedpreferences.getString(getResources().getString(R.string._id), null)
                + "&_sid=" + sid + "&action=inactive&time="+offline+"&away="+idle+"&hidden="+hidden;
        BufferedReader reader = null;

        try {
            // Defined URL  where to send data
            Log.d("OCC LOG","INACTIVE BG "+urll);
            URL url = new URL(urll);
            URLConnection uc = url.openConnection();
            // The request is made on connect and getInputStream; the body is then read in
            // 1024-character chunks.
            uc.connect();
            // Get the response
            reader = new BufferedReader( new InputStreamReader(uc.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            int read=0;
            char[] chars = new char[1024];
            while((read=reader.read(chars))!=-1) buffer.append(chars, 0, read);
            done = buffer.toString();
            Log.d("OCC LOG","INACTIVE DONE "+done);

        } catch (Exception e) {
            Log.d("OCC LOG",e.getMessage());
            e.printStackTrace();
        } finally {
            // The reader is closed in finally whether or not the request succeeded.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * Posts a notification only when checkNotification passes for the current type. Chat types
     * open the chats list; offline_message and missed_request open the requests list with the
     * boolean extra set to true or false.
     */
    private void sendNotification(String msg) {
        mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        if(checkNotification(type)) {
            Intent notificationIntent;
            if(type.equals("chat_request") || type.equals("chat_new_message")){
                notificationIntent = new Intent(this, ChatsActivity.class);
            }
            else if(type.equals("missed_request") || type.equals("offline_message")){
                notificationIntent = new Intent(this, RequestsActivity.class);
                if(type.equals("offline_message"))
                    notificationIntent.putExtra(getString(R.string.doBolean), true);
                else
                    notificationIntent.putExtra(getString(R.string.doBolean), false);
            }
            else
                notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.putExtra("message",msg);
            // With CLEAR_TOP plus SINGLE_TOP, an existing instance of the target is brought
            // forward and reused instead of a new one being stacked.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per target activity
            // and replaces its extras with the latest message.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.app_logo)
                    .setContentTitle(getString(R.string.app_name_label))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    .setContentText(msg).setLights(0x00000004, 30000, 30000);
            // The sound is played directly through a Ringtone instead of being set on the builder;
            // any failure is only printed.
            if(checkSound(type))
            {
                try {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                    r.play();
                }catch(Exception e){ e.printStackTrace();}
            }
            if(checkVibrate(type)) {
                // The first value is the delay before vibrating; after that, values alternate
                // between on and off durations in milliseconds.
                long[] pattern = {500, 110, 500, 110, 450, 110, 200, 110, 170, 40, 450, 110, 200, 110, 170, 40, 500};
                mBuilder.setVibrate(pattern);
            }
            // Tapping the notification dismisses it.
            mBuilder.setAutoCancel(true);
            mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
            if(contentIntent!=null)
                mBuilder.setContentIntent(contentIntent);
            // Reusing NOTIFICATION_ID replaces any notification this service has already shown.
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
    }
    /**
     * Returns true only for the four known types when the matching preference is true or unset;
     * for example "chat_ended" gives false.
     */
    private boolean checkNotification(String type) {
        SharedPreferences sharedpreferences = getSharedPreferences("OCCPREFERENCES", Context.MODE_PRIVATE);
        return (type.equals("missed_request") && sharedpreferences.getBoolean(getString(R.string.notificationMissed), true)
                || type.equals("offline_message") && sharedpreferences.getBoolean(getString(R.string.notificationOffline), true)
                || type.equals("chat_new_message") && sharedpreferences.getBoolean(getString(R.string.notificationMessage), true)
                || type.equals("chat_request") && sharedpreferences.getBoolean(getString(R.string.notificationChat), true));
    }
    /**
     * Gates the in-app broadcast per type, using the same four types and default-true rule as
     * checkNotification.
     */
    private boolean checkInAppNotification(String type) {
        SharedPreferences sharedpreferences = getSharedPreferences("OCCPREFERENCES", Context.MODE_PRIVATE);
        return (type.equals("missed_request") && sharedpreferences.getBoolean(getString(R.string.notificationInAppMissed), true)
                || type.equals("offline_message") && sharedpreferences.getBoolean(getString(R.string.notificationInAppOffline), true)
                || type.equals("chat_new_message") && sharedpreferences.getBoolean(getString(R.string.notificationInAppMessage), true)
                || type.equals("chat_request") && sharedpreferences.getBoolean(getString(R.string.notificationInAppChat), true));
    }
    /**
     * Controls whether the ringtone plays, by the same four types and default-true rule.
     */
    private boolean checkSound(String type) {
        SharedPreferences sharedpreferences = getSharedPreferences("OCCPREFERENCES", Context.MODE_PRIVATE);
        return (type.equals("missed_request") && sharedpreferences.getBoolean(getString(R.string.notificationSoundMissed), true)
                || type.equals("offline_message") && sharedpreferences.getBoolean(getString(R.string.notificationSoundOffline), true)
                || type.equals("chat_new_message") && sharedpreferences.getBoolean(getString(R.string.notificationSoundMessage), true)
                || type.equals("chat_request") && sharedpreferences.getBoolean(getString(R.string.notificationSoundChat), true));
    }
    /**
     * Controls whether the vibration pattern is set, by the same four types and default-true rule.
     */
    private boolean checkVibrate(String type) {
        SharedPreferences sharedpreferences = getSharedPreferences("OCCPREFERENCES", Context.MODE_PRIVATE);
        return (type.equals("missed_request") && sharedpreferences.getBoolean(getString(R.string.notificationVibrateMissed), true)
                || type.equals("offline_message") && sharedpreferences.getBoolean(getString(R.string.notificationVibrateOffline), true)
                || type.equals("chat_new_message") && sharedpreferences.getBoolean(getString(R.string.notificationVibrateMessage), true)
                || type.equals("chat_request") && sharedpreferences.getBoolean(getString(R.string.notificationVibrateChat), true));
    }
}
