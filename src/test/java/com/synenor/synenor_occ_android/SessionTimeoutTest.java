package com.synenor.synenor_occ_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SessionTimeoutTest extends AppHarness {

    @Test
    public void anEndedSessionSignsInAgainAndReopensTheScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main, "Remember me");
        MainActivity home = signIn(main, "1001", "carol", "carol123");
        waitFor("home", () -> home.findViewById(R.id.homeUserName) != null);
        signedInFully("4");
        server.sessions.clear();

        tap(home, "Operators");
        OperatorsActivity operators = follow(OperatorsActivity.class);
        waitFor("a new session", () -> !server.sessions.isEmpty());
        assertEquals("Your session has expired. Reloading...", ShadowToast.getTextOfLatestToast());
        waitFor("the screen to close", operators::isFinishing);
        follow(OperatorsActivity.class);
    }
}
