/*
 * Drives the app's handling of push messages sent through the push helper. It covers registration
 * at sign-in, system notifications when no screen is visible and in-app popups when one is. It
 * also covers the chat screen reloading and ending, signing in again or returning to the login
 * form after a disconnect, and the popup during an invite chat. Posted notifications are read from
 * the notification manager's shadow. Preferences switched off mid-test show which setting silences
 * which channel.
 */
package com.synenor.synenor_occ_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PushTest extends AppHarness {

    @Test
    public void signInRegistersWithGcmAndSendsTheToken() {
        home();
        signedInFully("2");
        // After the full sign-in, the stored registration token must equal the token the server
        // holds for operator 2.
        String token = prefs().getString(context.getString(R.string.gcm_registration_id), null);
        assertNotNull(token);
        assertEquals(token, server.operators.get("2").gcmToken);
    }

    @Test
    public void withNoScreenVisibleAMessagePostsANotificationThatOpensItsScreen() {
        home();
        // Pausing and stopping the main screen leaves no screen visible, which is the case where
        // messages post notifications instead of popups.
        mainScreen.pause().stop();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Each row holds the message type, the key of its text, the expected notification text,
        // the screen the notification opens, and the boolean expected under doBolean, or null
        // where that extra is not checked.
        String[][] messages = {
                {"chat_request", "question", "New chat request from Anna", ChatsActivity.class.getName(), null},
                {"chat_new_message", "message", "New chat message from Anna", ChatsActivity.class.getName(), null},
                {"missed_request", "question", "New missed request from Anna", RequestsActivity.class.getName(), "false"},
                {"offline_message", "question", "New offline message from Anna", RequestsActivity.class.getName(), "true"}};
        for (String[] m : messages) {
            // Cancelling first lets onlyNotification demand exactly one notification for each
            // message.
            notifications().cancelAll();
            push(m[0], "21", "Anna", m[1], "Hello?");
            Notification posted = onlyNotification();
            assertEquals(m[2], shadowOf(posted).getContentText());
            Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
            assertEquals(m[3], opens.getComponent().getClassName());
            if (m[4] != null) {
                // The default passed to getBooleanExtra is the opposite of the expected value, so
                // a missing extra fails the assert.
                assertEquals(Boolean.parseBoolean(m[4]), opens.getBooleanExtra(context.getString(R.string.doBolean), !Boolean.parseBoolean(m[4])));
            }
            // The notification carries its own vibration pattern while the default sound and
            // vibrate flags stay clear.
            assertNotNull(posted.vibrate);
            assertEquals(0, posted.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
        }

        // With chat notifications off, a chat request posts nothing. With missed vibration off, a
        // missed request still posts but without a pattern. An empty name is shown as "Visitor".
        prefs().edit().putBoolean(context.getString(R.string.notificationChat), false)
                .putBoolean(context.getString(R.string.notificationVibrateMissed), false).commit();
        notifications().cancelAll();
        push("chat_request", "21", "Anna", "question", "Hello?");
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        push("missed_request", "7", "", "question", "Prices?");
        assertEquals("New missed request from Visitor", shadowOf(onlyNotification()).getContentText());
        assertNull(onlyNotification().vibrate);
    }

    @Test
    public void withAScreenVisibleAChatRequestShowsThePopup() {
        MainActivity main = home();
        push("chat_request", "21", "Anna Berger", "question", "How long is delivery?");
        assertEquals(View.VISIBLE, main.findViewById(R.id.chatPopup).getVisibility());
        // No broadcast whose action starts with "gcmUpdate" may have been sent, so screen updates
        // stay inside the app.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertFalse("screen updates stay in the app", sent.getAction().startsWith("gcmUpdate"));
        }
        assertEquals("Anna Berger", text(main, R.id.chatPopupName));
        assertEquals("How long is delivery?", text(main, R.id.chatPopupText));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // The info button hides the popup and opens the visitor screen for the requester, whose
        // city is then loaded.
        main.findViewById(R.id.popupInfo).performClick();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.chatPopup).getVisibility());
        VisitorActivity visitor = follow(VisitorActivity.class);
        waitFor("the visitor", () -> text(visitor, R.id.visitor_city_text).equals("Berlin"));

        push("chat_request", "21", "Anna Berger", "question", "Hello?");
        // Accepting opens the chat screen as a request, and the server ends up recording operator
        // 2 on chat 21.
        main.findViewById(R.id.popupAccept).performClick();
        ChatActivity chat = follow(ChatActivity.class);
        assertEquals("request", chat.type);
        waitFor("the accept", () -> "2".equals(server.chats.get("21").operatorId));

        push("chat_request", "21", "Anna Berger", "question", "Hello?");
        // Left alone, the popup hides by itself after ten clock units.
        clockRuns(10);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.chatPopup).getVisibility());

        // With the in-app chat setting off, no popup shows.
        prefs().edit().putBoolean(context.getString(R.string.notificationInAppChat), false).commit();
        push("chat_request", "21", "Anna Berger", "question", "Hello?");
        assertEquals(View.INVISIBLE, main.findViewById(R.id.chatPopup).getVisibility());
    }

    @Test
    public void withAScreenVisibleOtherMessagesShowInTheSmallPopup() {
        MainActivity main = home();
        String[][] messages = {
                {"missed_request", "question", "New missed request from Eva", "Prices?"},
                {"offline_message", "question", "New offline request from Eva", "Invoice?"},
                {"chat_new_message", "message", "New chat message from Eva", "Still there?"}};
        for (String[] m : messages) {
            push(m[0], "22", "Eva", m[1], m[3]);
            assertEquals(View.VISIBLE, main.findViewById(R.id.smallPopup).getVisibility());
            assertEquals(m[2], text(main, R.id.smallPopupTitle));
            assertEquals(m[3], text(main, R.id.smallPopupText));
            // Each small popup makes the Vibrator service run for 500 ms and hides again after ten
            // clock units.
            assertEquals(500, shadowOf((android.os.Vibrator) context.getSystemService(android.content.Context.VIBRATOR_SERVICE)).getMilliseconds());
            clockRuns(10);
            assertEquals(View.INVISIBLE, main.findViewById(R.id.smallPopup).getVisibility());
        }

        // With the in-app missed setting off, a missed request shows no small popup.
        prefs().edit().putBoolean(context.getString(R.string.notificationInAppMissed), false).commit();
        push("missed_request", "7", "Eva", "question", "Prices?");
        assertEquals(View.INVISIBLE, main.findViewById(R.id.smallPopup).getVisibility());

        // GCM's own notice of deleted messages carries no type.
        push(null, null, null, "message_type", GoogleCloudMessaging.MESSAGE_TYPE_DELETED);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.smallPopup).getVisibility());
    }

    @Test
    public void theChatScreenReloadsOnANewMessageAndEndsWhenTheChatEnds() {
        ChatActivity chat = openChat(1);
        ListView transcript = (ListView) chat.findViewById(R.id.chatList);
        waitFor("the transcript", () -> transcript.getCount() == 3);

        // The visitor's line is added on the server before the push, so the reload the push causes
        // finds a fourth line.
        visitorWrites("22", "Louis Martin", "Are you there?");
        push("chat_new_message", "22", "Louis Martin", "message", "Are you there?");
        waitFor("the new line", () -> transcript.getCount() == 4);

        // On chat end the description is shown as a toast, the close button appears and the send
        // box hides.
        push("chat_ended", "22", "Louis Martin", "description", "The visitor left the chat");
        assertEquals("The visitor left the chat", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chatCloseHeaderButton).getVisibility());
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.chatSendBox).getVisibility());
    }

    @Test
    public void aDisconnectedMessageWithTheNameSignsInAgainWithTheRememberedPassword() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Ticking Remember me keeps the password so that a disconnect can sign in again.
        tap(main, "Remember me");
        signIn(main, "1001", "carol", "carol123");
        signedInFully("4");
        // Sessions and operator 4's token are wiped only after pending calls end. The second
        // signedInFully can then pass only if the app signs in again. The final assert shows
        // exactly one session remains, the one whose id the app stored.
        queuedCallsEnd();
        server.sessions.clear();
        server.operators.get("4").gcmToken = null;

        push("disconnected", "4", "Carol White", "description", "Signed in on another device");
        signedInFully("4");
        assertEquals(Collections.singleton(prefs().getString(context.getString(R.string._sid), null)), server.sessions.keySet());
    }

    @Test
    public void aDisconnectedMessageWithoutARememberedPasswordEndsOnTheLoginForm() {
        home();
        push("disconnected", "2", "Alice Smith", "description", "Signed in on another device");
        waitFor("the login form", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The login form must be started with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        MainActivity form = follow(MainActivity.class);
        assertEquals("Wrong account, login name or password", ShadowToast.getTextOfLatestToast());
        assertNotNull(form.findViewById(R.id.loginButton));
        // The stored login flag must be false; the default of true makes a missing key fail too.
        assertFalse(prefs().getBoolean(context.getString(R.string.login), true));

        // With no name in the message, its description is shown as the toast.
        push("disconnected", "2", null, "description", "You were disconnected");
        assertEquals("You were disconnected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inInviteModeAnotherVisitorsRequestGoesToThePopup() {
        home();
        // While an invite chat with visitor 13 is open, another visitor's request shows in the
        // chat screen's popup. requestId stays "0" and no invite-accepted toast appears, so the
        // request is not taken as the invite's answer.
        ChatActivity chat = inviteChat("13");
        push("chat_request", "21", "Anna Berger", "question", "Hello?");
        waitFor("the popup", () -> chat.findViewById(R.id.chatPopup).getVisibility() == View.VISIBLE);
        assertEquals("Anna Berger", text(chat, R.id.chatPopupName));
        assertEquals("0", chat.requestId);
        assertFalse("Visitor accepted invite".equals(ShadowToast.getTextOfLatestToast()));
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    }

    /**
     * Asserts that exactly one notification is posted and returns it.
     */
    private Notification onlyNotification() {
        List<Notification> all = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }
}
