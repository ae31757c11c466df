package com.synenor.synenor_occ_android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.net.URI;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import occserver.OccServer;

/** Runs each test against a fresh stand-in server at the port of api_url. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected OccServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new OccServer(new File("stubs/server/seed.tsv"), new File("target/stub-mail-test"));
        server.start(URI.create(context.getString(R.string.api_url)).getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, while the app's background tasks finish. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** Signs in from the login form as a person does; returns on the home screen. */
    protected MainActivity signIn(String account, String name, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TextView) main.findViewById(R.id.login_operator_id)).setText(account);
        ((TextView) main.findViewById(R.id.login_operator_name)).setText(name);
        ((TextView) main.findViewById(R.id.login_operator_password)).setText(password);
        main.findViewById(R.id.loginButton).performClick();
        return main;
    }

    protected static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
