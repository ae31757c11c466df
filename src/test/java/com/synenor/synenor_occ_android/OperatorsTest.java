/*
 * Checks the operators screen against the test server. Each row shows a name, a status icon and an
 * avatar. A status changed on the server appears after the clock runs, both in a short list and on
 * a row below the visible part of a long one. The server's operator map is edited inside blocks
 * synchronized on the server object. statusIcon reads which drawable resource a row's status image
 * was built from, so rows compare against R.drawable constants.
 */
package com.synenor.synenor_occ_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class OperatorsTest extends AppHarness {

    @Test
    public void theOtherOperatorsShowWithStatusAndAvatarAndAStatusChangeShowsAtTheNextRefresh() {
        tap(home(), "Operators");
        OperatorsActivity screen = follow(OperatorsActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.activity_operators_listview);
        waitFor("the rows", () -> list.getChildCount() == 2);

        View bob = list.getChildAt(0);
        assertEquals("Bob Jones", ((TextView) bob.findViewById(R.id.textViewItem)).getText().toString());
        assertEquals(R.drawable.online, statusIcon(bob));
        assertNotNull(((ImageView) bob.findViewById(R.id.buttonItem)).getDrawable());
        assertEquals(R.drawable.idle, statusIcon(list.getChildAt(1)));

        synchronized (server) {
            server.operators.get("3").status = "hidden";
        }
        // The new status is only expected after clockRuns(5), that is, at the screen's next
        // refresh, not at once.
        clockRuns(5);
        waitFor("the new status", () -> statusIcon(list.getChildAt(0)) == R.drawable.hidden);
        assertEquals("hidden", ((TextView) list.getChildAt(0).findViewById(R.id.smallTextViewItem)).getText().toString());
    }

    @Test
    public void inAListLongerThanTheScreenAStatusChangeShowsOnItsOwnRow() {
        moreOperators();
        tap(home(), "Operators");
        OperatorsActivity screen = follow(OperatorsActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.activity_operators_listview);
        waitFor("the rows", () -> list.getCount() == 12);
        // With twelve rows the last one starts off screen, so the change at position 11 lands on
        // an item that had no row view when the list first drew.
        assertTrue(list.getLastVisiblePosition() < 11);

        synchronized (server) {
            server.operators.get("14").status = "hidden";
        }
        clockRuns(5);
        // The wait reads the adapter item rather than a view, because position 11 has no child
        // view until the list scrolls there.
        waitFor("the new status", () -> "hidden".equals(((OperatorsActivity.operator) list.getItemAtPosition(11)).status));
        // setSelection scrolls to row 11 and idling the main looper lets the list lay out. The
        // row's view is then the child at 11 minus the first visible position, for example child 3
        // when position 8 is at the top.
        list.setSelection(11);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.hidden, statusIcon(list.getChildAt(11 - list.getFirstVisiblePosition())));

        // After the scroll the top child is a later item, so the second change checks the row now
        // drawn at child 0. The status "away" is expected to show as the idle drawable.
        int top = list.getFirstVisiblePosition();
        assertTrue(top > 0);
        synchronized (server) {
            server.operators.get(((OperatorsActivity.operator) list.getItemAtPosition(top)).id).status = "away";
        }
        clockRuns(5);
        waitFor("the top row's new status", () -> statusIcon(list.getChildAt(0)) == R.drawable.idle);
    }

    /**
     * Uses Robolectric's drawable shadow to return the resource id the status ImageView's drawable
     * was created from.
     */
    private static int statusIcon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.buttonItemStatus)).getDrawable()).getCreatedFromResId();
    }
}
