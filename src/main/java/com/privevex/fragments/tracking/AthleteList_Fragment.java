/*
 * Lists RideSnapshot entries in a RecyclerView with a search box above it. The adapter keeps both
 * a source list and a filtered list: updateAthletes swaps the source and either re-runs the active
 * query or copies everything into the filtered list. Each edit in the search box runs the
 * adapter's filter with the whole current text.
 */
package com.privevex.fragments.tracking;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.DividerItemDecoration;

import app.feed.AthleteAdapter;
import app.map.BaseFragment;
import app.athlete.ui.AthleteSelectionListener;
import app.ride.RideSnapshot;

import com.privevex.R;

import java.util.ArrayList;

public class AthleteList_Fragment extends BaseFragment {
    public ArrayList<RideSnapshot> athletes = new ArrayList<>();
    public long selectedId = -1;

    public AthleteAdapter.Listener listener;
    public AthleteAdapter adapter;

    /**
     * Must be called after onCreateView, because the adapter is only assigned there and is
     * dereferenced here.
     */
    public void updateAthletes(ArrayList<RideSnapshot> athletes) {
        adapter.athletes = athletes;
        if (adapter.filtering) {
            // The new data is re-filtered with the stored query so the visible rows still match
            // the search.
            adapter.filter(adapter.query);
        } else {
            // The filtered list is refilled in place and a full refresh is requested, because the
            // adapter shows that list.
            adapter.filtered.clear();
            adapter.filtered.addAll(athletes);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tracking_athlete_list, container, false);

        RecyclerView athletesRecyclerView = view.findViewById(R.id.athletes_RecyclerView);
        athletesRecyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this.context, RecyclerView.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.recycler_line_divider));
        athletesRecyclerView.addItemDecoration(itemDecoration);
        // The selection listener wraps this fragment, so it can reach the fragment's fields.
        athletesRecyclerView.setAdapter(adapter = new AthleteAdapter(athletes, new AthleteSelectionListener(this)));

        EditText searchEditText = view.findViewById(R.id.search_EditText);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, including clearing the box, which passes an empty
                // string.
                adapter.filter(s.toString());
            }
        });

        return view;
    }
}
