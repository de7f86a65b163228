package com.calnotix.stalker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AccountControlService extends Service {
    private static final String TAG = "BroadcastService";
    public static final String BROADCAST_ACTION = "com.calnotix.AccountControlService.displayevent";
    private final Handler handler = new Handler();
    Intent intent;
    int counter = 0;
    String answer = "";
    Boolean answerwait = true;
    RequestQueue queue;

    @Override
    public void onCreate() {
        super.onCreate();
        intent = new Intent(BROADCAST_ACTION);
        queue = Volley.newRequestQueue(getApplicationContext());
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handler.removeCallbacks(checkEveryMinute);
        handler.postDelayed(checkEveryMinute, 1000); // 1 sec
    }

    private Runnable checkEveryMinute = new Runnable() {
        public void run() {
            checkAccounts();
            handler.postDelayed(this, 1000 * 60); // 1 min period
        }
    };

    private void checkAccounts() {
        Database db = new Database(getApplicationContext());
        final ArrayList<HashMap<String, String>> datalist = db.followingAccounts();
        if (datalist.size() > 0) {
            for (int i = 0; i < datalist.size(); i++) {
                final String platform = datalist.get(i).get("platform");
                final String username = datalist.get(i).get("username");
                final Integer control_time = Integer.valueOf(datalist.get(i).get("control_time"));
                final String[] last_action = {datalist.get(i).get("last_action")};
                final Integer last_check = Integer.valueOf(datalist.get(i).get("last_check"));
                final Long tsLong = (System.currentTimeMillis() / 1000) + 3600;
                if (tsLong > (last_check + (control_time * 60))) {
                    final int finalI = i;
                    String url="http://api.service.example/v1/check";
                    StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject responseJSON = (JSONObject) new JSONTokener(response).nextValue();
                                String change_status = responseJSON.getString("change_status");
                                if(change_status.equals("true")) {
                                    db.accountLastControl(
                                            Integer.valueOf(datalist.get(finalI).get("id"))
                                    );
                                    // Entries are separated by "]]", their fields by "_-_]"
                                    String data = responseJSON.getString("data");
                                    String[] entries = data.split("]]");
                                    //got changes save it
                                    if(entries.length>0) {
                                        String[] response_data = entries[entries.length-1].split("_-_]");
                                        db.lastActionUpdate(platform, username, response_data[0]);
                                    }
                                    for (int k = 0; k < entries.length; k++) {
                                        String[] response_data = entries[k].split("_-_]");
                                        if (response_data.length < 7) {
                                            continue;
                                        }
                                        db.addTimeline(platform, username,
                                                response_data[1],
                                                response_data[3],
                                                response_data[2],
                                                response_data[4],
                                                response_data[5],
                                                response_data[6]);
                                        counter = counter + 1;
                                        notification(String.valueOf(counter), getString(R.string.notification).replace("[platform]", platform), username + ": " + response_data[1], response_data[4]);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }) {
                        // POST data
                        @Override
                        protected Map<String, String> getParams() {
                            if(last_action[0].equals("")){
                                last_action[0] = "-";
                            }
                            Map<String, String> params = new HashMap<>();
                            params.put("email", db.userData("email"));
                            params.put("platform", platform);
                            params.put("username", username);
                            params.put("last_action", last_action[0]);
                            return params;
                        }

                        //API Key send header
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> headers = new HashMap<String, String>();
                            String auth = db.userData("api_key");
                            headers.put("Authorization", auth);
                            return headers;
                        }
                    };
                    queue.add(postRequest);

                } // if enough time has passed
            } // for all users rows
        } // if at least one user
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(checkEveryMinute);
        queue.stop();
        super.onDestroy();
    }

    public void notification(String counter, String title, String data, String share_date) {
        Intent detailIntent = new Intent(this, detail.class);
        detailIntent.putExtra("share_date", share_date);
        int uniqueInt = (int) (System.currentTimeMillis() & 0xfffffff);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, uniqueInt, detailIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.avatar)
                .setContentTitle(title)
                .setContentText(data)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{0, 200})
                .build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(Integer.valueOf(counter), notification);
    }
}
