/*
 * Checks the chats list: after signing in and tapping Chats it waits for the two seeded rows and
 * checks a name and a subject. It then taps the second row and checks the chat screen it opens.
 */
package com.synenor.synenor_occ_android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class ChatsTest extends AppHarness {

    @Test
    public void chatsAndWaitingRequestsShowAndARowOpensTheChat() {
        tap(home(), "Chats");
        ChatsActivity screen = follow(ChatsActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.activity_operators_listview);
        waitFor("the rows", () -> list.getChildCount() == 2);
        assertEquals("Anna Berger", ((TextView) list.getChildAt(0).findViewById(R.id.textViewItem)).getText().toString());
        assertEquals("Returning an order", ((TextView) list.getChildAt(1).findViewById(R.id.smallTextViewItem)).getText().toString());

        shadowOf(list).performItemClick(1);
        ChatActivity chat = follow(ChatActivity.class);
        // The chat screen receives the id, type and city of the tapped row.
        assertEquals("22", chat.requestId);
        assertEquals("chat", chat.type);
        assertEquals("Lyon", chat.city);
    }
}
