package com.calnotix.stalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AccountControlTest {
    static final String IMAGES = "https://api.service.example/images/";
    Application app = RuntimeEnvironment.getApplication();
    Database db = new Database(app);
    ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    static String post(String username, int id) {
        return String.join("\t", "Twitter", username, String.valueOf(id), "post " + id, IMAGES + id + "_thumb.png",
                IMAGES + id + ".png", String.valueOf(1765972800 + id), "https://example.com/" + id, IMAGES + username + ".png");
    }

    List<String> rowsOf(String username) {
        List<String> rows = new ArrayList<>();
        for (HashMap<String, String> row : db.timeline()) {
            if (row.get("username").equals(username)) {
                rows.add(row.get("data"));
            }
        }
        return rows;
    }

    @Test
    public void checkStoresNewPostsOfDueAccountsAndNotifiesEach() throws Exception {
        Api.signIn("watcher@example.com");
        db.addAccountLogin("Twitter", "news_desk", 5, "-", "now");
        db.addAccountLogin("Twitter", "quiet", 5, "-", "now");
        db.addAccountLogin("Twitter", "later", 5, "-", "now");
        db.accountLastControl(Integer.valueOf(db.followingAccounts().get(0).get("id")));
        Api.feed(post("news_desk", 1), post("news_desk", 2), post("news_desk", 3), post("news_desk", 4),
                post("news_desk", 5), post("news_desk", 6), post("later", 7));

        Robolectric.buildService(AccountControlService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Api.await(() -> notifications.size() == 6);
        assertEquals(List.of("post 6", "post 5", "post 4", "post 3", "post 2"), rowsOf("news_desk"));
        HashMap<String, String> news_desk = db.followingAccounts().get(1);
        assertEquals("6", news_desk.get("last_action"));
        assertTrue(Long.parseLong(news_desk.get("last_check")) > System.currentTimeMillis() / 1000);
        Notification last = notifications.getNotification(6);
        assertEquals("New post on Twitter", last.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("news_desk: post 6", last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(last.contentIntent).getSavedIntent();
        assertEquals(detail.class.getName(), open.getComponent().getClassName());
        assertEquals("1765972806", open.getStringExtra("share_date"));

        // A minute on: "quiet" had nothing new, so it is asked again; the others are not due yet
        Api.feed(post("news_desk", 8), post("quiet", 9), post("later", 7));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Api.await(() -> rowsOf("quiet").size() == 1);
        assertEquals(5, rowsOf("news_desk").size());
        assertEquals(0, rowsOf("later").size());
        assertEquals(7, notifications.size());
    }

    @Test
    public void bootStartsTheCheck() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AccountControlService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void postOpensFromItsNotificationWithItsImages() throws Exception {
        Api.start();
        db.addTimeline("Twitter", "news_desk", "post 1", IMAGES + "1.png", IMAGES + "1_thumb.png",
                "1765972800", "https://example.com/1", IMAGES + "news_desk.png");
        Robolectric.setupService(AccountControlService.class).notification("1", "title", "text", "1765972800");
        Intent open = shadowOf(notifications.getNotification(1).contentIntent).getSavedIntent();
        detail activity = Robolectric.buildActivity(detail.class, open).setup().get();
        assertEquals("news_desk", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        assertEquals("12/17/2025", ((TextView) activity.findViewById(R.id.timestamp)).getText().toString());
        assertEquals("post 1", ((TextView) activity.findViewById(R.id.txtStatusMsg)).getText().toString());
        assertEquals("https://example.com/1 ", ((TextView) activity.findViewById(R.id.txtUrl)).getText().toString());
        ImageView profile = activity.findViewById(R.id.profilePic);
        ImageView image = activity.findViewById(R.id.feedImage1);
        Api.await(() -> loaded(profile) && loaded(image));

        image.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    static boolean loaded(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 64;
    }
}
