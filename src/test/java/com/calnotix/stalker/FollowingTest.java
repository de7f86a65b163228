package com.calnotix.stalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FollowingTest {
    Database db = new Database(RuntimeEnvironment.getApplication());

    @Test
    public void followStoresTheAccountHereAndOnTheServer() throws Exception {
        MainActivity activity = Api.signIn("follower@example.com");
        Fragment f = Api.open(activity, R.id.follow);
        Spinner times = f.getView().findViewById(R.id.control_freq);
        assertEquals(activity.getString(R.string.b3hour), times.getItemAtPosition(0));
        assertEquals(activity.getString(R.string.b5minute), times.getItemAtPosition(5));
        ((Spinner) f.getView().findViewById(R.id.platform)).setSelection(1);
        Api.type(f, R.id.username, "cats");
        times.setSelection(5);
        f.getView().findViewById(R.id.saveAccount).performClick();
        Api.awaitStatus(f, R.string.saved);
        assertTrue(f.getView().findViewById(R.id.saveAccount).isEnabled());

        Api.signInAgain(activity, "follower@example.com");
        HashMap<String, String> account = db.followingAccounts().get(0);
        assertEquals("Instagram", account.get("platform"));
        assertEquals("cats", account.get("username"));
        assertEquals("5", account.get("control_time"));
    }

    @Test
    public void listShowsAccountsByUsernameAndOpensTheTappedOne() {
        db.login(1, "ann", "ann@example.com", "key", "now");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Fragment list = Api.open(activity, R.id.following);
        TextView notice = list.getView().findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("No User", notice.getText().toString());

        db.addAccount("Twitter", "zeta", 60, "-");
        db.addAccount("Instagram", "alpha", 5, "-");
        ListView rows = Api.open(activity, R.id.following).getView().findViewById(R.id.following_list);
        assertEquals("alpha (Instagram)", rows.getItemAtPosition(0));
        assertEquals("zeta (Twitter)", rows.getItemAtPosition(1));

        shadowOf(rows).performItemClick(1);
        Fragment edit = Api.screen(activity);
        assertTrue(edit instanceof edit_following);
        assertEquals("zeta", ((TextView) edit.getView().findViewById(R.id.username)).getText().toString());
        assertEquals("Twitter", ((TextView) edit.getView().findViewById(R.id.platform)).getText().toString());
    }

    @Test
    public void editSavesTheNewUsernameAndControlTimeHereAndOnTheServer() throws Exception {
        MainActivity activity = Api.signIn("editor@example.com");
        Api.awaitStatus(Api.follow(activity, "news_desk", 4), R.string.saved);
        ListView rows = Api.open(activity, R.id.following).getView().findViewById(R.id.following_list);
        shadowOf(rows).performItemClick(0);
        Fragment edit = Api.screen(activity);
        Spinner times = edit.getView().findViewById(R.id.control_freq);
        assertEquals(4, times.getSelectedItemPosition());

        Api.type(edit, R.id.username, "");
        edit.getView().findViewById(R.id.saveAccount).performClick();
        assertEquals(activity.getString(R.string.empty_area), Api.status(edit));
        assertEquals("news_desk", db.followingAccounts().get(0).get("username"));

        Api.type(edit, R.id.username, "evening_desk");
        times.setSelection(1);
        try {
            Api.cutOff("editAccount");
            edit.getView().findViewById(R.id.saveAccount).performClick();
            Api.awaitStatus(edit, R.string.connection_error);
            assertTrue(edit.getView().findViewById(R.id.saveAccount).isEnabled());
        } finally {
            Api.reconnect();
        }
        edit.getView().findViewById(R.id.saveAccount).performClick();
        Api.awaitStatus(edit, R.string.saved);
        assertEquals("evening_desk", db.followingAccounts().get(0).get("username"));
        assertEquals("60", db.followingAccounts().get(0).get("control_time"));

        Api.signInAgain(activity, "editor@example.com");
        assertEquals("evening_desk", db.followingAccounts().get(0).get("username"));
        assertEquals("60", db.followingAccounts().get(0).get("control_time"));
    }

    @Test
    public void deleteRemovesTheAccountAndItsPostsHereAndOnTheServer() throws Exception {
        MainActivity activity = Api.signIn("leaver@example.com");
        Api.awaitStatus(Api.follow(activity, "news_desk", 0), R.string.saved);
        db.addTimeline("Twitter", "news_desk", "post", "i", "t", "1765951200", "u", "p");
        ListView rows = Api.open(activity, R.id.following).getView().findViewById(R.id.following_list);
        shadowOf(rows).performItemClick(0);
        Fragment edit = Api.screen(activity);
        TextView delete = edit.getView().findViewById(R.id.deleteAccount);
        try {
            Api.cutOff("deleteAccount");
            delete.performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Api.awaitStatus(edit, R.string.connection_error);
            assertEquals(activity.getString(R.string.delete), delete.getText().toString());
        } finally {
            Api.reconnect();
        }
        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Api.await(() -> Api.screen(activity) instanceof following);
        assertEquals(0, db.followingAccounts().size());
        assertEquals(0, db.timeline().size());

        Api.signInAgain(activity, "leaver@example.com");
        assertEquals(0, db.followingAccounts().size());
    }

    @Test
    public void leavingAScreenBeforeItsReplyCrashesNothing() throws Exception {
        MainActivity activity = Api.signIn("hasty@example.com");
        Api.follow(activity, "news_desk", 0);
        db.addAccount("Twitter", "old_desk", 180, "-");
        ListView rows = Api.open(activity, R.id.following).getView().findViewById(R.id.following_list);
        shadowOf(rows).performItemClick(0);
        Api.screen(activity).getView().findViewById(R.id.saveAccount).performClick();
        Api.open(activity, R.id.timeline);

        db.logout();
        ActivityController<MainActivity> signingIn = Robolectric.buildActivity(MainActivity.class).setup();
        Api.submitSignIn(signingIn.get(), "hasty@example.com", "secret");
        signingIn.pause().stop().destroy();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Api.screen(activity) instanceof timeline);
    }
}
