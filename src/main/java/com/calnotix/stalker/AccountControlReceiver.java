package com.calnotix.stalker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AccountControlReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent arg1) {
        Intent intent = new Intent(context, AccountControlService.class );
        context.startService(intent);
        Log.i("Autostart", "started");
    }
}
