/*
 * Shows a searchable list of the contacts passed in the ITEM_PICKER_ITEMS argument. Each change to
 * the query filters the kept full list by first or last name, ignoring case. The result and the
 * query go to the ChooseContactAdapter, and the query is also reported to the activity through
 * setChoosePickerSearched. A caller can preset a query with setSearchedText; it is applied in
 * onResume and then cleared. show commits its transaction with state loss allowed.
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
import com.cyrolor.e.adapters.ChooseContactAdapter;
import com.cyrolor.e.models.ContactModel;

import java.util.ArrayList;

public class ChooseFragment extends TeclaDialog {

    public final static String TAG = ChooseFragment.class.getSimpleName();
    private ArrayList<ContactModel> originalContacts;
    private ChooseContactAdapter adapter;
    private String searchedText;

    @Override
    public void show(FragmentManager manager, String tag) {
        // Committing with state loss allowed means the dialog can be added even after the activity
        // saved its state. An IllegalStateException from the transaction is only logged, and the
        // dialog is then not shown.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d(TAG, "Exception", e);
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        super.onCreateDialog(savedInstanceState);

        // The ITEM_PICKER_ITEMS argument has to be present, since its contents are copied right
        // below.
        ArrayList<ContactModel> passedContacts = (ArrayList<ContactModel>) getArguments().getSerializable("ITEM_PICKER_ITEMS");
        // The argument list is copied, and originalContacts stays the full list that every search
        // starts from.
        originalContacts = new ArrayList<>();
        originalContacts.addAll(passedContacts);

        setTitle(getArguments().getInt("ITEM_PICKER_TITLE"));
        setSubtitle(getArguments().getInt("ITEM_PICKER_SUBTITLE"));

        searchView.setVisibility(View.VISIBLE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
            public boolean onQueryTextChange(String query) {
                performSearch(query);
                return false;
            }
        });

        root.findViewById(R.id.buttons).setVisibility(View.GONE);

        FrameLayout content = (FrameLayout) root.findViewById(R.id.content);
        View.inflate(getContext(), R.layout.widget_picker_list, content);

        final ListView contactsList = (ListView) root.findViewById(R.id.list);
        contactsList.setClickable(false);

        // The adapter gets a second copy, so the list object it holds is never originalContacts
        // itself.
        ArrayList<ContactModel> contacts = new ArrayList<>();
        contacts.addAll(originalContacts);

        adapter = new ChooseContactAdapter(getActivity(), contacts);
        contactsList.setAdapter(adapter);

        // Clears any search text the activity holds from an earlier picker.
        activity.setChoosePickerSearched(null);

        return builder.create();
    }

    /**
     * A non-empty query keeps a contact whose first or last name contains it, ignoring case. For
     * example, "ann" matches first name "Joanne" or last name "Hanna". A null name never matches.
     */
    public void performSearch(String text) {

        if (text.length() > 0) {

            ArrayList<ContactModel> matchingContacts = new ArrayList<>();

            for (int i = 0; i < originalContacts.size(); i++) {
                ContactModel contact = originalContacts.get(i);
                // && binds tighter than ||, so each null check guards only its own name's
                // comparison.
                if ((contact.getFirstName() != null && contact.getFirstName().toLowerCase().contains(text.toLowerCase())) ||
                        contact.getLastName() != null && contact.getLastName().toLowerCase().contains(text.toLowerCase()) )
                    matchingContacts.add(contact);
            }

            adapter.addAll(matchingContacts);
            adapter.setSearchedText(text);
            activity.setChoosePickerSearched(text);
            adapter.notifyDataSetChanged();

        } else {

            // An empty query shows the full list again and clears the highlight text in both the
            // adapter and the activity.
            adapter.addAll(originalContacts);
            adapter.setSearchedText(null);
            activity.setChoosePickerSearched(null);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A query preset through setSearchedText is put into the search view and the view is
        // expanded. Setting the field back to null makes this happen only once.
        if (searchedText != null) {
            searchView.setQuery(searchedText, false);
            searchView.setIconified(false);
            searchedText = null;
        }
    }

    public void setSearchedText(String searchedText) {
        this.searchedText = searchedText;
        // searchView may not exist yet if this is called before the dialog is built. In that case
        // only the stored field is set, and onResume applies it.
        if (searchView != null)
            searchView.setQuery(searchedText, false);
    }
}
