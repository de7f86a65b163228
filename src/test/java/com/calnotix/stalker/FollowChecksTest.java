package com.calnotix.stalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FollowChecksTest {
    Database db = new Database(RuntimeEnvironment.getApplication());

    @Test
    public void followRefusesWhatItMayNotAdd() throws Exception {
        MainActivity activity = Api.signIn("checker@example.com");
        assertEquals(activity.getString(R.string.empty_area), Api.status(Api.follow(activity, "", 0)));

        Api.feed("Twitter\tprivate_one\tlocked");
        Fragment f = Api.follow(activity, "private_one", 0);
        Api.awaitStatus(f, R.string.account_locked);
        assertTrue(f.getView().findViewById(R.id.saveAccount).isEnabled());
        assertEquals(0, db.followingAccounts().size());

        Api.awaitStatus(Api.follow(activity, "news_desk", 0), R.string.saved);
        assertEquals(activity.getString(R.string.account_already_added), Api.status(Api.follow(activity, "news_desk", 0)));

        // Gone here, still followed on the server
        db.deleteAccount(Integer.valueOf(db.followingAccounts().get(0).get("id")), "news_desk");
        f = Api.follow(activity, "news_desk", 0);
        Api.awaitStatus(f, R.string.account_already_added_on_server);
        assertTrue(f.getView().findViewById(R.id.saveAccount).isEnabled());
        assertEquals(0, db.followingAccounts().size());

        for (String username : new String[]{"one", "two", "three"}) {
            Api.awaitStatus(Api.follow(activity, username, 0), R.string.saved);
        }
        assertEquals(activity.getString(R.string.max_following_count), Api.status(Api.follow(activity, "four", 0)));
        assertEquals(3, db.followingCount("Twitter"));
    }

    @Test
    public void followShowsEveryFailureAndFreesTheButton() throws Exception {
        Api.start();
        db.login(1, "ann", "unknown@example.com", "key", "now");
        db.addControlTime("3 hours", 1, 180);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Fragment f = Api.follow(activity, "news_desk", 0);
        Api.await(() -> Api.status(f).equals("Not signed in"));
        assertTrue(f.getView().findViewById(R.id.saveAccount).isEnabled());

        Api.signInAgain(activity, "failing@example.com");
        try {
            Api.cutOff("addAccountControl");
            Fragment check = Api.follow(activity, "news_desk", 0);
            Api.awaitStatus(check, R.string.connection_error);
            assertTrue(check.getView().findViewById(R.id.saveAccount).isEnabled());

            Api.cutOff("addAccount");
            Fragment add = Api.follow(activity, "news_desk", 0);
            Api.awaitStatus(add, R.string.connection_error);
            assertTrue(add.getView().findViewById(R.id.saveAccount).isEnabled());
        } finally {
            Api.reconnect();
        }
    }
}
