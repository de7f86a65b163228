package com.calnotix.stalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    Database db = new Database(RuntimeEnvironment.getApplication());

    @Test
    public void signInStoresTheAccountAndItsControlTimesAndShowsTheTimeline() throws Exception {
        Api.signIn("new.user@example.com");
        assertEquals("new.user@example.com", db.userData("email"));
        assertEquals(32, db.userData("api_key").length());
        assertEquals(6, db.controlTimes().size());
        assertEquals("5", db.controlTimes().get(5).get("control_time"));
    }

    @Test
    public void signOutForgetsEverythingAndSigningInAgainRestoresFollowedAccounts() throws Exception {
        MainActivity activity = Api.signIn("returning@example.com");
        Api.awaitStatus(Api.follow(activity, "news_desk", 0), R.string.saved);
        db.addTimeline("Twitter", "news_desk", "post", "i", "t", "1765951200", "u", "p");

        assertTrue(Api.open(activity, R.id.logout) instanceof login);
        assertFalse(db.loginCheck());
        assertEquals(0, db.followingAccounts().size());
        assertEquals(0, db.timeline().size());
        assertEquals(0, db.controlTimes().size());
        assertFalse(activity.onCreateOptionsMenu(new RoboMenu(activity)));

        Api.submitSignIn(activity, "returning@example.com", "secret");
        Api.await(() -> Api.screen(activity) instanceof timeline);
        assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
        assertEquals("news_desk", db.followingAccounts().get(0).get("username"));
        assertEquals("Twitter", db.followingAccounts().get(0).get("platform"));
    }

    @Test
    public void anEmptyFieldOrAWrongPasswordKeepsTheSignInScreen() throws Exception {
        Api.signIn("careful@example.com");
        db.logout();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Fragment f = Api.screen(activity);

        Api.submitSignIn(activity, "careful@example.com", "");
        assertEquals(activity.getString(R.string.empty_area), Api.status(f));

        Api.submitSignIn(activity, "careful@example.com", "wrong");
        Api.await(() -> Api.status(f).equals("Wrong password"));
        assertTrue(f.getView().findViewById(R.id.login).isEnabled());

        try {
            Api.cutOff("login");
            Api.submitSignIn(activity, "careful@example.com", "secret");
            Api.awaitStatus(f, R.string.connection_error);
            assertTrue(f.getView().findViewById(R.id.login).isEnabled());
        } finally {
            Api.reconnect();
        }
        assertFalse(db.loginCheck());
        assertTrue(Api.screen(activity) instanceof login);
    }
}
