/*
 * Shared base for the Robolectric tests. It provides a per-test MockWebServer started by serve and
 * a polling wait that also advances the main looper. It also has short helpers that read the
 * "user_config" preferences, a view's text, the latest dialog's message and the next started
 * activity.
 */
package com.example.zhou.iwrite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The app's server is the MockWebServer on the port of strings.xml; waits run the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {
    protected MockWebServer server;

    /**
     * Bodies are queued before start and served one per request in order; with no bodies the
     * server still starts so requests can be counted.
     */
    protected void serve(String... bodies) throws Exception {
        server = new MockWebServer();
        for (String body : bodies) server.enqueue(new MockResponse().setBody(body));
        server.start(8765);
    }

    @After
    public void stopServer() throws Exception {
        // The server is null in tests that never call serve.
        if (server != null) server.shutdown();
    }

    static void waitUntil(BooleanSupplier done) {
        // At most 250 rounds: the 20 ms sleep lets background work progress, and idleFor runs the
        // callbacks it posts to the main thread.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    static SharedPreferences config() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_config", 0);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives null when no dialog was shown or the latest was dismissed; otherwise reads the
        // standard message view.
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }
}
