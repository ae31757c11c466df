/*
 * Checks the header's status drop-down and sign-out for the signed-in operator alice, id 2. For
 * each of away, hidden and online it picks the status and waits until both the server and the
 * saved preference hold it. It then checks the header's icon and checkboxes on the home screen and
 * on a newly opened visitors screen. Last, it stops the server and checks that a failed change
 * keeps the saved status.
 */
package com.synenor.synenor_occ_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import org.junit.Test;

public class HeaderTest extends AppHarness {

    @Test
    public void theStatusDropDownSetsTheStatusOnTheServerAndEveryScreenShowsIt() {
        MainActivity main = home();
        // Each row holds a status, its drop-down entry, its icon and its checkbox, with the ids as
        // strings so that one array holds them all.
        String[][] choices = {
                {"away", String.valueOf(R.id.idleButtonLayout), String.valueOf(R.drawable.idle), String.valueOf(R.id.headerIdleCheckbox)},
                {"hidden", String.valueOf(R.id.hiddenButtonLayout), String.valueOf(R.drawable.hidden), String.valueOf(R.id.headerHiddenCheckbox)},
                {"online", String.valueOf(R.id.onlineButtonLayout), String.valueOf(R.drawable.online), String.valueOf(R.id.headerOnlineCheckbox)}};
        for (String[] choice : choices) {
            main.findViewById(R.id.headerLeftButton).performClick();
            assertEquals(View.VISIBLE, main.findViewById(R.id.statusChangeButtons).getVisibility());
            main.findViewById(Integer.parseInt(choice[1])).performClick();
            waitFor("status " + choice[0], () -> server.operators.get("2").status.equals(choice[0])
                    && choice[0].equals(prefs().getString(context.getString(R.string.user_status), "")));
            main.findViewById(R.id.headerLeftButton).performClick();

            assertStatus(main, Integer.parseInt(choice[2]), Integer.parseInt(choice[3]));
            tap(main, "Visitors");
            assertStatus(follow(VisitorsActivity.class), Integer.parseInt(choice[2]), Integer.parseInt(choice[3]));
        }

        // Online is the last choice above, so it is the saved status when the change to away
        // cannot reach the stopped server.
        queuedCallsEnd();
        server.stop();
        main.findViewById(R.id.headerLeftButton).performClick();
        main.findViewById(R.id.idleButtonLayout).performClick();
        queuedCallsEnd();
        assertEquals("a status change that failed keeps the status", "online", prefs().getString(context.getString(R.string.user_status), ""));
    }

    @Test
    public void signOutEndsTheSessionAndShowsTheLoginForm() {
        MainActivity main = home();
        main.findViewById(R.id.headerLeftButton).performClick();
        main.findViewById(R.id.headerSignOutButton).performClick();

        // Sign-out removes the session on the server, sets the operator offline, saves login as
        // false and opens the login form.
        waitFor("the session to end", () -> server.sessions.isEmpty());
        MainActivity form = follow(MainActivity.class);
        assertNotNull(form.findViewById(R.id.login_operator_id));
        assertEquals("offline", server.operators.get("2").status);
        // The default of true makes a missing login key fail the check.
        assertFalse(prefs().getBoolean(context.getString(R.string.login), true));
    }

    private static void assertStatus(Activity screen, int icon, int checkbox) {
        ImageButton button = (ImageButton) screen.findViewById(R.id.headerLeftButtonImage);
        assertEquals(icon, shadowOf(button.getDrawable()).getCreatedFromResId());
        for (int box : new int[] {R.id.headerOnlineCheckbox, R.id.headerIdleCheckbox, R.id.headerHiddenCheckbox}) {
            assertEquals(box == checkbox, ((CheckBox) screen.findViewById(box)).isChecked());
        }
        // The header in each layout must be the app's header view class.
        assertTrue(screen.findViewById(R.id.header) instanceof header);
    }
}
