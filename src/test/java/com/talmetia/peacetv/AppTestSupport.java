package com.talmetia.peacetv;

import android.os.Looper;

import com.talmetia.peacetv.model.User;
import com.talmetia.peacetv.network.NetBootstrap;
import com.talmetia.peacetv.stubserver.StubServer;
import com.talmetia.peacetv.utils.FilterManager;
import com.talmetia.peacetv.utils.SettingsManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.skynetsoftware.dataloader.Cache;
import org.skynetsoftware.snet.Request;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the stub server runs on the port the app's server_url setting names (one per
 * JVM), and the process-wide state that one App's life leaves behind in this shared JVM is reset
 * after each test (with the memory cache), as a new process would start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    /** The server_url setting's port; -Dstubserver.port moves the server and the app with it. */
    private static final String PORT = System.getProperty("stubserver.port");
    /**
     * 8123 is the port already in the app's server_url setting.
     */
    public static final String SERVER = "http://localhost:" + (PORT == null ? "8123" : PORT) + "/";

    @BeforeClass
    public static void startServer() {
        // A system property marks the server as started, so later test classes in the same JVM do
        // not start a second one on the same port.
        if (System.getProperty("stubserver.running") == null) {
            StubServer.start(PORT == null ? 8123 : Integer.parseInt(PORT));
            System.setProperty("stubserver.running", "true");
        }
    }

    @Before
    public void pointAtServer() {
        if (PORT != null) {
            // Swaps the port inside the configured url, so the app follows the moved server.
            Request.setBaseUrl(App.get().getString(R.string.server_url).replace("8123", PORT));
        }
    }

    @After
    public void resetProcessState() throws Exception {
        // Work still running in the background (the stand-ins' loads, requests and playlist reads
        // run on plain threads) finishes and reports within this test, not in the next one.
        idleUntil(() -> backgroundDone() && shadowOf(Looper.getMainLooper()).isIdle());
        // Cache keeps its instances in a private static map; it is cleared by reflection so no
        // cached data reaches the next test.
        Field caches = Cache.class.getDeclaredField("INSTANCES");
        caches.setAccessible(true);
        ((Map<?, ?>) caches.get(null)).clear();
        SettingsManager.clearAllPrefs();
        FilterManager.clearFilter();
        // These singletons are cleared so the next test builds them again, as a fresh process
        // would. With EventBus cleared, old subscribers are dropped too.
        setStatic(NetBootstrap.class, "initialized", false);
        setStatic(User.class, "instance", null);
        setStatic(EventBus.class, "defaultInstance", null);
    }

    /** True once the stand-ins' background threads have all ended. */
    public static boolean backgroundDone() {
        // Plain threads get Java's default names, "Thread-" followed by a number; threads with
        // other names are not waited for.
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().matches("Thread-\\d+"));
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The stub server's answer to a GET (for checks of what the app stored there). */
    public static String server(String path) throws Exception {
        try (Scanner s = new Scanner(new URL(SERVER + path).openStream(), "UTF-8")) {
            // The "\\A" delimiter reads the whole body as one token; an empty body throws
            // NoSuchElementException.
            return s.useDelimiter("\\A").next();
        }
    }

    /** Runs the main looper until the condition holds (background loads post their results to it). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The looper is idled before each check, so results posted by background work have run
            // before the condition is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
