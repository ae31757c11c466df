package com.synenor.synenor_occ_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startWithNothingStoredShowsTheLoginForm() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.login_operator_id));
        assertNotNull(activity.findViewById(R.id.login_operator_name));
        assertNotNull(activity.findViewById(R.id.login_operator_password));
        assertEquals("Sign in", ((Button) activity.findViewById(R.id.loginButton)).getText().toString());
    }

    @Test
    public void theStartSendsOneAnalyticsEvent() {
        Robolectric.buildActivity(MainActivity.class).setup();

        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Analytics");
        assertEquals(1, hits.size());
        assertEquals("UA-LOCAL-1 {action=Login, category=Activity-Load, type=event}", hits.get(0).msg);
    }
}
