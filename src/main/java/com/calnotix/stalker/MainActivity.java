package com.calnotix.stalker;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Starts the app: starts the background check and shows the sign-in screen, or the timeline when
 * signed in. The screens replace each other in content_frame; the options menu reaches them.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        startService(new Intent(this, AccountControlService.class));
        if (new Database(getApplicationContext()).loginCheck()) {
            show(new timeline(), getString(R.string.timeline));
        } else {
            show(new login(), getString(R.string.login));
        }
    }

    public void show(Fragment f, CharSequence title) {
        setTitle(title);
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, f)
                .commit();
        // The menu shows only when signed in
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return new Database(getApplicationContext()).loginCheck();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.timeline:
                show(new timeline(), getString(R.string.timeline));
                return true;
            case R.id.follow:
                show(new follow(), getString(R.string.follow));
                return true;
            case R.id.following:
                show(new following(), getString(R.string.following));
                return true;
            case R.id.logout:
                new Database(getApplicationContext()).logout();
                show(new login(), getString(R.string.login));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
