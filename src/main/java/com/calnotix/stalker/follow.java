/*
 * Form for following a new account: the user types a username and picks a platform and check
 * interval, and the save button runs local checks before any network call. A per-platform limit of
 * three and a local duplicate lookup come first. Only then do the two server calls run, each
 * started from the previous reply. The fields username, platform and control_freq are set on click
 * and read later by the requests' getParams and reply handlers, and the button stays disabled
 * while that chain is in flight. The Volley queue lives from onCreateView to onDestroyView.
 */
package com.calnotix.stalker;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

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

/**
 * Adds an account to follow in two server steps. addAccountControl checks the account first. Only
 * if that passes is the account registered with addAccount, and stored locally once that answers.
 */
public class follow extends Fragment {
    Button saveAccount;
    String username, control_freq, platform;
    EditText usernameTXT;
    TextView status_label;
    Spinner platformSP, control_freqSP;
    /**
     * Interval rows from the local Database; their order gives the spinner's order.
     */
    private ArrayList<HashMap<String, String>> control_times;
    /**
     * Spinner labels; the chosen label's text is what save maps back to minutes.
     */
    String[] data_names;
    RequestQueue queue;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_follow, container, false);
        usernameTXT = rootView.findViewById(R.id.username);
        platformSP = rootView.findViewById(R.id.platform);
        control_freqSP = rootView.findViewById(R.id.control_freq);
        status_label = rootView.findViewById(R.id.status_label);
        final Database db = new Database(getActivity().getApplicationContext());
        queue = Volley.newRequestQueue(getActivity());
        control_times = db.controlTimes();
        data_names = new String[control_times.size()];
        String n = null;
        // Same labeling as the edit screen: a "must" of 1 to 6 picks a fixed localized label, and
        // any other value keeps the row's "name".
        for(int i = 0; i < control_times.size(); i++){
            n = control_times.get(i).get("name");
            switch (Integer.valueOf(control_times.get(i).get("must"))) {
                case 1:
                    n = getString(R.string.b3hour);
                    break;
                case 2:
                    n = getString(R.string.b1hour);
                    break;
                case 3:
                    n = getString(R.string.b45minute);
                    break;
                case 4:
                    n = getString(R.string.b30minute);
                    break;
                case 5:
                    n = getString(R.string.b15minute);
                    break;
                case 6:
                    n = getString(R.string.b5minute);
                    break;
            }
            data_names[i] = n;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.listview_element, R.id.data_name, data_names);
        // No selection is set, so the spinner starts on its first row.
        control_freqSP.setAdapter(adapter);
        saveAccount = rootView.findViewById(R.id.saveAccount);
        saveAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAccount.setText(getString(R.string.please_wait));
                // Disabled while the checks and requests run, so a second tap cannot overwrite the
                // fields that getParams and the reply handlers read later.
                saveAccount.setEnabled(false);
                username = usernameTXT.getText().toString();
                // The spinner's selected text is both stored locally and sent as the platform.
                platform = platformSP.getSelectedItem().toString();
                control_freq = control_freqSP.getSelectedItem().toString();
                // Only an exactly empty username is rejected; no request is made.
                if(username.equals("")){
                    status_label.setText(getString(R.string.empty_area));
                    saveAccount.setText(getString(R.string.save));
                    saveAccount.setEnabled(true);
                } else {
                    // Map the selected label to minutes; anything else means 3 hours
                    int control_time = 180;
                    // Example: the 45-minute label gives 45. A label from a row whose "must" is
                    // outside 1 to 6 matches none of these and stays 180.
                    if (control_freq.equals(getString(R.string.b1hour))) {
                        control_time = 60;
                    } else if (control_freq.equals(getString(R.string.b45minute))) {
                        control_time = 45;
                    } else if (control_freq.equals(getString(R.string.b30minute))) {
                        control_time = 30;
                    } else if (control_freq.equals(getString(R.string.b15minute))) {
                        control_time = 15;
                    } else if (control_freq.equals(getString(R.string.b5minute))) {
                        control_time = 5;
                    }
                    // Checked before the duplicate test: with three or more accounts counted for
                    // this platform, nothing else runs and no request is sent.
                    if(db.followingCount(platform) >= 3){
                        status_label.setText(getString(R.string.max_following_count));
                        saveAccount.setText(getString(R.string.save));
                        saveAccount.setEnabled(true);
                    } else if(db.addAccountControl(platform, username) > 0){
                        status_label.setText(getString(R.string.account_already_added));
                        saveAccount.setText(getString(R.string.save));
                        saveAccount.setEnabled(true);
                    } else {
                        String url = "https://api.service.example/v1/addAccountControl";
                        // Effectively final copy read by the nested second request and its reply
                        // handler.
                        final int finalControl_time = control_time;
                        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        try {
                                            // nextValue is cast to JSONObject, so the reply must
                                            // be a JSON object.
                                            JSONObject responseJSON = (JSONObject) new JSONTokener(response).nextValue();
                                            // getString coerces its value, so both a boolean true
                                            // and the string "true" take the error branch; any
                                            // other value goes on to the second call.
                                            if (responseJSON.getString("error").equals("true")) {
                                                String error = responseJSON.getString("message");
                                                // These two messages get their own text; any other
                                                // is shown as the server sends it.
                                                if (error.equals("account_locked")) {
                                                    status_label.setText(getString(R.string.account_locked));
                                                    saveAccount.setText(getString(R.string.save));
                                                    saveAccount.setEnabled(true);
                                                } else if (error.equals("already_added")) {
                                                    status_label.setText(getString(R.string.account_already_added_on_server));
                                                    saveAccount.setText(getString(R.string.save));
                                                    saveAccount.setEnabled(true);
                                                } else {
                                                    status_label.setText(error);
                                                    saveAccount.setText(getString(R.string.save));
                                                    saveAccount.setEnabled(true);
                                                }
                                            } else {
                                                // The local row is written, with "-" as its last
                                                // value, once the server has answered addAccount.
                                                String url = "https://api.service.example/v1/addAccount";
                                                // The second request uses the same queue and the
                                                // same platform, username and interval; unlike the
                                                // first, it sends control_time.
                                                StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                                                        new Response.Listener<String>() {
                                                            @Override
                                                            public void onResponse(String response) {
                                                                // The reply body is not read, so any reply Volley
                                                                // delivers as a success stores the account.
                                                                db.addAccount(platform, username, finalControl_time, "-");
                                                                status_label.setText(getString(R.string.saved));
                                                                saveAccount.setText(getString(R.string.save));
                                                                saveAccount.setEnabled(true);
                                                            }
                                                        },
                                                        new Response.ErrorListener() {
                                                            @Override
                                                            public void onErrorResponse(VolleyError error) {
                                                                // Nothing was stored locally, so a retry starts
                                                                // again at the local checks.
                                                                status_label.setText(getString(R.string.connection_error));
                                                                saveAccount.setText(getString(R.string.save));
                                                                saveAccount.setEnabled(true);
                                                            }
                                                        }
                                                ) {
                                                    @Override
                                                    protected Map<String, String> getParams() {
                                                        Map<String, String> params = new HashMap<>();
                                                        params.put("email", db.userData("email"));
                                                        params.put("platform", platform);
                                                        params.put("username", username);
                                                        params.put("control_time", String.valueOf(finalControl_time));
                                                        return params;
                                                    }

                                                    public Map<String, String> getHeaders() throws AuthFailureError {
                                                        Map<String, String> headers = new HashMap<>();
                                                        String auth = db.userData("api_key");
                                                        headers.put("Authorization", auth);
                                                        return headers;
                                                    }
                                                };
                                                queue.add(postRequest);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        status_label.setText(getString(R.string.connection_error));
                                        saveAccount.setText(getString(R.string.save));
                                        saveAccount.setEnabled(true);
                                    }
                                }
                        ) {
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<>();
                                params.put("email", db.userData("email"));
                                params.put("platform", platform);
                                params.put("username", username);
                                return params;
                            }

                            // Sends the stored API key as the whole Authorization value.
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                Map<String, String> headers = new HashMap<>();
                                String auth = db.userData("api_key");
                                headers.put("Authorization", auth);
                                return headers;
                            }
                        };
                        queue.add(postRequest);
                    }
                }
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Replies that come after the screen is gone are dropped, and the queue's threads end
        queue.cancelAll(request -> true);
        queue.stop();
    }
}
