/*
 * Shows a dialog that lists Harmony activities passed in through the arguments and lets the user
 * filter them by name. onCreateDialog reads the list under "ITEM_PICKER_ITEMS", hides the dialog
 * buttons, inflates a list view and gives the adapter its own copy of that list. Each change to
 * the search text calls performSearch, which filters the original list and passes the matches to
 * the adapter. onResume shows a message when the list is empty.
 */
package com.cyrolor.e.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SearchView;

import com.cyrolor.e.R;
import com.cyrolor.e.adapters.HarmonyActivitiesAdapter;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.models.firebaseModels.HarmonyActivityEntity;

import java.util.ArrayList;

/**
 * Fragment to let user choose Harmony Action
 *
 */

public class HarmonyActivitiesFragment extends TeclaDialog {

    public static final String TAG = HarmonyActivityEntity.class.getSimpleName();

    /**
     * Unfiltered source list from the arguments; performSearch filters from this list on every
     * call, so an earlier query never narrows a later one.
     */
    private ArrayList<HarmonyActivityEntity> activityEntities;
    private HarmonyActivitiesAdapter adapter;

    @Override
    public void show(FragmentManager manager, String fragmentTag) {
        // commitAllowingStateLoss lets the dialog be added even after the host has saved its
        // state; an IllegalStateException is logged and not rethrown.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            //add the fragment
            ft.add(this, fragmentTag);
            ft.commitAllowingStateLoss();

        } catch (IllegalStateException ex) {
            Log.d(TAG, "Exception", ex);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // Unchecked cast: the argument must be an ArrayList of HarmonyActivityEntity; if the key
        // is absent the value is null and the copy below throws.
        activityEntities = (ArrayList<HarmonyActivityEntity>) getArguments().getSerializable("ITEM_PICKER_ITEMS");

        setTitle(R.string.harmony);
        setSubtitle(R.string.harmony_activities_choose);

        searchView.setVisibility(View.VISIBLE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                performSearch(newText);
                return false;
            }
        });

        root.findViewById(R.id.buttons).setVisibility(View.GONE);

        FrameLayout content = (FrameLayout) root.findViewById(R.id.content);
        View.inflate(getContext(), R.layout.widget_picker_list, content);

        ListView activitiesList = (ListView) root.findViewById(R.id.list);
        // The adapter gets a separate list object, so activityEntities stays available as the full
        // source when the search is cleared.
        ArrayList<HarmonyActivityEntity> copyActivityEntities = new ArrayList<>();
        copyActivityEntities.addAll(activityEntities);
        adapter = new HarmonyActivitiesAdapter(getActivity(), copyActivityEntities);
        activitiesList.setAdapter(adapter);

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, so the message appears again each time the dialog resumes with
        // an empty list.
        if (activityEntities.size() == 0) {

            Tecla.showDialogMessage(activity, getResources().getString(R.string.harmony_no_activity));
        }
    }

    public void performSearch(String text) {

        // Case-insensitive substring match: with text "tv", an activity named "Watch TV" matches
        // because both sides are lowercased first.
        if (text.length() > 0) {
            ArrayList<HarmonyActivityEntity> searchedHarmony = new ArrayList<>();

            for (int i = 0; i < activityEntities.size(); i++) {
                HarmonyActivityEntity activityEntity = activityEntities.get(i);

                if (activityEntity.getName().toLowerCase().contains(text.toLowerCase())) {
                    searchedHarmony.add(activityEntity);
                }
            }
            adapter.addAll(searchedHarmony);
            adapter.setSearchedText(text);
            adapter.notifyDataSetChanged();

        } else {
            // An empty query hands back the full list and clears the highlight text.
            adapter.addAll(activityEntities);
            adapter.setSearchedText(null);
            adapter.notifyDataSetChanged();
        }
    }

}
