/*
 * Checks the requests screen against the test server. The missed and offline tabs list the
 * server's requests, checked rows can be processed or deleted through the footer menu, and all
 * rows can be marked read. A row opens the request screen with its map and email actions.
 * openRequests waits for the first load and then lets queued calls end, so the rows used later
 * belong to the final list. list, rowText and check reach the ListView and its row views.
 */
package com.synenor.synenor_occ_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import occserver.OccServer;

public class RequestsTest extends AppHarness {

    @Test
    public void theMissedAndOfflineTabsShowTheServersRequestsAndARowOpensOne() {
        RequestsActivity screen = openRequests();
        ListView list = list(screen);
        assertEquals("Eva Klein", rowText(list, 0, R.id.textViewItem));
        // The time column holds relative text. Only the first row is marked new, and the third row
        // shows the processed icon.
        assertEquals("45 minutes ago", rowText(list, 0, R.id.rightTextViewItem));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.newIcon).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.newIcon).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.procesedIcon).getVisibility());

        tap(screen, "Offline");
        // Switching tabs replaces the rows, so the wait checks both the count and the first name
        // before trusting that the offline rows have arrived.
        waitFor("the offline messages", () -> list(screen).getChildCount() == 2 && rowText(list(screen), 0, R.id.textViewItem).equals("Jan Novak"));
        // The second offline row is request 32, opened by clicking its relativeLayout5 area.
        list(screen).getChildAt(1).findViewById(R.id.relativeLayout5).performClick();
        RequestActivity request = follow(RequestActivity.class);
        assertEquals("32", text(request, R.id.request_id_text));
        assertEquals("sara@example.com", text(request, R.id.request_email_text));
        assertEquals("Gift cards", text(request, R.id.request_topic_text));
        assertEquals("Malmo", text(request, R.id.request_city_text));
    }

    @Test
    public void checkedRowsAreProcessedAndDeletedAndAllAreMarkedRead() {
        RequestsActivity screen = openRequests();
        check(screen, 0);
        check(screen, 1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.requestsFooterMenu).getVisibility());
        tap(screen, "Process");
        // Processing writes the signed-in operator's name on each checked request. The wait is on
        // the second request, then the first is asserted.
        waitFor("the processing", () -> server.missed.get(1).processed.equals("Alice Smith"));
        assertEquals("Alice Smith", server.missed.get(0).processed);
        waitFor("the processed icons", () -> list(screen).getChildCount() > 0 && list(screen).getChildAt(0).findViewById(R.id.procesedIcon).getVisibility() == View.VISIBLE);
        // Once nothing is checked, the footer menu hides again.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.requestsFooterMenu).getVisibility());

        check(screen, 1);
        tap(screen, "Delete");
        waitFor("the deletion", () -> server.missed.size() == 2);
        // Deleting the checked second row leaves ids 7 and 9 on the server.
        assertArrayEquals(new String[] {"7", "9"}, new String[] {server.missed.get(0).id, server.missed.get(1).id});
        waitFor("the shorter list", () -> list(screen).getChildCount() == 2);

        check(screen, 0);
        // After Select all the button reads Clear all.
        tap(screen, "Select all");
        assertEquals("Clear all", text(screen, R.id.selectAll));
        tap(screen, "Mark all read");
        waitFor("all read", () -> server.missed.get(0).isNew.equals("0"));
        waitFor("the new icon to go", () -> list(screen).getChildCount() > 0 && list(screen).getChildAt(0).findViewById(R.id.newIcon).getVisibility() == View.INVISIBLE);
        // Marking all read clears the new flag of the missed requests, but offline request 31
        // keeps isNew "1", so the marking covers only the tab shown.
        for (OccServer.Request r : server.offline) {
            if (r.id.equals("31")) assertEquals("1", r.isNew);
        }
    }

    @Test
    public void theRequestMenuOpensTheMapAndAnEmailToTheVisitor() {
        RequestsActivity screen = openRequests();
        list(screen).getChildAt(0).findViewById(R.id.relativeLayout5).performClick();
        RequestActivity request = follow(RequestActivity.class);

        request.findViewById(R.id.headerRightButtonImage).performClick();
        assertEquals(View.VISIBLE, request.findViewById(R.id.requestHeaderButtons).getVisibility());
        request.findViewById(R.id.requestGeoHeaderButton).performClick();
        Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The expected link puts the city and country, joined by a comma and a plus, into a Google
        // Maps place URL.
        assertEquals("https://www.google.com/maps/place/Munich,+Germany", map.getDataString());

        request.findViewById(R.id.headerRightButtonImage).performClick();
        request.findViewById(R.id.requestEmailHeaderButton).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The email goes through a chooser whose EXTRA_INTENT holds an ACTION_SEND addressed to
        // the visitor.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] {"eva@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // After the email action, clicking the header button shows the menu again.
        request.findViewById(R.id.headerRightButtonImage).performClick();
        assertEquals(View.VISIBLE, request.findViewById(R.id.requestHeaderButtons).getVisibility());
    }

    @Test
    public void selectAllBeforeTheListArrivesAndProcessWithNoRowCheckedChangeNothing() {
        tap(home(), "Requests");
        RequestsActivity screen;
        // Both taps are made while the server object is locked, before the list has arrived. Once
        // calls end, all three rows are there and the first request is still unprocessed, so
        // neither tap changed anything.
        synchronized (server) {
            screen = follow(RequestsActivity.class);
            tap(screen, "Select all");
            tap(screen, "Process");
        }
        queuedCallsEnd();
        assertEquals(3, list(screen).getAdapter().getCount());
        assertEquals("", server.missed.get(0).processed);
    }

    private RequestsActivity openRequests() {
        tap(home(), "Requests");
        RequestsActivity screen = follow(RequestsActivity.class);
        waitFor("the missed requests", () -> list(screen).getChildCount() == 3);
        // onResume loads the list a second time; its rows replace the first ones.
        queuedCallsEnd();
        return screen;
    }

    private static ListView list(RequestsActivity screen) {
        return (ListView) screen.findViewById(R.id.activity_requests_listview);
    }

    private static String rowText(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static void check(RequestsActivity screen, int row) {
        // Clicking a row's checkbox toggles it and updates the footer menu.
        list(screen).getChildAt(row).findViewById(R.id.requestCheckBox).performClick();
    }
}
