/*
 * Checks that only leaving the app sends the status timers to the server. Moving from options to
 * the timers screen starts no service. Pausing and stopping the timers screen, with no screen
 * after it, starts the GCM listener service, which the test then runs.
 */
package com.synenor.synenor_occ_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class InactivityTest extends AppHarness {

    @Test
    public void leavingTheAppSendsTheTimersToTheServerButChangingScreensDoesNot() {
        home();
        ActivityController<OptionsActivity> options = Robolectric.buildActivity(OptionsActivity.class).setup();
        tap(options.get(), "Status timers");
        options.pause();
        ActivityController<ActivityStatus> status = Robolectric.buildActivity(ActivityStatus.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        options.stop();
        // The timers screen resumed before the options screen stopped, so the visibility flag is
        // true at that stop and no service starts.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        OptionsTest.setTimer(status.get(), "Away after", 1, 30);
        OptionsTest.setTimer(status.get(), "Hidden after", 0, 45);
        status.pause().stop();

        Intent leave = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(OccInstanceIDListenerService.class.getName(), leave.getComponent().getClassName());
        Robolectric.buildIntentService(OccInstanceIDListenerService.class, leave).create().handleIntent();
        occserver.OccServer.Operator alice = server.operators.get("2");
        // The expected values are the set times in seconds: 1 and 30 give 5400, and 0 and 45 give
        // 2700. This test sets no offline time.
        assertEquals("5400", alice.idleTime);
        assertEquals("2700", alice.hiddenTime);
        assertEquals("86400", alice.offlineTime);
    }
}
