/*
 * Feeds fixed server replies straight to each screen's parser and checks what it builds. Visitors,
 * chats and operators come from one XML list reply, the chat transcript from a JSON array, and the
 * knowledgebase from a login reply stored in preferences. Activities are built directly with
 * Robolectric rather than reached through the app. Rows are counted only after the main looper is
 * idled, so adapter changes have reached the ListView.
 */
package com.synenor.synenor_occ_android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screens' parsers of the server's replies. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
    /**
     * The reply has two list sections with an operator section between them. That operator section
     * also holds an item typed visitor, so a parser taking visitors from anywhere would count
     * three instead of two.
     */
    private static final String LIST = "<list_response><info qtyMissed=\"0\" qtyMissedNew=\"0\" qtyOffline=\"0\" qtyOfflineNew=\"0\"/>"
            + "<list><item type=\"visitor\" id=\"1\" time=\"2 min\" department=\"Sales\" language=\"en\" city=\"A\" state=\"S\" country=\"C\" pageLanding=\"l\" page=\"p\" countryCode=\"DE\"/>"
            + "<item type=\"request\" id=\"5\" idVisitor=\"1\" name=\"Ann\" topicReferred=\"T\" time=\"10:00\" city=\"A\" country=\"C\"/>"
            + "<item type=\"chat\" id=\"6\" idVisitor=\"2\" name=\"Ben\" topicReferred=\"U\" time=\"10:01\" city=\"B\" country=\"C\"/></list>"
            + "<operator><item type=\"visitor\" id=\"2\" name=\"Me\" status=\"online\" avatar=\"\" time=\"\" department=\"\" language=\"\" city=\"\" state=\"\" country=\"\" pageLanding=\"\" page=\"\" countryCode=\"\"/>"
            + "<item id=\"3\" name=\"Bob\" status=\"away\"/></operator>"
            + "<list><item type=\"visitor\" id=\"7\" time=\"1 min\" department=\"Support\" language=\"fr\" city=\"B\" state=\"S\" country=\"C\" pageLanding=\"l\" page=\"p\" countryCode=\"FR\"/></list></list_response>";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void visitorsComeFromTheListSectionsOnly() throws Exception {
        VisitorsActivity screen = Robolectric.buildActivity(VisitorsActivity.class).create().get();
        // Expects visitors 1 and 7 in document order. Item 2 inside the operator section is
        // skipped, and the second visitor's language and countryCode come from the later list
        // section.
        screen.parseVisitors(LIST);
        assertEquals(2, screen.visitors.size());
        assertEquals("1", screen.visitors.get(0).id);
        assertEquals("fr", screen.visitors.get(1).language);
        assertEquals("fr", screen.visitors.get(1).countryCode);
    }

    @Test
    public void chatsAreTheRequestsAndChatsOfTheListSections() throws Exception {
        ChatsActivity screen = Robolectric.buildActivity(ChatsActivity.class).create().get();
        // On the chats screen, parseOperators collects the request and chat items of the list
        // sections in document order. Each chat's message comes from its topicReferred attribute.
        screen.parseOperators(LIST);
        assertEquals(2, screen.chats.size());
        assertEquals("request", screen.chats.get(0).type);
        assertEquals("Ben", screen.chats.get(1).name);
        assertEquals("U", screen.chats.get(1).message);
    }

    @Test
    public void operatorsLeaveOutTheCallerAndChangeInPlace() throws Exception {
        // Storing "2" as the signed-in id makes the parser leave out operator 2, so only Bob
        // remains.
        context.getSharedPreferences("OCCPREFERENCES", Context.MODE_PRIVATE).edit().putString(context.getString(R.string._id), "2").commit();
        // Creating, starting and showing the activity gives the list a window, so its children are
        // laid out and can be counted.
        OperatorsActivity screen = Robolectric.buildActivity(OperatorsActivity.class).create().start().visible().get();
        screen.parseOperators(LIST);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) screen.findViewById(R.id.activity_operators_listview);
        assertEquals(1, list.getChildCount());
        assertEquals("Bob", ((TextView) list.getChildAt(0).findViewById(R.id.textViewItem)).getText().toString());

        // The second reply turns Bob hidden and appends operator 4. Bob's row is updated where it
        // stood at child 0, and Cid becomes the second row.
        screen.parseOperators(LIST.replace("status=\"away\"/>", "status=\"hidden\"/><item id=\"4\" name=\"Cid\" status=\"online\"/>"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getChildCount());
        ImageView status = (ImageView) list.getChildAt(0).findViewById(R.id.buttonItemStatus);
        assertEquals(R.drawable.hidden, shadowOf(status.getDrawable()).getCreatedFromResId());
        assertEquals("Cid", ((TextView) list.getChildAt(1).findViewById(R.id.textViewItem)).getText().toString());
    }

    @Test
    public void theTranscriptShowsOperatorAndVisitorLinesAsPlainText() throws Exception {
        ChatActivity chat = chat();
        // The two lines have type 0 and type -1. The asserts expect HTML tags stripped, the br
        // turned into a newline and the entity decoded. The first row should get a white
        // background and the second a light blue one.
        chat.parseChats("[{\"id\":\"1\",\"name\":\"Ann\",\"type\":\"0\",\"message\":\"<b>Hi</b> there<br />again\",\"time\":\"10:00\"},"
                + "{\"id\":\"2\",\"name\":\"Op\",\"type\":\"-1\",\"message\":\"Hello &amp; welcome\",\"time\":\"10:01\"}]");
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) chat.findViewById(R.id.chatList);
        assertEquals(2, list.getChildCount());
        assertEquals("Hi there\nagain", ((TextView) list.getChildAt(0).findViewById(R.id.smallTextViewItem)).getText().toString());
        assertEquals("Hello & welcome", ((TextView) list.getChildAt(1).findViewById(R.id.smallTextViewItem)).getText().toString());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
        assertEquals(0xFFE3F2FD, ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
    }

    @Test
    public void theKnowledgebaseIsBuiltFromTheLoginReplyAndHiddenWithoutOne() throws Exception {
        // The login reply's category names and questions contain escaped apostrophes. The User
        // turns the reply into a knowledgebase string, which is stored in preferences for
        // ChatActivity to read when it is created.
        User user = new User("1001", "alice", "x");
        user.login("<login><status>online</status><knowledgebase><category name=\"Shipping\"><article id=\"4\" question=\"How long?\"/></category>"
                + "<category name=\"Buyer&apos;s returns\"><article id=\"6\" question=\"How?\"/><article id=\"7\" question=\"What&apos;s the refund time?\"/></category></knowledgebase>"
                + "<errorCode>0</errorCode><errorMessage>OK</errorMessage></login>");
        context.getSharedPreferences("OCCPREFERENCES", Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.user_knowledgebase), user.getKnowledgebase()).commit();
        ChatActivity chat = chat();
        // Categories and articles keep reply order, and the entities come out as plain
        // apostrophes.
        assertEquals(2, chat.Knowledgebase.categories.size());
        assertEquals("Buyer's returns", chat.Knowledgebase.categories.get(1).name);
        assertEquals("7", chat.Knowledgebase.categories.get(1).articles.get(1).id);
        assertEquals("What's the refund time?", chat.Knowledgebase.categories.get(1).articles.get(1).question);

        // With an empty stored knowledgebase the new chat screen has no categories and hides its
        // knowledgebase toggle button.
        context.getSharedPreferences("OCCPREFERENCES", Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.user_knowledgebase), "").commit();
        ChatActivity without = chat();
        assertEquals(0, without.Knowledgebase.categories.size());
        assertEquals(View.INVISIBLE, without.findViewById(R.id.knowledgebaseToggleButton).getVisibility());
    }

    /**
     * Builds a visible ChatActivity for chat id "22" of type "chat". Each call makes a new
     * instance, so preferences changed between calls are read afresh.
     */
    private ChatActivity chat() {
        Intent intent = new Intent(context, ChatActivity.class)
                .putExtra(context.getString(R.string.chatIdString), "22")
                .putExtra(context.getString(R.string.chatTypeString), "chat");
        return Robolectric.buildActivity(ChatActivity.class, intent).create().start().visible().get();
    }
}
