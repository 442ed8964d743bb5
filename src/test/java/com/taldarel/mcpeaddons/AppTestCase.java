package com.taldarel.mcpeaddons;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Base of the tests that run the app's jobs: a fresh stand-in server for each test with the app
 * pointed at it, a device id as a real device has one, and the app's static state (singletons,
 * the contexts and user id they keep, activity counters, FileProvider's roots) dropped after each
 * test so that the next one starts as a new process would (Robolectric keeps static state between
 * tests, while each test has a new app with its own folders).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    private static final String[] SINGLETONS = {
            "com.taldarel.mcpeaddons.AddonsApiClient", "com.taldarel.mcpeaddons.DownloadManager",
            "com.taldarel.mcpeaddons.AdsManager", "com.taldarel.mcpeaddons.Native",
            "com.taldarel.mcpeaddons.event.EventManager", "utils.ConsentManager",
            "utils.NotificationScheduler", "utils.DynamicLinkHelper", "utils.AnalyticsTracker"};

    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = new StubServer().start(0);
        server.setSystemProperties();
        app = (Application) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        StubServer.clearSystemProperties();
        System.clearProperty("remoteconfig.file");
        Constants.ACCOUNT_CHANGED = false;
        for (String name : SINGLETONS) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && (field.getType().getName().equals(name)
                        || Context.class.isAssignableFrom(field.getType()) || field.getName().equals("userId"))) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        for (Field field : LifecycleTracker.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
                field.setAccessible(true);
                field.setInt(null, 0);
            }
        }
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Runs the main looper until the condition holds, while the app's threads talk to the server. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }
}
