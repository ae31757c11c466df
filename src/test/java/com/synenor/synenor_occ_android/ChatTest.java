/*
 * Drives the chat screen against the seeded OccServer with taps, typed text and key events, and
 * checks both the screen and the server's records. The app's calls run in background tasks, so
 * each step waits for the server's state or the screen's rows rather than asserting at once. Chat
 * 21 is the first row of the chats list and a waiting request; chat 22 is the second, with visitor
 * 12. The invite test uses visitor 13. The helpers at the end reopen the screen, read transcript
 * rows and fill the message box.
 */
package com.synenor.synenor_occ_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import occserver.OccServer;

public class ChatTest extends AppHarness {

    @Test
    public void openingARequestAcceptsItShowsTheTranscriptAndSendAndEnterSend() {
        ChatActivity chat = openChat(0);
        // Opening row 0 accepts chat 21, and the server records the signed-in operator, id 2, as
        // its operator.
        OccServer.Chat onServer = server.chats.get("21");
        waitFor("the accept", () -> "2".equals(onServer.operatorId));
        waitFor("the transcript", () -> transcript(chat).getChildCount() == 1);
        assertEquals("Hello, how long does delivery to Berlin take?", line(chat, 0));

        // The ampersand checks that the server stores the whole text as typed.
        type(chat, "Two days & a bit");
        chat.findViewById(R.id.chatSendButton).performClick();
        waitFor("the sent line", () -> transcript(chat).getChildCount() == 2);
        // The sent line is index 1, after the visitor's opening line.
        assertEquals("Two days & a bit", onServer.lines.get(1).message);
        assertEquals("-1", onServer.lines.get(1).type);
        assertEquals("", text(chat, R.id.chat_message));

        type(chat, "Anything else?");
        // Enter is dispatched as a press and a release, as a keyboard sends it. The server count
        // of 3 below shows that the pair sends one line, not two.
        chat.findViewById(R.id.chat_message).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        chat.findViewById(R.id.chat_message).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitFor("the line sent with Enter", () -> transcript(chat).getChildCount() == 3);
        assertEquals(3, onServer.lines.size());
    }

    @Test
    public void inviteModeSendsTheFirstLineAsTheInviteAndAdoptsTheVisitorsAnswer() {
        home();
        // The screen is built straight from an invite intent with chat id 0, after home() has
        // signed in.
        ChatActivity chat = inviteChat("13");
        // With no chat yet, the header's menu label stays hidden.
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.headerRightButtonLabel).getVisibility());
        type(chat, "Can I help you?");
        chat.findViewById(R.id.chatSendButton).performClick();
        // In invite mode each send reaches the server as an invitation to visitor 13, not as a
        // chat line. The second send makes a second invitation.
        waitFor("the invitation", () -> server.invitations.size() == 1);
        assertEquals("13", server.invitations.get(0).visitorId);
        assertEquals("Can I help you?", server.invitations.get(0).message);
        type(chat, "Are you still there?");
        chat.findViewById(R.id.chatSendButton).performClick();
        waitFor("the second invitation", () -> server.invitations.size() == 2);
        assertEquals("Are you still there?", server.invitations.get(1).message);

        // Chat 23 for visitor 13 is the visitor's answer, put under the server's lock like the
        // harness's other changes.
        OccServer.Chat answer = new OccServer.Chat();
        answer.id = "23";
        answer.visitorId = "13";
        answer.name = "Olivia Hart";
        synchronized (server) {
            server.chats.put("23", answer);
        }
        // The push update for a chat request reaches the open invite screen, which takes chat 23
        // as its own and shows the menu.
        ChatActivity.gcmUpdateActivity(context, "chat_request", "Yes please", "23", "Olivia Hart");
        waitFor("the adoption", () -> "Visitor accepted invite".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("23", chat.requestId);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.headerRightButtonImage).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.headerRightButtonLabel).getVisibility());

        type(chat, "Hello Olivia");
        chat.findViewById(R.id.chatSendButton).performClick();
        // After the adoption a send adds a line to chat 23 instead of an invitation.
        waitFor("the line", () -> answer.lines.size() == 1);
        // Five seconds of app clock let the transcript's timed poll load that line.
        clockRuns(5);
        waitFor("the transcript to reload", () -> transcript(chat).getChildCount() == 1);

        // After a pause and resume the poll must keep running, so the visitor's new line shows
        // after the next five seconds.
        reopen(chat);
        visitorWrites("23", "Olivia Hart", "Thanks");
        clockRuns(5);
        waitFor("the poll after the screen was left", () -> transcript(chat).getCount() == 2);
    }

    @Test
    public void theKnowledgebaseInsertsAnArticle() {
        ChatActivity chat = openChat(1);
        chat.findViewById(R.id.knowledgebaseToggleButton).performClick();
        ListView list = (ListView) chat.findViewById(R.id.knowledgebaseList);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The toggle shows the knowledgebase list with two categories. Tapping the second,
        // Returns, refills the same list with its two articles.
        waitFor("the categories", () -> list.getChildCount() == 2);
        assertEquals("Returns", ((TextView) list.getChildAt(1)).getText().toString());

        shadowOf(list).performItemClick(1);
        waitFor("the articles", () -> list.getChildCount() == 2);
        assertEquals("How do I return an order?", ((TextView) list.getChildAt(0)).getText().toString());
        shadowOf(list).performItemClick(0);

        // Tapping an article sends its text into the chat as a line: chat 22 goes from three lines
        // to four, with the article at index 3, and the list hides again.
        waitFor("the article line", () -> server.chats.get("22").lines.size() == 4);
        assertEquals("Print the return label from your account and send the parcel back within 30 days.",
                server.chats.get("22").lines.get(3).message);
        assertEquals(View.INVISIBLE, list.getVisibility());
    }

    @Test
    public void theChatMenuMailsTheTranscriptHoldsRingsAndEnds() throws Exception {
        ChatActivity chat = openChat(1);
        OccServer.Chat onServer = server.chats.get("22");
        // The screen loads the visitor's address after it opens, so the test waits for it before
        // mailing.
        waitFor("the visitor's e-mail", () -> "louis@example.com".equals(chat.email));

        // Each action starts by tapping the header's right button to show the menu again.
        chat.findViewById(R.id.headerRightButtonImage).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chatHeaderButtons).getVisibility());
        tap(chat, "E-mail transcript");
        // The server writes each mail into the directory the harness gave it, named by chat id and
        // address.
        File mail = new File("target/stub-mail-test/22-louis@example.com.txt");
        waitFor("the mail", () -> "Email sent to visitor".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new String(Files.readAllBytes(mail.toPath())).contains("Louis Martin: Hi, I want to return my order."));

        chat.findViewById(R.id.headerRightButtonImage).performClick();
        // Hold and its reverse share one menu entry, which reads Activate chat while the chat is
        // on hold.
        tap(chat, "Hold chat");
        waitFor("the hold", () -> onServer.hold);
        chat.findViewById(R.id.headerRightButtonImage).performClick();
        tap(chat, "Activate chat");
        waitFor("the activation", () -> !onServer.hold);

        chat.findViewById(R.id.headerRightButtonImage).performClick();
        tap(chat, "Ring");
        waitFor("the ring", () -> onServer.rings == 1);

        chat.findViewById(R.id.headerRightButtonImage).performClick();
        tap(chat, "End chat");
        waitFor("the end", () -> onServer.ended);
        // An ended chat hides every action but Close and hides the send box; Close goes back to
        // the chats list.
        for (int id : new int[] {R.id.chatHoldHeaderButton, R.id.chatForwardHeaderButton, R.id.chatRingHeaderButton,
                R.id.chatKnowledgebaseHeaderButton, R.id.chatEndHeaderButton}) {
            assertEquals(View.INVISIBLE, chat.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chatCloseHeaderButton).getVisibility());
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.chatSendBox).getVisibility());
        chat.findViewById(R.id.chatCloseHeaderButton).performClick();
        follow(ChatsActivity.class);
    }

    @Test
    public void forwardHandsTheChatToAnotherOperator() {
        ChatActivity chat = openChat(1);
        chat.findViewById(R.id.headerRightButtonImage).performClick();
        tap(chat, "Forward");
        ListView operators = (ListView) chat.findViewById(R.id.forwardList);
        waitFor("the operators", () -> operators.getChildCount() == 2);
        assertEquals("Bob Jones", ((TextView) operators.getChildAt(0).findViewById(R.id.textViewItem)).getText().toString());

        shadowOf(operators).performItemClick(0);
        // Tapping Bob Jones sets operator 3 on chat 22, closes the chat screen and reports the
        // forward in a toast.
        waitFor("the forward", () -> "3".equals(server.chats.get("22").operatorId));
        waitFor("the chat to close", chat::isFinishing);
        assertEquals("Chat forwarded to Bob Jones", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aForwardTapGoesToTheOperatorOnTheTappedRow() {
        ChatActivity chat = openChat(1);
        ListView operators = (ListView) chat.findViewById(R.id.forwardList);
        waitFor("the operators", () -> operators.getCount() == 2);
        // With operators 3 and 4 offline, the reopen fetches the operator list again.
        synchronized (server) {
            server.operators.get("3").status = "offline";
            server.operators.get("4").status = "offline";
        }
        reopen(chat);
        queuedCallsEnd();
        // Operator 3 comes back online, then the menu tap, the Forward tap and the click on row 0
        // all happen while the test holds the server's lock. The click must still forward the chat
        // to operator 3.
        synchronized (server) {
            server.operators.get("3").status = "online";
            // The rows from before still show while the list is fetched again.
            chat.findViewById(R.id.headerRightButtonImage).performClick();
            tap(chat, "Forward");
            shadowOf(operators).performItemClick(0);
        }
        waitFor("the forward", () -> "3".equals(server.chats.get("22").operatorId));
    }

    @Test
    public void aForwardThatDoesNotReachTheServerKeepsTheChat() {
        ChatActivity chat = openChat(1);
        chat.findViewById(R.id.headerRightButtonImage).performClick();
        tap(chat, "Forward");
        ListView operators = (ListView) chat.findViewById(R.id.forwardList);
        waitFor("the operators", () -> operators.getChildCount() == 2);
        // The operator list's calls end before the server stops, so only the forward call fails to
        // connect.
        queuedCallsEnd();
        server.stop();
        shadowOf(operators).performItemClick(0);
        queuedCallsEnd();
        assertFalse(chat.isFinishing());
    }

    @Test
    public void inALongForwardListAStatusChangeShowsOnItsOwnRow() {
        // Ten more online operators make twelve forward rows, more than the list shows at once.
        moreOperators();
        ChatActivity chat = openChat(1);
        chat.findViewById(R.id.headerRightButtonImage).performClick();
        tap(chat, "Forward");
        ListView operators = (ListView) chat.findViewById(R.id.forwardList);
        waitFor("the operators", () -> operators.getCount() == 12);
        assertTrue(operators.getLastVisiblePosition() < 11);

        synchronized (server) {
            // Operator 14 is row 11. After the reopen, its new status must show on whatever row
            // view the list lays out for it once the list scrolls there.
            server.operators.get("14").status = "hidden";
        }
        reopen(chat);
        waitFor("the new status", () -> "hidden".equals(((ChatActivity.operator) operators.getItemAtPosition(11)).status));
        operators.setSelection(11);
        shadowOf(Looper.getMainLooper()).idle();
        // Child views count from the first visible position, so row 11's view is child 11 minus
        // that position.
        View last = operators.getChildAt(11 - operators.getFirstVisiblePosition());
        assertEquals("hidden", ((TextView) last.findViewById(R.id.smallTextViewItem)).getText().toString());

        // After scrolling, the top visible row is not row 0. Changing that row's operator and
        // reopening must update the status shown on child 0.
        int top = operators.getFirstVisiblePosition();
        assertTrue(top > 0);
        synchronized (server) {
            server.operators.get(((ChatActivity.operator) operators.getItemAtPosition(top)).id).status = "away";
        }
        reopen(chat);
        waitFor("the top row's new status", () -> "away".equals(
                ((TextView) operators.getChildAt(0).findViewById(R.id.smallTextViewItem)).getText().toString()));
    }

    @Test
    public void theVisitorMenuOpensTheVisitorTheMapAndTheChats() {
        ChatActivity chat = openChat(1);
        // The visitor's id and address load after the chat opens; the Visitor tap then shows the
        // visitor menu.
        waitFor("the visitor", () -> "12".equals(chat.visitorId) && chat.email != null);
        tap(chat, "Visitor");
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chatVisitorHeaderButtons).getVisibility());
        tap(chat, "Visitor info");
        VisitorActivity visitor = follow(VisitorActivity.class);
        waitFor("the visitor's details", () -> text(visitor, R.id.visitor_browser_text).equals("Chrome 119"));

        tap(chat, "Visitor");
        tap(chat, "Map");
        // The map is an outside view intent, not an app screen, so it is read from the started
        // activities instead of followed. Its address holds the visitor's city and country.
        Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://www.google.com/maps/place/Lyon,+France", map.getDataString());
        tap(chat, "Chats");
        follow(ChatsActivity.class);
    }

    /** Leaves the screen and comes back to it. */
    private static void reopen(ChatActivity chat) {
        // Calls onPause and then onResume on the same instance, without stopping it or building a
        // new one.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(chat);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(chat);
    }

    private static ListView transcript(ChatActivity chat) {
        return (ListView) chat.findViewById(R.id.chatList);
    }

    private static String line(ChatActivity chat, int row) {
        // The row is a child index, so it counts only rows that are laid out.
        return ((TextView) transcript(chat).getChildAt(row).findViewById(R.id.smallTextViewItem)).getText().toString();
    }

    /**
     * Sets the text with no key events, so only the send button or the Enter keys send it.
     */
    private static void type(ChatActivity chat, String text) {
        ((TextView) chat.findViewById(R.id.chat_message)).setText(text);
    }
}
