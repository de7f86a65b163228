/*
 * Shows one followed account for editing and lets the user change its username and check interval,
 * or delete it. The account is chosen by its position in the local list of followed accounts.
 * onCreateView reads the check-interval rows and the followed-account list from the local
 * Database, fills the spinner and fields, and wires the two buttons. Save writes the change
 * locally first and then posts it to the server. Delete asks for confirmation, removes the local
 * row, posts the deletion and, on a reply, goes back to the following list. Both requests go
 * through one Volley queue that onDestroyView cancels and stops.
 */
package com.calnotix.stalker;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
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

public class edit_following extends Fragment {
    /**
     * Position of the account in datalist, not its database id; onCreateView overwrites it from
     * the "id" argument.
     */
    public int id = 0;
    Button saveAccount, deleteAccount;
    String username, control_freq, platform;
    EditText usernameTXT;
    TextView platformTXT, status_label;
    Spinner control_freqSP;
    /**
     * Followed accounts from the local Database, reloaded only after a successful server reply, so
     * between a local change and that reply it still holds the values as first loaded.
     */
    ArrayList<HashMap<String, String>> datalist;
    /**
     * Spinner row to preselect; stays 0 when no interval row matches the account's control_time.
     */
    Integer selectedItemPosition = 0;
    private ArrayList<HashMap<String, String>> control_times;
    /**
     * Spinner labels, one per control_times row and in the same order, so a spinner position is
     * also a control_times index.
     */
    String[] data_names;
    /**
     * Created anew in each onCreateView and stopped in onDestroyView.
     */
    RequestQueue queue;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_edit_following, container, false);
        final Bundle bundle = this.getArguments();
        // Requires arguments holding an "id" string that parses as an int. The following screen
        // passes the tapped list position, and this code uses it as an index into datalist, so
        // both screens must read followingAccounts() in the same order.
        id = Integer.valueOf(bundle.getString("id"));
        final Database db = new Database(getActivity().getApplicationContext());
        queue = Volley.newRequestQueue(getActivity());
        control_freqSP = rootView.findViewById(R.id.control_freq);
        control_times = db.controlTimes();
        datalist = db.followingAccounts();
        data_names = new String[control_times.size()];
        String n = null;
        // Finds the interval row whose control_time equals the account's, comparing both as
        // integers; if several match, the last one wins. Example: rows with 180, 60 and 45 and an
        // account with 60 give position 1.
        for (int i = 0; i < control_times.size(); i++) {
            if (Integer.valueOf(control_times.get(i).get("control_time")).equals(Integer.valueOf(datalist.get(id).get("control_time")))) {
                selectedItemPosition = i;
            }
            n = control_times.get(i).get("name");
            // A "must" of 1 to 6 replaces the row's name with a fixed localized label, and any
            // other value keeps "name". Integer.valueOf throws if "must" is missing or not a
            // number.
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
        control_freqSP.setAdapter(adapter);
        usernameTXT = rootView.findViewById(R.id.username);
        platformTXT = rootView.findViewById(R.id.platform);
        status_label = rootView.findViewById(R.id.status_label);
        usernameTXT.setText(datalist.get(id).get("username"));
        platformTXT.setText(datalist.get(id).get("platform"));
        // Must come after setAdapter, since the position refers to the adapter's rows.
        control_freqSP.setSelection(selectedItemPosition);
        saveAccount = rootView.findViewById(R.id.saveAccount);
        saveAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAccount.setText(getString(R.string.please_wait));
                // Stays disabled until the empty check or a reply resets it, so a second tap
                // cannot change username while a pending request still reads it.
                saveAccount.setEnabled(false);
                username = usernameTXT.getText().toString();
                control_freq = control_freqSP.getSelectedItem().toString();
                // Only an exactly empty username is rejected; a username of spaces passes.
                if (username.equals("")) {
                    status_label.setText(getString(R.string.empty_area));
                    saveAccount.setText(getString(R.string.save));
                    saveAccount.setEnabled(true);
                } else {
                    // Map the selected label to minutes; anything else means 3 hours
                    int control_time = 180;
                    // Matching is by label text, so a row whose "must" is outside 1 to 6 shows its
                    // own name, matches none of these, and saves as 180.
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
                    // The local edit is written before the request is sent and is kept whether or
                    // not the server answers; the row is addressed by its database "id", not by
                    // position.
                    db.editAccount(Integer.valueOf(datalist.get(id).get("id")), username, control_time);
                    String url = "https://api.service.example/v1/editAccount";
                    // Effectively final copy so the anonymous request class can read the interval.
                    final int finalControl_time = control_time;
                    StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // The list is reloaded only here, after getParams has already
                                    // read the old values from the list loaded before the edit.
                                    datalist = db.followingAccounts();
                                    status_label.setText(getString(R.string.saved));
                                    saveAccount.setText(getString(R.string.save));
                                    saveAccount.setEnabled(true);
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
                            params.put("platform", datalist.get(id).get("platform"));
                            params.put("username_old", datalist.get(id).get("username"));
                            params.put("control_time_old", datalist.get(id).get("control_time"));
                            params.put("username", username);
                            params.put("control_time_new", String.valueOf(finalControl_time));
                            params.put("username_new", username);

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
        });

        deleteAccount = rootView.findViewById(R.id.deleteAccount);
        deleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is removed until the positive button is pressed; the negative button
                // only closes the dialog.
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.delete_account))
                        .setMessage(getString(R.string.are_you_sure))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                deleteAccount.setText(getString(R.string.please_wait));
                                // The local row is removed before the request is sent, so it stays
                                // removed whatever the server replies. datalist is not reloaded
                                // here, so getParams still reads the deleted account's values.
                                db.deleteAccount(Integer.valueOf(datalist.get(id).get("id")), datalist.get(id).get("username"));
                                String url = "https://api.service.example/v1/deleteAccount";
                                StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                datalist = db.followingAccounts();
                                                deleteAccount.setText(getString(R.string.delete));
                                                status_label.setText(getString(R.string.deleted));
                                                // Returns to the following list, which reads the
                                                // local accounts again in its own onCreateView.
                                                getFragmentManager().beginTransaction()
                                                        .replace(R.id.content_frame, new following())
                                                        .commit();
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // Only the labels are reset; the local row stays
                                                // deleted.
                                                deleteAccount.setText(getString(R.string.delete));
                                                status_label.setText(getString(R.string.connection_error));
                                            }
                                        }
                                ) {
                                    @Override
                                    protected Map<String, String> getParams() {
                                        Map<String, String> params = new HashMap<>();
                                        params.put("email", db.userData("email"));
                                        params.put("platform", datalist.get(id).get("platform"));
                                        params.put("username", datalist.get(id).get("username"));
                                        params.put("control_time", datalist.get(id).get("control_time"));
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
                        })
                        .setNegativeButton(android.R.string.no, null).show();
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

    /**
     * onCreateView replaces this value from the arguments, so it holds only until the view is
     * built.
     */
    public void setId(int id) {
        this.id = id;
    }
}
