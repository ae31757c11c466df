package com.synenor.synenor_occ_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

    @Test
    public void withoutRememberMeAnEndedSessionEndsOnTheLoginFormWithTheServersMessage() {
        MainActivity home = signIn("1001", "carol", "carol123");
        waitFor("home", () -> home.findViewById(R.id.homeUserName) != null);
        signedInFully("4");
        server.sessions.clear();

        tap(home, "Visitors");
        follow(VisitorsActivity.class);
        MainActivity form = follow(MainActivity.class);
        assertEquals("Wrong account, login name or password", ShadowToast.getTextOfLatestToast());
        assertNotNull(form.findViewById(R.id.loginButton));
        assertFalse(prefs().getBoolean(context.getString(R.string.login), true));
        assertTrue(server.sessions.isEmpty());
    }
}
