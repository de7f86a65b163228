package com.calnotix.stalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsSignInAndStartsTheCheck() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(Api.screen(activity) instanceof login);
        assertEquals(AccountControlService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertFalse(activity.onCreateOptionsMenu(new RoboMenu(activity)));
    }

    @Test
    public void signedInStartShowsTimelineAndMenuOpensEachScreen() {
        new Database(RuntimeEnvironment.getApplication()).login(1, "ann", "ann@example.com", "key", "now");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(Api.screen(activity) instanceof timeline);
        assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
        assertTrue(Api.open(activity, R.id.follow) instanceof follow);
        assertTrue(Api.open(activity, R.id.following) instanceof following);
        assertTrue(Api.open(activity, R.id.timeline) instanceof timeline);
        assertEquals(activity.getString(R.string.timeline), activity.getTitle());
    }

    @Test
    public void timelineListsPostsNewestFirstAndOpensTheTappedOne() {
        Database db = new Database(RuntimeEnvironment.getApplication());
        db.login(1, "ann", "ann@example.com", "key", "now");
        db.addTimeline("Twitter", "news_desk", "older", "i", "t", "1765951200", "u", "p");
        db.addTimeline("Instagram", "cats", "newer", "i", "t", "1765972800", "u", "p");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = Api.screen(activity).getView().findViewById(R.id.following_list);
        assertEquals("cats (Instagram): newer", list.getItemAtPosition(0));
        assertEquals("news_desk (Twitter): older", list.getItemAtPosition(1));

        shadowOf(list).performItemClick(1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(detail.class.getName(), started.getComponent().getClassName());
        assertEquals("1765951200", started.getStringExtra("share_date"));
    }
}
