/*
 * A base class that runs every screen test against StubServer. Before each test it starts the
 * server if needed and reseeds its data. The helpers then open screens from the intents the app
 * fires, tap buttons by their text, type with Enter, and read list cells and toasts. waitFor
 * underlies the helpers that wait on the server. sql opens its own connection to the same
 * in-memory H2 database, so tests can break or alter the server's data.
 */
package ru.galrevex.poinvent;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.StubServer;

/**
 * Runs the app's screens under Robolectric against the server stand-in, seeded anew for each test.
 * Answers arrive on Volley's threads, so waiting idles the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    @Before
    public void startServer() throws Exception {
        StubServer.start();
        StubServer.reset();
    }

    static void waitFor(BooleanSupplier done) {
        // The condition is checked after each 10 ms idle of the main looper, which runs the
        // answers Volley has posted. The 20 ms sleep lets the network threads progress. After 15 s
        // the assertion fails.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // A condition that is already true returns before the time check.
            if (done.getAsBoolean()) return;
            assertTrue("timed out waiting for the server", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup takes the screen through create, start and resume.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts the screen that the given one asked for last, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Taking the intent removes it, so calling next twice for one screen needs a second start
        // in between.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was opened", intent);
        // On failure, the message is the class name that was opened instead.
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(cls.getName()));
        return start(cls, intent);
    }

    /** Taps the button that carries the word, as a person would. */
    static void click(Activity activity, String word) {
        // Searches the whole window depth first for an exact text match; with two buttons of the
        // same text, the first found is tapped.
        View button = find(activity.getWindow().getDecorView(),
                v -> v instanceof Button && ((Button) v).getText().toString().equals(word));
        assertNotNull("no button " + word, button);
        button.performClick();
    }

    /** The first view under root, depth first, that matches. */
    static View find(View root, Predicate<View> match) {
        if (match.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), match);
                if (v != null) return v;
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the list shows n rows and lays them out. */
    static ListView rows(Activity activity, int id, int n) {
        ListView list = activity.findViewById(id);
        // Waits for exactly n rows, so a list that loads more or fewer rows times out. The layout
        // at 1000 by 10000 pixels gives the rows child views that item clicks can reach.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == n);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        return list;
    }

    /** The text of view id in row i of the list. */
    static String cell(ListView list, int i, int id) {
        // Builds a fresh row from the adapter with no view to reuse, so the result does not depend
        // on what is laid out.
        View row = list.getAdapter().getView(i, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Types into the field and presses Enter on it. */
    static void enter(Activity activity, int id, String typed) {
        EditText field = activity.findViewById(id);
        field.setText(typed);
        // Only a key-down event is sent.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Hands the result of a finished screen back to the one that asked for it. */
    static void returnResult(Activity to, Activity from) {
        // The finished screen must have called finish. Its own intent is passed as the request,
        // which is how Robolectric matches the result to the startActivityForResult call that
        // opened it.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Taps the check box of row i, as a person would. */
    static void tick(ListView list, int i, int id) {
        // The click goes to a freshly built row view, not to the one on screen.
        list.getAdapter().getView(i, null, list).findViewById(id).performClick();
    }

    static int background(View view) {
        // Throws ClassCastException unless the background is a plain ColorDrawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** Changes the stand-in's data, so that an answer fails or carries a bad value. */
    static void sql(String statement) {
        // The same URL as StubServer's connection. DB_CLOSE_DELAY=-1 keeps the in-memory database
        // alive when this connection closes, and the change lasts until the next test's reset.
        try (Connection db = DriverManager.getConnection("jdbc:h2:mem:poinvent;DB_CLOSE_DELAY=-1", "sa", "")) {
            db.createStatement().execute(statement);
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    static String toast() {
        // Returns null if no toast has been shown.
        return ShadowToast.getTextOfLatestToast();
    }
}
