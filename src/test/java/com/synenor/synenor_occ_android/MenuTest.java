/*
 * Checks the bottom menu from the visitors screen. The test reaches that screen from home and
 * waits for its list, then asserts that only the visitors marker shows and reads the four count
 * labels. It then clicks the menu icons and follows the screens they start. Clicking the current
 * screen's own icon must start nothing.
 */
package com.synenor.synenor_occ_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MenuTest extends AppHarness {

    @Test
    public void theMenuMarksTheCurrentListShowsTheCountsAndOpensTheOthers() {
        MainActivity main = home();
        tap(main, "Visitors");
        VisitorsActivity visitors = follow(VisitorsActivity.class);
        // The menu is read only once the visitors adapter exists, so the counts asserted are those
        // shown after the list has loaded.
        waitFor("the list", () -> visitors.ada != null);

        assertEquals(View.VISIBLE, visitors.findViewById(R.id.menuActiveLabelVisitors).getVisibility());
        assertEquals(View.INVISIBLE, visitors.findViewById(R.id.menuActiveLabelOperators).getVisibility());
        assertEquals(View.INVISIBLE, visitors.findViewById(R.id.menuActiveLabelChats).getVisibility());
        assertEquals(View.INVISIBLE, visitors.findViewById(R.id.menuActiveLabelRequests).getVisibility());
        assertEquals("3", text(visitors, R.id.visitorsMenuQtyLabel));
        assertEquals("2", text(visitors, R.id.operatorsMenuQtyLabel));
        assertEquals("2", text(visitors, R.id.chatsMenuQtyLabel));
        // The requests label holds two numbers separated by a slash rather than a single count.
        assertEquals("1/1", text(visitors, R.id.requestsMenuQtyLabel));

        visitors.findViewById(R.id.visitorsIconMenu).performClick();
        // A null from peekNextStartedActivity shows that clicking the already active visitors icon
        // started no new screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        visitors.findViewById(R.id.operatorIconMenu).performClick();
        OperatorsActivity operators = follow(OperatorsActivity.class);
        assertEquals(View.VISIBLE, operators.findViewById(R.id.menuActiveLabelOperators).getVisibility());
        // Both of these clicks are made on the operators screen, not on the chats screen just
        // followed.
        operators.findViewById(R.id.chatIconMenu).performClick();
        follow(ChatsActivity.class);
        operators.findViewById(R.id.offlineIconMenu).performClick();
        follow(RequestsActivity.class);
    }
}
