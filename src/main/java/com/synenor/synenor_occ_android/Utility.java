/*
 * Provides shared helpers for the app's screens and service: MD5 hex hashing, a connectivity
 * check, the header status icons and count badges, animated drop-down panels and a chat request
 * popup, relative time text, and in-app notification sound and vibration chosen per event type
 * from preferences. An instance keeps a context, an activity and a preferences object, and most
 * methods read these fields, so the constructor must match the caller: the one-argument form needs
 * an Activity, and the service uses the two-argument form with a context that has no screen.
 * parseQtyList stores server counts in preferences and then calls setQtyLabels to show them.
 * NotificationBroadcastReciver sends each event type to a popup, a small chat or a toast, and
 * doNotification plays the matching sound and vibration.
 */
package com.synenor.synenor_occ_android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Utility {
    private static boolean offline = false;
    /**
     * Guards toggleListAnmiation against re-entry: it is set at the start of a toggle and cleared
     * at the end, so a call made while a toggle is running returns without doing anything.
     */
    public boolean headerListViewWorking = false;

    protected Context context = null;
    protected SharedPreferences sharedpreferences = null;
    protected Activity activity = null;

    Utility() {
    }

    /**
     * Needs an Activity; the cast throws ClassCastException for any other context.
     */
    Utility(Context cont) {
        this.context = cont;
        this.activity = (Activity) cont;
    }

    /**
     * Used when the caller also needs preferences, which the session, notification and
     * preference-check methods read from this instance.
     */
    Utility(Context cont, SharedPreferences sp) {
        this.context = cont;
        this.sharedpreferences = sp;
        // The service builds a login with the application context, which has no screen.
        this.activity = cont instanceof Activity ? (Activity) cont : null;
    }

    public static String getMD5EncryptedString(String encTarget) {
        MessageDigest mdEnc = null;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        mdEnc.update(encTarget.getBytes(Charset.forName("UTF-8")));
        // Signum 1 makes the digest a positive number, but toString(16) drops leading zero
        // nibbles, so a digest whose first byte is below 0x10 yields 31 or fewer hex digits.
        String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
        // left-pad the hex digest to 32 characters
        while (md5.length() < 32) {
            md5 = "0" + md5;
        }

        return md5;
    }

    /**
     * Reports offline (true) when there is no context; otherwise returns false as soon as either
     * the mobile or the Wi-Fi network reports CONNECTED.
     */
    public boolean isOffline() {
        Boolean offline = true;
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // ARE WE CONNECTED TO THE NET
            if(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED || cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState()==NetworkInfo.State.CONNECTED) {
                offline = false;
            }
        }
        return offline;
    }

    /**
     * Sets the header status controls from the stored user status: "online", "away" or "hidden"
     * each select one checkbox and the matching icon on the left header button.
     */
    public void restoreViewData(SharedPreferences sharedpreferences, Activity activity) {
        String userStatus = sharedpreferences.getString(activity.getString(R.string.user_status), "");
        Log.d("OCC", userStatus);
        // Runs only on layouts that contain the status checkboxes; all three are cleared first so
        // exactly one is checked when the status is known, and none (with the icon unchanged) for
        // an empty or unknown status.
        if (activity.findViewById(R.id.headerOnlineCheckbox) != null) {
            ((CheckBox) activity.findViewById(R.id.headerOnlineCheckbox)).setChecked(false);
            ((CheckBox) activity.findViewById(R.id.headerIdleCheckbox)).setChecked(false);
            ((CheckBox) activity.findViewById(R.id.headerHiddenCheckbox)).setChecked(false);

            if (userStatus.equals("online")) {
                ((ImageButton) activity.findViewById(R.id.headerLeftButtonImage)).setImageResource(R.drawable.online);
                ((CheckBox) activity.findViewById(R.id.headerOnlineCheckbox)).setChecked(true);
            } else if (userStatus.equals("away")) {
                ((ImageButton) activity.findViewById(R.id.headerLeftButtonImage)).setImageResource(R.drawable.idle);
                ((CheckBox) activity.findViewById(R.id.headerIdleCheckbox)).setChecked(true);
            } else if (userStatus.equals("hidden")) {
                ((ImageButton) activity.findViewById(R.id.headerLeftButtonImage)).setImageResource(R.drawable.hidden);
                ((CheckBox) activity.findViewById(R.id.headerHiddenCheckbox)).setChecked(true);
            }
        }
    }

    /**
     * Reads a server XML count list, counts visitors, chats and other operators, stores these and
     * the missed or offline counts from the info element in preferences, and then refreshes the
     * count labels.
     */
    public void parseQtyList(String xmlString, Context context, SharedPreferences sharedpreferences) throws XmlPullParserException, IOException {
        // The operator's own id; their own item is left out of the operator count.
        String operatorId = sharedpreferences.getString(context.getString(R.string._id), null);
        int qtyVisitors = 0;
        int qtyChats = 0;
        int qtyOperators = 0;
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();

        parser.setInput(new StringReader(xmlString));

        SharedPreferences.Editor editor = sharedpreferences.edit();

        int eventType = parser.getEventType();
        // Chooses which count an item element feeds: a list tag turns visitor and chat counting
        // on, an operator tag turns operator counting on. It starts true, so items before either
        // tag count as visitors or chats.
        boolean doVisitors = true;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            // getName is only used on START_TAG events, where it holds the element name.
            String tagname = parser.getName();

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (tagname.equals("info")) {
                        // The info element's attributes are stored as received, without conversion
                        // to numbers.
                        editor.putString(context.getString(R.string.qtyMissed), parser.getAttributeValue(null, "qtyMissed"));
                        editor.putString(context.getString(R.string.qtyMissedNew), parser.getAttributeValue(null, "qtyMissedNew"));
                        editor.putString(context.getString(R.string.qtyOffline), parser.getAttributeValue(null, "qtyOffline"));
                        editor.putString(context.getString(R.string.qtyOfflineNew), parser.getAttributeValue(null, "qtyOfflineNew"));
                    } else if (tagname.equals("list")) {
                        doVisitors = true;
                    } else if (tagname.equals("operator")) {
                        doVisitors = false;
                    } else if (tagname.equals("item")) {
                        if (doVisitors == true) {
                            // Both "chat" and "request" items count as chats, "visitor" items
                            // count as visitors, and items of any other type are ignored. Example:
                            // under list, items of type chat, request and visitor, then under
                            // operator two items, one with the operator's own id, give chats 2,
                            // visitors 1, operators 1.
                            if (parser.getAttributeValue(null, "type").equals("chat") || parser.getAttributeValue(null, "type").equals("request")) {
                                qtyChats++;
                            } else if (parser.getAttributeValue(null, "type").equals("visitor")) {
                                qtyVisitors++;
                            }
                        } else {
                            if (!parser.getAttributeValue(null, "id").equals(operatorId)) {
                                qtyOperators++;
                            }
                        }
                    }
                    break;
            }
            eventType = parser.next();
        }

        // The counts are stored as strings because setQtyLabels reads every count back with
        // getString and compares it with "0".
        editor.putString(context.getString(R.string.qtyVisitors), String.valueOf(qtyVisitors));
        editor.putString(context.getString(R.string.qtyOperaors), String.valueOf(qtyOperators));
        editor.putString(context.getString(R.string.qtyChats), String.valueOf(qtyChats));
        // All values are committed before setQtyLabels reads them back from the same preferences.
        editor.commit();
        setQtyLabels(context, sharedpreferences);
    }

    /**
     * Shows each stored count on its badge label, hiding the label while the count is "0"; the
     * requests badge joins new missed and new offline counts.
     */
    public void setQtyLabels(Context context, SharedPreferences sharedpreferences) {
        TextView visitorsQtyLabel;
        TextView operatorsQtyLabel;
        TextView chatsQtyLabel;
        TextView requestsQtyLabel;

        // The label ids depend on the activity's simple class name. Labels missing from the
        // current layout come back null and are skipped. The service's context has no labels.
        if (!(context instanceof Activity)) return;
        // MainActivity has home screen counters; every other activity uses the menu count labels.
        if (context.getClass().getSimpleName().equals("MainActivity")) {
            visitorsQtyLabel = (TextView) ((Activity)context).findViewById(R.id.homeVisitorsQty);
            operatorsQtyLabel = (TextView) ((Activity)context).findViewById(R.id.homeOperatorQty);
            chatsQtyLabel = (TextView) ((Activity)context).findViewById(R.id.homeChatsQty);
            requestsQtyLabel = (TextView) ((Activity)context).findViewById(R.id.homeRequestsQty);
        } else {
            visitorsQtyLabel = (TextView) ((Activity)context).findViewById(R.id.visitorsMenuQtyLabel);
            operatorsQtyLabel = (TextView) ((Activity)context).findViewById(R.id.operatorsMenuQtyLabel);
            chatsQtyLabel = (TextView) ((Activity)context).findViewById(R.id.chatsMenuQtyLabel);
            requestsQtyLabel = (TextView) ((Activity)context).findViewById(R.id.requestsMenuQtyLabel);
        }

        // Missing keys read as "0", so a count not yet received leaves its badge hidden.
        String requestsQty = sharedpreferences.getString(context.getString(R.string.qtyMissedNew), "0");
        String offlineQty = sharedpreferences.getString(context.getString(R.string.qtyOfflineNew), "0");
        String visitorsQty = sharedpreferences.getString(context.getString(R.string.qtyVisitors), "0");
        String operatorsQty = sharedpreferences.getString(context.getString(R.string.qtyOperaors), "0");
        String chatsQty = sharedpreferences.getString(context.getString(R.string.qtyChats), "0");

        if (visitorsQtyLabel != null) {
            if (!visitorsQty.equals("0")) {
                visitorsQtyLabel.setVisibility(View.VISIBLE);
                visitorsQtyLabel.setText(visitorsQty);
            } else {
                visitorsQtyLabel.setVisibility(View.INVISIBLE);
            }
        }

        if (operatorsQtyLabel != null) {
            if (!operatorsQty.equals("0")) {
                operatorsQtyLabel.setVisibility(View.VISIBLE);
                operatorsQtyLabel.setText(operatorsQty);
            } else {
                operatorsQtyLabel.setVisibility(View.INVISIBLE);
            }
        }

        if (chatsQtyLabel != null) {
            if (!chatsQty.equals("0")) {
                chatsQtyLabel.setVisibility(View.VISIBLE);
                chatsQtyLabel.setText(chatsQty);
            } else {
                chatsQtyLabel.setVisibility(View.INVISIBLE);
            }
        }

        if (requestsQtyLabel != null) {
            // The requests badge hides when both counts are empty or both are "0".
            if ((requestsQty.equals("") && offlineQty.equals("")) || (requestsQty.equals("0") && offlineQty.equals("0"))) {
                requestsQtyLabel.setVisibility(View.INVISIBLE);
            } else {
                requestsQtyLabel.setVisibility(View.VISIBLE);
                // Each nonzero count is added, joined by a slash when both are present. Example:
                // missed "3" and offline "2" give "3/2"; "3" and "0" give "3"; "0" and "2" give
                // "2".
                StringBuilder text = new StringBuilder();
                if (!requestsQty.equals("") && !requestsQty.equals("0")) {
                    text.append(requestsQty);
                }
                if (!offlineQty.equals("") && !offlineQty.equals("0")) {
                    if (!requestsQty.equals("") && !requestsQty.equals("0")) {
                        text.append("/");
                    }
                    text.append(offlineQty);
                }

                requestsQtyLabel.setText(text.toString());
            }
        }
    }

    /**
     * Shows or hides the header loading indicator; does nothing when the context is not an
     * Activity or the layout has no loader.
     */
    public void loader(boolean show) {
        if (context instanceof Activity && ((Activity) context).findViewById(R.id.headerLoader) != null) {
            if (show) {
                ((Activity) context).findViewById(R.id.headerLoader).setVisibility(View.VISIBLE);
            } else {
                ((Activity) context).findViewById(R.id.headerLoader).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Opens a header drop-down panel when headerListViewState is false and closes it when true.
     * left selects the status panel and also resizes the header, otherwise the panel is picked by
     * activity class name.
     */
    public void toggleListAnmiation(boolean headerListViewState, boolean left) {
        if (!headerListViewWorking) {
            headerListViewWorking = true;
            RelativeLayout dialog = null;
            if (left) {
                // The header is assumed to exist in the layout whenever left is true, since its
                // layout params are used without a null check.
                header head = (header) ((Activity)context).findViewById(R.id.header);
                dialog = (RelativeLayout) ((Activity)context).findViewById(R.id.statusChangeButtons);
                if (headerListViewState || dialog == null) {
                    // A closed status panel shrinks the header to 36 dp, converted to pixels with
                    // rounding: at density 2.0 this is (int) (72 + 0.5) = 72 px, at density 1.5
                    // (int) (54 + 0.5) = 54 px.
                    final float scale = context.getResources().getDisplayMetrics().density;
                    head.getLayoutParams().height = (int) (36 * scale + 0.5f);
                } else {
                    // While open, the header fills its parent so the panel below it has room to
                    // show.
                    head.getLayoutParams().height = LayoutParams.MATCH_PARENT;
                }
            } else {
                // Only VisitorActivity and RequestActivity have a right-side panel; in any other
                // activity dialog stays null and nothing happens.
                if (context.getClass().getSimpleName().equals("VisitorActivity")) {
                    dialog = (RelativeLayout) ((Activity)context).findViewById(R.id.visitorHeaderButtons);
                } else if (context.getClass().getSimpleName().equals("RequestActivity")) {
                    dialog = (RelativeLayout) ((Activity)context).findViewById(R.id.requestHeaderButtons);
                }
            }

            // Opening: the panel is made visible, full height and topmost, and slides in with a
            // 500 ms animation.
            if (!headerListViewState && dialog != null) {
                dialog.setVisibility(View.VISIBLE);
                dialog.getLayoutParams().height = LayoutParams.MATCH_PARENT;
                dialog.bringToFront();
                Animation menuAnimationList = AnimationUtils.loadAnimation(context, R.anim.header_list_animation);
                menuAnimationList.setDuration(500);
                dialog.setAnimation(menuAnimationList);
                dialog.animate();
                dialog.requestLayout();
                menuAnimationList.start();
                // Lets an upward swipe close the panel: the finger must lift more than 150 px
                // above where it touched down. The listener returns true, so the panel consumes
                // all touches it gets.
                dialog.setOnTouchListener (new OnTouchListener() {
                    float y1;
                    int swipeLength = 150;

                    @Override
                    public boolean onTouch(View v, MotionEvent touchevent) {
                        switch (touchevent.getAction()) {
                            // when user first touches the screen we get the y coordinate
                            case MotionEvent.ACTION_DOWN: {
                                y1 = touchevent.getY();
                                break;
                            }
                            case MotionEvent.ACTION_UP: {
                                float y2 = touchevent.getY();

                                //if upward swipe event on screen
                                if (y1 > y2 + swipeLength) {
                                    // headerListViewState is always false inside this listener,
                                    // because it is only attached in the opening branch, so a long
                                    // enough swipe always closes the panel.
                                    if (!headerListViewState) {
                                        toggleListAnmiation(true, left);
                                    }
                                }
                                break;
                            }
                        }
                        return true;
                    }
                });

                // Children are made clickable only while the panel is open, so hidden buttons
                // cannot react to taps.
                for (int i = 0; i < dialog.getChildCount(); i++) {
                    View child = dialog.getChildAt(i);
                    child.setClickable(true);
                }
            } else if (dialog != null) {
                // Closing: height drops to 0 and a 300 ms hide animation runs before the panel
                // turns invisible; the swipe listener is removed and the children stop being
                // clickable.
                dialog.getLayoutParams().height = 0;
                Animation menuAnimationListHide = AnimationUtils.loadAnimation(context, R.anim.header_lost_animation_hide);
                menuAnimationListHide.setDuration(300);
                dialog.setAnimation(menuAnimationListHide);
                dialog.animate();
                menuAnimationListHide.start();
                dialog.setVisibility(View.INVISIBLE);
                dialog.setOnTouchListener (null);

                //make all the items unclickable
                for (int i = 0; i < dialog.getChildCount(); i++) {
                    View child = dialog.getChildAt(i);
                    child.setClickable(false);
                }
            }

            // Reset here because all work above runs in this call; a swipe later starts a new
            // toggle.
            headerListViewWorking = false;
        }
    }

    /**
     * Hides the panel with no swipe handling, leaving its touch listener and the children's
     * clickable state as they are.
     */
    public void toggleViewVisibility(RelativeLayout dialog) {
        toggleViewVisibility(false, dialog, 0);
    }

    public void toggleViewVisibility(boolean is, RelativeLayout dialog, int height) {
        toggleViewVisibility(is, dialog, height, false);
    }

    /**
     * Shows the panel at the given height with a 500 ms animation when is is true, else collapses
     * it to height 0 with a 300 ms animation. Only when swipe is true does it also attach or
     * remove the swipe-to-close listener and switch child clickability.
     */
    public void toggleViewVisibility(boolean is, RelativeLayout dialog, int height, boolean swipe) {
        if (dialog != null) {
            if (is) {
                dialog.setVisibility(View.VISIBLE);
                dialog.getLayoutParams().height = height;
                dialog.bringToFront();
                Animation menuAnimationList = AnimationUtils.loadAnimation(context, R.anim.header_list_animation);
                menuAnimationList.setDuration(500);
                dialog.setAnimation(menuAnimationList);
                dialog.animate();
                dialog.requestLayout();
                menuAnimationList.start();

                if (swipe) {
                    dialog.setOnTouchListener(new OnTouchListener() {
                        float y1;
                        int swipeLength = 150;

                        @Override
                        public boolean onTouch(View v, MotionEvent touchevent) {
                            switch (touchevent.getAction()) {
                                // when user first touches the screen we get the y coordinate
                                case MotionEvent.ACTION_DOWN: {
                                    y1 = touchevent.getY();
                                    break;
                                }
                                case MotionEvent.ACTION_UP: {
                                    float y2 = touchevent.getY();

                                    //if upward swipe event on screen
                                    if (y1 > y2 + swipeLength) {
                                        // Closes with swipe set, so the listener is removed and
                                        // the children stop being clickable.
                                        toggleViewVisibility(false, dialog, height, true);
                                    }
                                    break;
                                }
                            }
                            return true;
                        }
                    });

                    for (int i = 0; i < dialog.getChildCount(); i++) {
                        View child = dialog.getChildAt(i);
                        child.setClickable(true);
                    }
                }

            } else {
                dialog.getLayoutParams().height = 0;
                Animation menuAnimationListHide = AnimationUtils.loadAnimation(context, R.anim.header_lost_animation_hide);
                menuAnimationListHide.setDuration(300);
                dialog.setAnimation(menuAnimationListHide);
                dialog.animate();
                menuAnimationListHide.start();
                dialog.setVisibility(View.INVISIBLE);

                if (swipe) {
                    //make all the items unclickable
                    dialog.setOnTouchListener(null);
                    for (int i = 0; i < dialog.getChildCount(); i++) {
                        View child = dialog.getChildAt(i);
                        child.setClickable(false);
                    }
                }
            }
        }
    }

    /**
     * Replaces this instance's stored context and preferences before checking, so later calls on
     * the instance also use the new ones.
     */
    public boolean isSessionTimeout(String responce, Context cont, SharedPreferences sp) {
        this.context = cont;
        this.sharedpreferences = sp;
        return isSessionTimeout(responce);
    }

    /**
     * Detects the server's session timeout reply by exact match on "Session Timeout". When it
     * matches, it starts a new login with the stored context and preferences, shows a toast, hides
     * the header loader and returns true so the caller can skip processing the reply.
     */
    public boolean isSessionTimeout(String responce) {
        boolean timedOut = false;
        if (responce.equals("Session Timeout")) {
            new login(context, sharedpreferences).execute();
            Toast.makeText(context.getApplicationContext(), "Your session has expired. Reloading...", Toast.LENGTH_SHORT).show();
            loader(false);
            timedOut = true;
        }

        return timedOut;
    }

    /**
     * Turns a timestamp in "MM/dd/yyyy hh:mm aa" form (12-hour clock with AM/PM marker) into text
     * such as "2 days ago", using the largest whole unit that is at least 1.
     */
    public String getDate(String dateString) {
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm aa");
        try {
            Date value = df.parse(dateString);
            Date now = new Date();
            // Each unit is truncated separately from the same gap. Example: a gap of 90 minutes
            // gives days 0 and hours 1, so the result is "1 hour ago"; a gap of 30 seconds gives 0
            // in all three and falls through to "just now".
            long days = TimeUnit.MILLISECONDS.toDays(now.getTime() - value.getTime());
            long hours = TimeUnit.MILLISECONDS.toHours(now.getTime() - value.getTime());
            long minutes = TimeUnit.MILLISECONDS.toMinutes(now.getTime() - value.getTime());

            if (days > 0) {
                String tmp = " days ago";
                // A count of exactly 1 takes the singular word.
                if (days < 2) {
                    tmp = " day ago";
                }
                return String.valueOf(days) + tmp;
            } else if (hours > 0) {
                String tmp = " hours ago";
                if (hours < 2) {
                    tmp = " hour ago";
                }
                return String.valueOf(hours) + tmp;
            } else if (minutes > 0) {
                String tmp = " minutes ago";
                if (minutes < 2) {
                    tmp = " minute ago";
                }
                return String.valueOf(minutes) + tmp;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Also returned when parsing fails and when the time is in the future, since every
        // difference is then 0 or negative.
        return "just now";
    }

    /**
     * Shows the chat request popup with the visitor's name and message, plays the chat request
     * notification and closes the popup itself after 10 seconds. The buttons accept the chat, open
     * the visitor's details or dismiss the popup.
     */
    public void showChatPopup(final String visitorId, String name, String message) {
        doNotification("chat_request");
        // The header is expanded to full height first so the popup has room to show.
        header head = (header) ((Activity) context).findViewById(R.id.header);
        if (head != null) {
            head.getLayoutParams().height = LayoutParams.MATCH_PARENT;
        }
        final RelativeLayout chatPopup = (RelativeLayout) activity.findViewById(R.id.chatPopup);
        final TextView chatPopupName = (TextView) activity.findViewById(R.id.chatPopupName);
        final TextView chatPopupMessage = (TextView) activity.findViewById(R.id.chatPopupText);
        toggleViewVisibility(true, chatPopup, LayoutParams.MATCH_PARENT);

        // An empty name or message keeps the text already in the view.
        if (!name.equals("")) {
            chatPopupName.setText(name);
        }

        if (!message.equals("")) {
            chatPopupMessage.setText(message);
        }

        final Button chatPopupAccept = (Button) activity.findViewById(R.id.popupAccept);
        final Button chatPopupInfo = (Button) activity.findViewById(R.id.popupInfo);
        final Button chatPopupClose = (Button) activity.findViewById(R.id.popupCancel);

        // Accepting closes the popup and opens ChatActivity with the visitor id as the chat id and
        // the chat type "request".
        chatPopupAccept.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ChatActivity.class);
                final RelativeLayout chatPopup = (RelativeLayout) activity.findViewById(R.id.chatPopup);
                intent.putExtra(context.getString(R.string.chatIdString), visitorId);
                intent.putExtra(context.getString(R.string.chatTypeString), "request");
                toggleViewVisibility(false, chatPopup, 0);
                activity.startActivity(intent);
            }
        });

        // Info closes the popup and opens VisitorActivity for this visitor id, with the
        // visitorIdOnly extra set to true.
        chatPopupInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final RelativeLayout chatPopup = (RelativeLayout) activity.findViewById(R.id.chatPopup);
                toggleViewVisibility(false, chatPopup, 0);
                Intent intent = new Intent(context, VisitorActivity.class);
                intent.putExtra(context.getString(R.string.visitorIdString), visitorId);
                intent.putExtra(context.getString(R.string.visitorIdOnly), true);
                activity.startActivity(intent);
            }
        });

        chatPopupClose.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                final RelativeLayout chatPopup = (RelativeLayout) activity.findViewById(R.id.chatPopup);
                toggleViewVisibility(false, chatPopup, 0);
            }
        });

        // hide the popup automatically after 10 seconds
        Handler handler = new Handler();
        // The Handler posts to the calling thread's looper, so this runs on the UI thread when
        // called from it. The close runs even if the popup was already dismissed, and then just
        // collapses it again.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final RelativeLayout chatPopup = (RelativeLayout) activity.findViewById(R.id.chatPopup);
                toggleViewVisibility(false, chatPopup, 0);
            }
        }, 10000);
    }

    /**
     * Hides the soft keyboard by using the window token of the view that has focus; does nothing
     * if no view has focus.
     */
    public void hideKeyboard() {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Starts OccInstanceIDListenerService with doDestroy set to "2", only while OccApplication
     * reports no visible activity.
     */
    public void delayInacitve() {
        if (!OccApplication.isActivityVisible()) {
            Intent intent = new Intent(context, OccInstanceIDListenerService.class);
            intent.putExtra("doDestroy", "2");
            context.startService(intent);
        }
    }

    /**
     * Same as delayInacitve but sends doDestroy "1"; nothing is sent while an activity is visible.
     */
    public void doDeytroy() {
        if (!OccApplication.isActivityVisible()) {
            Intent intent = new Intent(context, OccInstanceIDListenerService.class);
            intent.putExtra("doDestroy", "1");
            context.startService(intent);
        }
    }

    /**
     * True when the event type is one of the four known types and its sound preference is on.
     * Unset preferences count as on, and unknown types always return false. Example:
     * "chat_request" with notificationSoundChat never set returns true.
     */
    protected boolean checkInAppSound(String type) {
        return (type.equals("missed_request") && sharedpreferences.getBoolean(context.getString(R.string.notificationSoundMissed), true)) ||
                (type.equals("offline_message") && sharedpreferences.getBoolean(context.getString(R.string.notificationSoundOffline), true)) ||
                (type.equals("chat_new_message") && sharedpreferences.getBoolean(context.getString(R.string.notificationSoundMessage), true)) ||
                (type.equals("chat_request") && sharedpreferences.getBoolean(context.getString(R.string.notificationSoundChat), true));
    }

    /**
     * Same rule as checkInAppSound but with the per-type vibration preferences.
     */
    protected boolean checkInAppVibrate(String type) {
        return (type.equals("missed_request") && sharedpreferences.getBoolean(context.getString(R.string.notificationVibrateMissed), true)) ||
                (type.equals("offline_message") && sharedpreferences.getBoolean(context.getString(R.string.notificationVibrateOffline), true)) ||
                (type.equals("chat_new_message") && sharedpreferences.getBoolean(context.getString(R.string.notificationVibrateMessage), true)) ||
                (type.equals("chat_request") && sharedpreferences.getBoolean(context.getString(R.string.notificationVibrateChat), true));
    }

    /**
     * Same rule but with the per-type in-app display preferences, which decide whether
     * NotificationBroadcastReciver shows anything for a type.
     */
    private boolean checkInAppNotification(String type) {
        return (type.equals("missed_request") && sharedpreferences.getBoolean(context.getString(R.string.notificationInAppMissed), true)) ||
                (type.equals("offline_message") && sharedpreferences.getBoolean(context.getString(R.string.notificationInAppOffline), true)) ||
                (type.equals("chat_new_message") && sharedpreferences.getBoolean(context.getString(R.string.notificationInAppMessage), true)) ||
                (type.equals("chat_request") && sharedpreferences.getBoolean(context.getString(R.string.notificationInAppChat), true));
    }

    /**
     * Sends an incoming event to its in-app display. A chat request opens the popup, which plays
     * its own notification. Missed and offline requests and new chat messages open the header's
     * small chat and then play the notification. A type whose display preference is off shows
     * nothing.
     */
    protected void NotificationBroadcastReciver(String id, String type, String name, String message) {
        Log.d("OCC", "NOTIFICATION " + type);

        if (type.equals("chat_request") && checkInAppNotification(type)) {
            showChatPopup(id, name, message);
        } else  if ((type.equals("offline_message") || type.equals("missed_request")) && checkInAppNotification(type)) {
            header head = (header) activity.findViewById(R.id.header);
            String title = "New missed request from " + name;
            if (type.equals("offline_message")) {
                title = "New offline request from " + name;
            }
            // Sound and vibration follow only when the layout has a header, so screens without one
            // stay silent.
            if (head != null) {
                head.openSmallChat(title, message);
                doNotification(type);
            }
        } else if (type.equals("chat_new_message") && checkInAppNotification(type)) {
            header head = (header) activity.findViewById(R.id.header);
            String title = "New chat message from " + name;
            if (head != null) {
                head.openSmallChat(title, message);
                doNotification(type);
            }
        } else if (type.equals("disconnected")) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Plays the default notification sound on the notification stream, then vibrates for 500 ms.
     * Each part depends on its own preference for the type. A failure to set up the player is
     * logged, the player is released and no sound plays.
     */
    protected void doNotification(String type) {
        if (checkInAppSound(type)) {
            Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Each call uses its own player; the completion listener stops and releases it once
            // the sound ends.
            MediaPlayer mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(context, defaultRingtoneUri);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                // prepare is synchronous, so start below can be called right away.
                mediaPlayer.prepare();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        mp.stop();
                        mp.release();
                    }
                });
                mediaPlayer.start();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                mediaPlayer.release();
            } catch (SecurityException e) {
                e.printStackTrace();
                mediaPlayer.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                mediaPlayer.release();
            } catch (IOException e) {
                e.printStackTrace();
                mediaPlayer.release();
            }
        }

        if (checkInAppVibrate(type)) {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibration does not depend on the sound step and runs even if the player failed.
            v.vibrate(500);
        }
    }
}
