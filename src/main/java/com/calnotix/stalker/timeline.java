package com.calnotix.stalker;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists stored posts, newest first, as "username (platform): data" and opens the tapped one.
 */
public class timeline extends Fragment {

    String[] data_names;
    ListView lv;
    ArrayAdapter adapter;
    ArrayList<HashMap<String, String>> datalist;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_following, container, false);
        lv = rootView.findViewById(R.id.following_list);
        Database db = new Database(getActivity().getApplicationContext());
        datalist = db.timeline();
        data_names = new String[datalist.size()];
        for (int i = 0; i< datalist.size(); i++){
            data_names[i] = datalist.get(i).get("username") + " (" + datalist.get(i).get("platform") + "): " + datalist.get(i).get("data");
        }
        adapter = new ArrayAdapter<>(getActivity(), R.layout.listview_element, R.id.data_name, data_names);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                Intent intent = new Intent(getActivity(), detail.class);
                intent.putExtra("share_date", datalist.get(position).get("share_date"));
                startActivity(intent);
            }

        });
        return rootView;
    }
}
