/*
 * Sets up one in-process backend for the whole test run, points the app at it through system
 * properties, and gives tests helpers that drive Robolectric activities, dialogs and toasts while
 * pumping the main looper. Each test must call start first: only the first call builds the server
 * and the socket service, but every call drops receivers left by earlier tests and waits for the
 * socket. The static server field is shared by all tests; restart replaces it, and click reads it
 * to decide whether to wait for a connection. Every waiting helper polls in 20 ms steps that
 * advance the looper's clock as well, giving up after ten seconds.
 */
package com.bellera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.bellera.buyer.MyApp;
import com.bellera.client.Client;
import com.bellera.server.BackendServer;
import com.bellera.websocket.service.BaseWebSocketService;
import com.bellera.websocket.service.WebSocketService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The server replacement, started once in-process on a free port, and the app's socket service
 * connected to it, as the system keeps it running for the app; plus waiting for replies.
 */
public final class Backend {

    /**
     * Null until the first start; tests read it to seed and inspect server-side data, and restart
     * swaps in a new instance.
     */
    public static BackendServer server;
    /**
     * Counter behind newPhone, shared by every test in the JVM and never reset.
     */
    private static int sPhones = 1000;

    public static BackendServer start() throws Exception {
        // Only the first start builds the server, so later tests reuse the same ports and the data
        // earlier tests left on it.
        if (server == null) {
            server = new BackendServer(0, 0);
            server.startAndWait();
            // Set before the socket service is created, so the service starts with this server's
            // addresses already in place.
            System.setProperty("bellera.url", server.url());
            System.setProperty("bellera.web", server.webUrl());
            // Created once and never destroyed, so it outlives every activity that the tests build
            // and throw away.
            Robolectric.buildService(WebSocketService.class).create();
        }
        // Runs on every call, the first included, so each test begins with only the socket
        // service's receivers registered.
        dropEarlierScreens();
        // On the first call the socket may still be connecting, and on later ones it may be
        // reconnecting after a test that restarted the server.
        await("the socket connects", new Callable<Boolean>() {
            public Boolean call() {
                return WebSocketService.isConnected();
            }
        });
        return server;
    }

    /**
     * Each test starts the app anew: the screens of earlier tests are gone, and so are their local
     * receivers, which would otherwise answer this test's replies; the socket service keeps its own.
     */
    @SuppressWarnings("unchecked")
    private static void dropEarlierScreens() throws Exception {
        // LocalBroadcastManager has no public way to list its registrations, so the private map is
        // read by reflection; a renamed field would make getDeclaredField throw here.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // The key set is copied first because unregisterReceiver removes entries from this same
        // map, which would otherwise break the iteration.
        for (BroadcastReceiver receiver : new ArrayList<>(((Map<BroadcastReceiver, ?>) receivers.get(manager)).keySet())) {
            // Receivers declared as nested or anonymous classes of BaseWebSocketService stay; any
            // other receiver is unregistered.
            if (receiver.getClass().getEnclosingClass() != BaseWebSocketService.class) {
                manager.unregisterReceiver(receiver);
            }
        }
    }

    /** Whether the app's local broadcasts still reach the receiver the holder keeps in the field. */
    @SuppressWarnings("unchecked")
    public static boolean listens(Object holder, Class<?> declaring, String field) throws Exception {
        // Looked up on the declaring class rather than on holder's runtime class, because
        // getDeclaredField does not search superclasses.
        Field receiver = declaring.getDeclaredField(field);
        receiver.setAccessible(true);
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        // True only while that exact receiver instance is a key of the map, that is, still
        // registered.
        return ((Map<BroadcastReceiver, ?>) receivers.get(LocalBroadcastManager.getInstance(
                RuntimeEnvironment.getApplication()))).containsKey(receiver.get(holder));
    }

    /** A new server on the ports of the one that went away, as when the backend comes back. */
    public static void restart(int port) throws Exception {
        // Reuses the given socket port and the old server's web port, so the app, still holding
        // the old addresses, can reach the new instance.
        server = new BackendServer(port, server.getWebPort());
        server.startAndWait();
    }

    /**
     * Runs the main looper, its clock going with the real one, until the condition holds, for a
     * few seconds at most.
     */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // Ten seconds of wall time; the condition is checked before any sleep, so one that already
        // holds returns after a single idle.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs whatever is already posted, so work that is due now is done before
            // the condition is read.
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            step();
        }
        // The message names what was awaited, for example "timed out waiting until the socket
        // connects".
        fail("timed out waiting until " + what);
    }

    /** Lets 20 ms pass, on the main looper's clock too. */
    private static void step() throws InterruptedException {
        // Sleeping gives the server and socket threads real time to answer; moving the looper on
        // by the same 20 ms runs delayed posts that its own clock would otherwise not reach.
        Thread.sleep(20);
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    /** A phone number no other test uses. */
    public static String newPhone() {
        // The first call gives 555011000, the next 555011001, and so on.
        return "55501" + (sPhones++);
    }

    public static Client client() {
        // The client held by the running app instance, so settings made through it are the app's
        // own.
        return MyApp.getInstance().getClient();
    }

    /** Makes a member on the server and stores its token as the app's uid, as a login does. */
    public static String logIn(String phone, String name) {
        String uid = server.createUser("+1", phone, "secret", name, null);
        // The uid set here is the token the server just returned for the new member, so the server
        // and the app agree on who is signed in.
        client().setClientUid(uid);
        client().setFirstEnter(false);
        return uid;
    }

    /** Waits until the activity starts one of the class, then creates and shows it. */
    public static <T extends Activity> T next(final Activity from, Class<T> cls) throws Exception {
        // An activity may start the next one only after a socket reply, so the start is awaited
        // rather than expected at once.
        await(cls.getSimpleName() + " starts", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        // Unlike the peek above, this consumes the intent, so a second next from the same activity
        // waits for a further start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails when some other screen was started first, rather than skipping ahead to the wanted
        // one.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Built from the captured intent so its extras arrive; setup takes the activity through
        // create, start, resume and visible.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    public static <T extends Activity> T open(Class<T> cls) {
        // Built with the default intent and no extras, as if launched from outside the app.
        return Robolectric.buildActivity(cls).setup().get();
    }

    /**
     * Sets the text directly, with no key events or focus change; text listeners still see the
     * change.
     */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Clicks the view, once the socket is up where a server runs, as a user waits out a reconnect. */
    public static void click(Activity activity, int id) throws Exception {
        // Before the first start there is no server, so clicks skip the wait instead of timing
        // out.
        if (server != null) {
            await("the socket is connected", WebSocketService::isConnected);
        }
        View view = activity.findViewById(id);
        // A wrong id fails here as an assertion rather than as a NullPointerException on the
        // click.
        assertNotNull(view);
        view.performClick();
        // Runs what the click posted, so its immediate effects are visible to the caller's next
        // line.
        ShadowLooper.idleMainLooper();
    }

    /** Waits for a toast and returns its text. */
    public static String toast() throws Exception {
        await("a toast", new Callable<Boolean>() {
            public Boolean call() {
                // Any toast counts, an older one too; tests call ShadowToast.reset where an
                // earlier toast would match too soon.
                return ShadowToast.getLatestToast() != null;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    /** The text of the latest dialog: its message, or its title where it has no message. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when the latest dialog is not an alert or is no longer showing, which assertDialog
        // treats as not matching yet.
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
            return null;
        }
        CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
        View title = shadowOf((AlertDialog) dialog).getCustomTitleView();
        // With an empty message and a custom title the title's text is used; with neither,
        // String.valueOf turns a null message into "null".
        return String.valueOf(message != null && message.length() > 0 || title == null ? message
                : ((TextView) title).getText());
    }

    /** Presses a button of the latest dialog, as AlertDialog.BUTTON_POSITIVE names it. */
    public static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs what the button posted, such as the dialog's dismissal and any follow-up screen
        // start.
        ShadowLooper.idleMainLooper();
    }

    /** Waits until the latest dialog shows the text. */
    public static void assertDialog(String expected) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Only steps, without await's first idle; the dialog may change while waiting, and the
        // last read is what counts.
        while (!expected.equals(dialogText()) && System.currentTimeMillis() < end) {
            step();
        }
        // Read once more so that, after a timeout, the failure shows the expected text against the
        // actual one.
        assertEquals(expected, dialogText());
    }

    /** A part of the system's content providers that the tests leave empty. */
    public static class SystemProvider extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Null rather than an empty cursor, so callers get no result at all from any query.
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            // Reports zero rows removed, and update below zero rows changed, for every call.
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Backend() {
    }
}
