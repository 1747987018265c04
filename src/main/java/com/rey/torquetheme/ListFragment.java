/*
 * Fills a grid from the activity's shared image adapter and, on a tap, asks MainActivity for the
 * detail fragment of the file behind the tapped cell and shows it under DetailFragment.TAG. The
 * activity field is set in onCreateView, so clicks depend on the view having been created first.
 */
package com.rey.torquetheme;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.rey.torquetheme602.R;

/**
 * Shows the bundled themes in a grid. A tap opens that theme's detail screen on the back stack.
 */
public class ListFragment extends Fragment implements AdapterView.OnItemClickListener {

    public static final String TAG = ListFragment.class.getSimpleName();
    private MainActivity activity;

    public static ListFragment newInstance() {
        ListFragment fragment = new ListFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list, container, false);
        // The cast requires the host to be MainActivity; any other host fails here with a
        // ClassCastException.
        activity = (MainActivity)getActivity();

        // The activity's shared adapter, so DetailFragment finds the previews this grid caches.
        GridView gv = (GridView)v.findViewById(R.id.list_gv);
        gv.setAdapter(activity.getImageAdapter());
        gv.setOnItemClickListener(this);

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The file is looked up by position in the same adapter the grid displays, so the opened
        // theme matches the tapped cell.
        activity.showFragment(activity.getDetailFragment(activity.getImageAdapter().getFile(position)), DetailFragment.TAG, false);
    }
}
