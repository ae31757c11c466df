package com.synenor.synenor_occ_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
