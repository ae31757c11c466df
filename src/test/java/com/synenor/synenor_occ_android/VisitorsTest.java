package com.synenor.synenor_occ_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class VisitorsTest extends AppHarness {

    @Test
    public void theVisitorsListFollowsTheServerAndARowOpensTheVisitor() {
        tap(home(), "Visitors");
        VisitorsActivity screen = follow(VisitorsActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.activity_visitors_listview);
        waitFor("the visitors", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        waitFor("the rows", () -> list.getChildCount() == 3);
        assertEquals("Visitor 11", ((TextView) list.getChildAt(0).findViewById(R.id.textViewItem)).getText().toString());
        assertEquals("Sales", ((TextView) list.getChildAt(0).findViewById(R.id.smallTextViewItem)).getText().toString());

        synchronized (server) {
            server.visitors.remove("12");
        }
        clockRuns(5);
        waitFor("the refresh", () -> list.getAdapter().getCount() == 2);

        shadowOf(list).performItemClick(1);
        VisitorActivity visitor = follow(VisitorActivity.class);
        assertEquals("13", text(visitor, R.id.visitor_id_text));
        assertEquals("Leeds", text(visitor, R.id.visitor_city_text));
        assertEquals("https://shop.example.com/offers/winter", text(visitor, R.id.visitor_page_text));
    }

    @Test
    public void aVisitorOfUnknownLocationShowsAndOpens() throws Exception {
        tap(home(), "Visitors");
        VisitorsActivity screen = follow(VisitorsActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.activity_visitors_listview);
        waitFor("the visitors", () -> list.getAdapter() != null);
        queuedCallsEnd();
        screen.parseVisitors("<list_response><list><item type=\"visitor\" id=\"15\" time=\"1 minute\" department=\"Sales\" language=\"en\""
                + " pageLanding=\"https://shop.example.com/\" page=\"https://shop.example.com/\"/></list><operator></operator></list_response>");
        waitFor("the row", () -> list.getChildCount() == 1);
        shadowOf(list).performItemClick(0);
        assertEquals("15", text(follow(VisitorActivity.class), R.id.visitor_id_text));
    }

    @Test
    public void theVisitorMenuInvitesOpensAChatInviteAndTheMap() {
        tap(home(), "Visitors");
        VisitorsActivity screen = follow(VisitorsActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.activity_visitors_listview);
        waitFor("the visitors", () -> list.getAdapter() != null);
        shadowOf(list).performItemClick(0);
        VisitorActivity visitor = follow(VisitorActivity.class);

        visitor.findViewById(R.id.headerRightButtonImage).performClick();
        visitor.findViewById(R.id.visitorInviteHeaderButton).performClick();
        waitFor("the invitation", () -> server.invitations.size() == 1);
        assertEquals("11", server.invitations.get(0).visitorId);
        waitFor("the toast", () -> "Invitation sent to the visitor".equals(ShadowToast.getTextOfLatestToast()));
        new invite(visitor, prefs(), "12", "Hi & welcome").execute();
        waitFor("the invitation with its text", () -> server.invitations.size() == 2);
        assertEquals("Hi & welcome", server.invitations.get(1).message);

        visitor.findViewById(R.id.headerRightButtonImage).performClick();
        visitor.findViewById(R.id.visitorGeoLocationHeaderButton).performClick();
        Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("https://www.google.com/maps/place/Berlin,+Germany", map.getDataString());

        visitor.findViewById(R.id.headerRightButtonImage).performClick();
        visitor.findViewById(R.id.visitorCustomInviteHeaderButton).performClick();
        ChatActivity chat = follow(ChatActivity.class);
        assertEquals("0", chat.requestId);
        assertEquals("11", chat.visitorId);
        assertFalse(chat.findViewById(R.id.headerRightButtonImage).isClickable());
    }

    @Test
    public void aVisitorOpenedByIdAloneIsFetchedFromTheServer() {
        home();
        Intent byId = new Intent(context, VisitorActivity.class)
                .putExtra(context.getString(R.string.visitorIdString), "12")
                .putExtra(context.getString(R.string.visitorIdOnly), true);
        VisitorActivity visitor = org.robolectric.Robolectric.buildActivity(VisitorActivity.class, byId).setup().get();
        waitFor("the details", () -> text(visitor, R.id.visitor_browser_text).equals("Chrome 119"));
        assertEquals("Lyon", text(visitor, R.id.visitor_city_text));
        assertEquals("https://shop.example.com/help", text(visitor, R.id.visitor_landing_page_text));
    }
}
