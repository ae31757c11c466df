/*
 * Checks that the home counts follow the server's changes after five seconds of app clock, and
 * that the four buttons open their screens.
 */
package com.synenor.synenor_occ_android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HomeTest extends AppHarness {

    @Test
    public void theCountsFollowTheServerEveryFiveSecondsAndTheButtonsOpenTheLists() {
        MainActivity main = home();
        synchronized (server) {
            server.visitors.remove("13");
            // Removing visitor 13 and marking the second missed request as new should give 2
            // visitors and 2/1 requests.
            server.missed.get(1).isNew = "1";
        }
        clockRuns(5);
        waitFor("new counts", () -> text(main, R.id.homeVisitorsQty).equals("2"));
        assertEquals("2/1", text(main, R.id.homeRequestsQty));

        tap(main, "Visitors");
        follow(VisitorsActivity.class);
        tap(main, "Operators");
        follow(OperatorsActivity.class);
        tap(main, "Chats");
        follow(ChatsActivity.class);
        tap(main, "Requests");
        follow(RequestsActivity.class);
    }
}
