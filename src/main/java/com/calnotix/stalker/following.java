/*
 * Lists the followed accounts from the local Database as "username (platform)" rows and opens the
 * edit screen for the row tapped. The list is read once per onCreateView. When it is empty, a
 * Snackbar is shown and no adapter or click handler is set. A tap passes the row's position, not
 * its database id, to edit_following through the fragment arguments.
 */
package com.calnotix.stalker;

import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

public class following extends Fragment {

    String[] data_names;
    /**
     * Database ids in list order, parsed from each row's "id".
     */
    int[] data_ids;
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
        datalist = db.followingAccounts();
        // With no rows, the arrays stay null and the list view stays empty.
        if(datalist.size() == 0){
            Snackbar.make(rootView, "No User", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        } else {
            data_names = new String[datalist.size()];
            data_ids = new int[datalist.size()];
            for (int i = 0; i< datalist.size(); i++){
                // Example: username u on platform p shows as "u (p)".
                data_names[i] = datalist.get(i).get("username") + " (" + datalist.get(i).get("platform") + ")";
                // parseInt throws if a row's "id" is missing or not numeric.
                data_ids[i] = Integer.parseInt(datalist.get(i).get("id"));
            }
            // Any exception while setting the adapter is dropped, which leaves the list empty
            // while the click handler below is still attached.
            try {
                adapter = new ArrayAdapter<>(getActivity(), R.layout.listview_element, R.id.data_name, data_names);
                lv.setAdapter(adapter);
            } catch (Exception ignored){ }

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                    getActivity().setTitle(getString(R.string.edit_following));
                    Bundle bundle = new Bundle();
                    // The position is an index into followingAccounts(); edit_following reads that
                    // list again and indexes it with this value, so both reads must return the
                    // same order.
                    bundle.putString("id", String.valueOf(position));
                    Fragment f = new edit_following();
                    f.setArguments(bundle);
                    // Replaces this screen in the shared container rather than adding on top of
                    // it.
                    getFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, f)
                            .commit();
                }

            });
        }
        return rootView;
    }
}
