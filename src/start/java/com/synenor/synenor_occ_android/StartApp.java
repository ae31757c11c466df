/*
 * Renders the app's launch screen to target/start.png under Robolectric at the configured screen
 * size. It starts an OccServer from the seed file on the port of api_url, then launches the
 * activity that the launcher intent names. It idles the main looper so posted work runs, draws the
 * window's decor view into a bitmap and writes it as PNG. A server already holding the port is
 * used as it is, and only a server this run started is stopped.
 */
package com.synenor.synenor_occ_android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import occserver.OccServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here: Robolectric hosts it. Starts the stand-in server at the port of api_url
 * (unless one runs there already), launches the activity of the launcher intent and renders the
 * screen it shows to target/start.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OccServer server = new OccServer(new File("stubs/server/seed.tsv"), new File("target/stub-mail"));
        try {
            server.start(URI.create(context.getString(R.string.api_url)).getPort());
        } catch (BindException alreadyRunning) {
            // Null marks a port held by a server this run did not start, so the stop at the end
            // leaves that one running.
            server = null;
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the manifest's launcher entry, so moving the launcher needs no
        // change here.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png);
        if (server != null) server.stop();
    }
}
