package com.calnotix.stalker;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Signs in. On success the account, the control times and the followed accounts that the server
 * sends are stored, and the timeline is shown.
 */
public class login extends Fragment {
    Button loginButton;
    String email, password;
    EditText emailTXT, passwordTXT;
    TextView status_label;
    RequestQueue queue;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_login, container, false);
        emailTXT = rootView.findViewById(R.id.email);
        passwordTXT = rootView.findViewById(R.id.password);
        status_label = rootView.findViewById(R.id.status_label);
        final Database db = new Database(getActivity().getApplicationContext());
        queue = Volley.newRequestQueue(getActivity());
        loginButton = rootView.findViewById(R.id.login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginButton.setText(getString(R.string.please_wait));
                loginButton.setEnabled(false);
                email = emailTXT.getText().toString();
                password = passwordTXT.getText().toString();
                if(email.equals("") || password.equals("")){
                    status_label.setText(getString(R.string.empty_area));
                    loginButton.setText(getString(R.string.login));
                    loginButton.setEnabled(true);
                } else {
                    String url = "https://api.service.example/v1/login";
                    StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        JSONObject responseJSON = (JSONObject) new JSONTokener(response).nextValue();
                                        if (responseJSON.getString("error").equals("true")) {
                                            status_label.setText(responseJSON.getString("message"));
                                            loginButton.setText(getString(R.string.login));
                                            loginButton.setEnabled(true);
                                        } else {
                                            db.login(responseJSON.getInt("user_id"), responseJSON.getString("name"),
                                                    responseJSON.getString("email"), responseJSON.getString("api_key"),
                                                    responseJSON.getString("createdAt"));
                                            JSONArray control_times = responseJSON.getJSONArray("control_times");
                                            for (int i = 0; i < control_times.length(); i++) {
                                                JSONObject c = control_times.getJSONObject(i);
                                                db.addControlTime(c.getString("name"), c.getInt("must"), c.getInt("control_time"));
                                            }
                                            JSONArray following = responseJSON.getJSONArray("following");
                                            for (int i = 0; i < following.length(); i++) {
                                                JSONObject f = following.getJSONObject(i);
                                                db.addAccountLogin(f.getString("platform"), f.getString("username"),
                                                        f.getInt("control_time"), f.getString("last_action"), f.getString("createdAt"));
                                            }
                                            ((MainActivity) getActivity()).show(new timeline(), getString(R.string.timeline));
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
                                    loginButton.setText(getString(R.string.login));
                                    loginButton.setEnabled(true);
                                }
                            }
                    ) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            params.put("email", email);
                            params.put("password", password);
                            return params;
                        }
                    };
                    queue.add(postRequest);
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
