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
        MainActivity activity = Api.signIn("new.user@example.com", "secret");
        assertTrue(db.loginCheck());
        assertEquals("new.user@example.com", db.userData("email"));
        assertEquals(32, db.userData("api_key").length());
        assertEquals(6, db.controlTimes().size());
        assertEquals("5", db.controlTimes().get(5).get("control_time"));
        assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
    }

    @Test
    public void signOutForgetsEverythingAndSigningInAgainRestoresFollowedAccounts() throws Exception {
        MainActivity activity = Api.signIn("returning@example.com", "secret");
        Fragment follow = Api.open(activity, R.id.follow);
        Api.type(follow, R.id.username, "news_desk");
        follow.getView().findViewById(R.id.saveAccount).performClick();
        Api.await(() -> Api.status(follow).equals(activity.getString(R.string.saved)));
        db.addTimeline("Twitter", "news_desk", "post", "i", "t", "1765951200", "u", "p");

        assertTrue(Api.open(activity, R.id.logout) instanceof login);
        assertFalse(db.loginCheck());
        assertEquals(0, db.followingAccounts().size());
        assertEquals(0, db.timeline().size());
        assertEquals(0, db.controlTimes().size());
        assertFalse(activity.onCreateOptionsMenu(new RoboMenu(activity)));

        Api.submitSignIn(activity, "returning@example.com", "secret");
        Api.await(() -> Api.screen(activity) instanceof timeline);
        assertEquals("news_desk", db.followingAccounts().get(0).get("username"));
        assertEquals("Twitter", db.followingAccounts().get(0).get("platform"));
    }

    @Test
    public void anEmptyFieldOrAWrongPasswordKeepsTheSignInScreen() throws Exception {
        Api.signIn("careful@example.com", "right");
        db.logout();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Fragment f = Api.screen(activity);

        Api.submitSignIn(activity, "careful@example.com", "");
        assertEquals(activity.getString(R.string.empty_area), Api.status(f));

        Api.submitSignIn(activity, "careful@example.com", "wrong");
        Api.await(() -> Api.status(f).equals("Wrong password"));
        assertTrue(f.getView().findViewById(R.id.login).isEnabled());
        assertFalse(db.loginCheck());
        assertTrue(Api.screen(activity) instanceof login);
    }
}
