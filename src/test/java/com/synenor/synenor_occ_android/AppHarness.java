package com.synenor.synenor_occ_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import occserver.OccServer;

/** Runs each test against a fresh stand-in server at the port of api_url. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected OccServer server;
    protected Context context;
    /** The start screen of the last signIn, to move it through its lifecycle. */
    protected ActivityController<MainActivity> mainScreen;

    @Before
    public void startServer() throws Exception {
        // The support library's LocalBroadcastManager outlives a test: drop the screens registered in earlier ones.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        server = new OccServer(new File("stubs/server/seed.tsv"), new File("target/stub-mail-test"));
        server.start(URI.create(context.getString(R.string.api_url)).getPort());
    }

    /** Lets the app's queued server calls end before the server does, so none reaches the next test. */
    @After
    public void stopServer() {
        try {
            queuedCallsEnd();
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper until the server calls queued now, and those they queue, have ended. */
    protected static void queuedCallsEnd() {
        try {
            for (int round = 0; round < 3; round++) {
                CountDownLatch done = new CountDownLatch(1);
                AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
                while (!done.await(10, TimeUnit.MILLISECONDS)) {
                    shadowOf(Looper.getMainLooper()).idle();
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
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

    /** Types the three fields of the login form and taps Sign in, as a person does. */
    protected MainActivity signIn(String account, String name, String password) {
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        return signIn(mainScreen.get(), account, name, password);
    }

    protected MainActivity signIn(MainActivity main, String account, String name, String password) {
        ((TextView) main.findViewById(R.id.login_operator_id)).setText(account);
        ((TextView) main.findViewById(R.id.login_operator_name)).setText(name);
        ((TextView) main.findViewById(R.id.login_operator_password)).setText(password);
        main.findViewById(R.id.loginButton).performClick();
        return main;
    }

    /** Waits until the app has sent the GCM token, the last call that a sign-in starts. */
    protected void signedInFully(String operatorId) {
        waitFor("the GCM token", () -> server.operators.get(operatorId).gcmToken != null);
    }

    protected SharedPreferences prefs() {
        return context.getSharedPreferences("OCCPREFERENCES", Context.MODE_PRIVATE);
    }

    /** Signs in as alice and waits for the home screen's counts. */
    protected MainActivity home() {
        MainActivity main = signIn("1001", "alice", "alice123");
        waitFor("home counts", () -> main.findViewById(R.id.homeVisitorsQty) != null
                && main.findViewById(R.id.homeVisitorsQty).getVisibility() == View.VISIBLE);
        return main;
    }

    /** Opens the screen that the app started last, as Android would, checking which it is. */
    protected static <T extends Activity> T follow(Class<T> expected) {
        waitFor("a screen to open", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), next == null ? null : next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Clicks the view that shows this text, as a person taps a labelled button. */
    protected static void tap(Activity activity, String label) {
        View view = find(activity.getWindow().getDecorView(), label);
        if (view == null) fail("Nothing shows " + label);
        view.performClick();
    }

    private static View find(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            return ((View) view.getParent()).isClickable() && !view.isClickable() ? (View) view.getParent() : view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lets the app's clock run, so that its timed polls and popups go. */
    protected static void clockRuns(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Opens a row of the chats list from the home screen. */
    protected ChatActivity openChat(int row) {
        tap(home(), "Chats");
        ChatsActivity chats = follow(ChatsActivity.class);
        ListView list = (ListView) chats.findViewById(R.id.activity_operators_listview);
        waitFor("the chats", () -> list.getChildCount() == 2);
        shadowOf(list).performItemClick(row);
        return follow(ChatActivity.class);
    }

    /** The chat screen in invite mode for a visitor, as the visitor screen's chat invite opens it. */
    protected ChatActivity inviteChat(String visitorId) {
        Intent invite = new Intent(context, ChatActivity.class)
                .putExtra(context.getString(R.string.chatIdString), "0")
                .putExtra(context.getString(R.string.chatIdVisitorString), visitorId)
                .putExtra(context.getString(R.string.chatTypeString), "chat");
        return Robolectric.buildActivity(ChatActivity.class, invite).setup().get();
    }

    /** Signs in ten more operators of the seeded account (ids 5 to 14), more than an operators list shows at once. */
    protected void moreOperators() {
        synchronized (server) {
            for (int id = 5; id < 15; id++) {
                OccServer.Operator operator = new OccServer.Operator();
                operator.account = "1001";
                operator.id = String.valueOf(id);
                operator.login = "operator" + id;
                operator.name = "Operator " + id;
                operator.status = "online";
                server.operators.put(operator.id, operator);
            }
        }
    }

    /** Adds a visitor's line to a chat on the server, as the visitor's browser does. */
    protected void visitorWrites(String chatId, String name, String message) {
        OccServer.Line line = new OccServer.Line();
        line.id = "9" + chatId;
        line.name = name;
        line.type = "0";
        line.message = message;
        synchronized (server) {
            server.chats.get(chatId).lines.add(line);
        }
    }

    /** Plays GCM's part (a null name is left out): broadcasts the message to the app, then runs the service that its receiver starts. */
    protected void push(String type, String id, String name, String textKey, String text) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName())
                .putExtra("type", type).putExtra("id", id).putExtra(textKey, text);
        context.sendBroadcast(name == null ? message : message.putExtra("name", name));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(OccInstanceIDListenerService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(OccInstanceIDListenerService.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
