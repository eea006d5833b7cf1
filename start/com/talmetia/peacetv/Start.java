/*
 * Runs the real App and MainActivity under Robolectric against a stub server and records the first
 * screen. main passes the device choice through a system property and runs this class with
 * JUnitCore, which uses the Robolectric runner, then prints failure traces and exits 0 or 1.
 * start() sets screen qualifiers, starts the server, polls the looper for at most 20 s until a
 * shown RecyclerView has rows, prints the visible texts and draws the window into a PNG under
 * target/. Native graphics mode lets draw() produce pixels.
 */
package com.talmetia.peacetv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talmetia.peacetv.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here: Robolectric hosts the app (its real App and MainActivity) against the stub
 * server, waits for the first page to load, prints the texts on the screen and saves a screenshot.
 * Argument: "phone" (default) or "sw600dp" (tablet).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // JUnitCore creates the test instance itself, so the argument reaches it as a system
        // property.
        System.setProperty("start.config", args.length > 0 ? args[0] : "phone");
        Result result = JUnitCore.runClasses(Start.class);
        for (org.junit.runner.notification.Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        // The exit code reports the result: 0 when every test passed, 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String config = System.getProperty("start.config", "phone");
        // The tablet config is a landscape 960 by 600 dp screen; any other value gives a 360 by
        // 640 dp phone.
        RuntimeEnvironment.setQualifiers("sw600dp".equals(config) ? "sw600dp-w960dp-h600dp-land" : "w360dp-h640dp");
        // The server runs on port 8123 and is stopped in finally, even when the test fails.
        StubServer server = StubServer.start(8123);
        try {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // A 20 s wall-clock limit; when it runs out the texts and screenshot are still taken.
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end && !loaded(activity.getWindow().getDecorView())) {
                // The sleep gives background requests time to answer, and idle() then runs
                // whatever they posted to the main looper.
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            StringBuilder texts = new StringBuilder();
            collectTexts(activity.getWindow().getDecorView(), texts);
            System.out.println("Screen texts:" + texts);

            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/start-" + config + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the view tree depth first and returns true at the first shown RecyclerView with rows;
     * a shown RecyclerView with no rows returns false without its children being checked.
     */
    private static boolean loaded(View view) {
        if (view instanceof RecyclerView && view.isShown()) {
            RecyclerView.Adapter adapter = ((RecyclerView) view).getAdapter();
            return adapter != null && adapter.getItemCount() > 0;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (loaded(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void collectTexts(View view, StringBuilder out) {
        // Views that are not shown or have no visible area are skipped together with all their
        // children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        // Empty texts are left out; each other text goes on its own indented line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
