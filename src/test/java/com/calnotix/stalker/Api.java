package com.calnotix.stalker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stubs.ApiServer;

/** Runs the server stand-in (once a JVM) on a feed file that the tests write, and drives the screens. */
final class Api {
    static final Path FEED = Paths.get("target/feed.txt");
    static final ProxySelector ONLINE = ProxySelector.getDefault();

    static void start() throws Exception {
        if (System.getProperty("api.started") == null) {
            Files.write(FEED, new byte[0]);
            ApiServer.start(FEED.toString(), System.getProperty("keystore"), "changeit", "stubs/image.png");
            System.setProperty("api.started", "true");
        }
    }

    static void feed(String... lines) throws Exception {
        Files.write(FEED, Arrays.asList(lines));
    }

    /** Runs the main looper until done holds, while Volley and image downloads work on their threads. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Starts the app and signs in through its sign-in screen. */
    static MainActivity signIn(String email) throws Exception {
        start();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        submitSignIn(activity, email, "secret");
        await(() -> screen(activity) instanceof timeline);
        return activity;
    }

    /** Signs out from the menu and in again, so that the app stores what the server holds. */
    static void signInAgain(MainActivity activity, String email) throws Exception {
        open(activity, R.id.logout);
        submitSignIn(activity, email, "secret");
        await(() -> screen(activity) instanceof timeline);
    }

    /** Saves username on the follow screen, on the first platform, with the given control time. */
    static Fragment follow(MainActivity activity, String username, int controlTime) {
        Fragment f = open(activity, R.id.follow);
        type(f, R.id.username, username);
        ((Spinner) f.getView().findViewById(R.id.control_freq)).setSelection(controlTime);
        f.getView().findViewById(R.id.saveAccount).performClick();
        return f;
    }

    static void awaitStatus(Fragment f, int string) throws InterruptedException {
        await(() -> status(f).equals(f.getString(string)));
    }

    static void submitSignIn(MainActivity activity, String email, String password) {
        Fragment f = screen(activity);
        type(f, R.id.email, email);
        type(f, R.id.password, password);
        f.getView().findViewById(R.id.login).performClick();
    }

    static Fragment open(MainActivity activity, int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        return screen(activity);
    }

    static Fragment screen(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    static void type(Fragment f, int id, String text) {
        ((EditText) f.getView().findViewById(id)).setText(text);
    }

    /** Makes the named request fail as with no network: it goes through a proxy that isn't there. */
    static void cutOff(String name) {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(uri.getPath().endsWith("/" + name)
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), 1)) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    static void reconnect() {
        ProxySelector.setDefault(ONLINE);
    }

    static String status(Fragment f) {
        return ((TextView) f.getView().findViewById(R.id.status_label)).getText().toString();
    }
}
